package com.uc.radiopalavradefefm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from MainActivity under Robolectric and prints its screens; left out of the
 * plain test run. -Dpress=BotaoStop,PlayButton,Sair,Sim taps each name in turn, a few seconds
 * apart (a view id of the current screen, or a button text of the dialog on show), then
 * -Dseconds=N more seconds run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        AppHost host = new AppHost();
        String press = System.getProperty("press", "");
        // An empty press gives one empty name, which is skipped; spaces around names are dropped.
        for (String name : press.split(",")) {
            if (name.trim().isEmpty()) continue;
            // Five seconds of running before each press let the screen settle.
            host.run(5000);
            host.press(name.trim());
        }
        // seconds must be a whole number; 20 by default.
        host.run(1000L * Integer.parseInt(System.getProperty("seconds", "20")));
    }
}
