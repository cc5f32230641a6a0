/*
 * Runs the app's jobs end to end against two local servers. One is Python's http.server serving
 * stubs/panel, the other is stubs/icy_server.py streaming from stubs/titles.txt. A third free port
 * is left without a listener. The @Before method points the config address at that closed port and
 * the fallback stream at the local stream, so each test starts with the config fetch failing and
 * the stream up unless it overrides them. Those fields and RadioService.url are static and outlive
 * each app, so they are reset before every test. Most tests launch through AppHost, and @After
 * closes it.
 */
package com.uc.radiopalavradefefm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the app from MainActivity, against the panel and stream stand-ins of stubs/ on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {
    /**
     * Path of the config XML requested from the panel server; the server answers it from
     * stubs/panel under the same path.
     */
    private static final String CONFIG = "/appdados/9648-radiopalavradefefm-V1.xml";
    private static Process panel, stream;
    /**
     * closedPort is free when chosen and nothing is started on it, so connecting there is refused
     * unless another process takes it.
     */
    private static int panelPort, streamPort, closedPort;

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @BeforeClass
    public static void startStandIns() throws Exception {
        panelPort = freePort();
        streamPort = freePort();
        closedPort = freePort();
        // "" + port turns the int into an argument. --bind keeps the server on loopback.
        panel = start("python3", "-m", "http.server", "" + panelPort, "--bind", "127.0.0.1", "--directory", "stubs/panel");
        stream = start("python3", "stubs/icy_server.py", "stubs/titles.txt", "" + streamPort);
        // Waits for each server to accept a connection. Each attempt closes its socket at once.
        // The 102nd failed attempt throws, after roughly 10 s of 100 ms sleeps.
        for (int port : new int[] {panelPort, streamPort}) {
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (tries > 100) throw e;
                    Thread.sleep(100);
                }
            }
        }
    }

    @AfterClass
    public static void stopStandIns() {
        panel.destroy();
        stream.destroy();
    }

    @Before
    public void panelDownStreamUp() {
        // The config fetch then hits the closed port and fails, while stream_off points at the
        // live local stream.
        ActivityPlayer.url = "http://127.0.0.1:" + closedPort + CONFIG;
        ActivityPlayer.stream_off = "http://127.0.0.1:" + streamPort + "/";
        // Clears a stream address set by an earlier test.
        RadioService.url = null;
    }

    @After
    public void closeApp() {
        // Tests that build only the service leave host null.
        if (host != null) host.close();
    }

    @Test
    public void launchOnlineLoadsTheConfigBehindTheLoadingDialog() {
        ActivityPlayer.url = "http://127.0.0.1:" + panelPort + CONFIG;
        ActivityPlayer player = launch();
        // The loading dialog lasts only while the config loads, so the test searches the printed
        // history rather than the current screen.
        assertTrue(host.printed.stream().anyMatch(s -> s.startsWith("== DialogClass") && s.contains("dialog: aguarde...processando...")));
        assertEquals("Bem-vindo à nossa rádio! Ouça a palavra de fé todos os dias.", text(player, R.id.msgrolando));
        // The stream and page addresses expected from the panel's config.
        assertEquals("http://stm3.example:9648/;", RadioService.url);
        assertEquals("http://painel.example/facebook.html", ActivityPlayer.UrlFacebook);
        assertEquals("http://painel.example/twitter.html", ActivityPlayer.UrlTwitter);
        assertEquals("http://painel.example/site.html", ActivityPlayer.UrlSite);
        assertEquals("http://painel.example/contato.html", ActivityPlayer.UrlContato);
    }

    @Test
    public void configFallsBackToTheBuiltInDefaultsWhenThePanelDoesNotAnswer() {
        // The config request is refused, so the app is expected to fall back to the built-in texts
        // and addresses.
        ActivityPlayer player = launch();
        assertEquals("Uma Rádio Missionária", text(player, R.id.msgrolando));
        assertEquals(ActivityPlayer.stream_off, RadioService.url);
        assertEquals(ActivityPlayer.site_off, ActivityPlayer.UrlFacebook);
        assertEquals(ActivityPlayer.site_off, ActivityPlayer.UrlContato);
    }

    @Test
    public void configFallsBackWhenTheAnswerIsNotXml() {
        // Asks for the server's root, whose answer is not the config XML, and calls pegadados
        // directly without any screen.
        ActivityPlayer.url = "http://127.0.0.1:" + panelPort + "/";
        new RadioDAO().pegadados();
        assertEquals(ActivityPlayer.msgrola, ActivityPlayer.MsgRolando);
        assertEquals(ActivityPlayer.stream_off, RadioService.url);
        assertEquals(ActivityPlayer.site_off, ActivityPlayer.UrlSite);
    }

    @Test
    public void launchOfflineOpensThePlayerAndTheOfflinePage() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the app treat itself as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        ActivityPlayer player = launch();
        // Offline, the loading dialog screen is never started.
        assertFalse(host.started.stream().anyMatch(a -> a instanceof DialogClass));
        host.until("no-connection status", 5000, () -> text(player, R.id.textostatus).equals("Sem conexão!"));
        // openPages gives "title address", so endsWith checks that each page button opens the
        // bundled offline page.
        for (String page : openPages(player)) assertTrue(page, page.endsWith(" file:///android_asset/offline.html"));
    }

    @Test
    public void playerPlaysOnStartAndAgainAfterStop() {
        ActivityPlayer player = playing();
        // While playing, Play is disabled and Stop enabled.
        assertFalse(player.findViewById(R.id.PlayButton).isEnabled());
        assertTrue(player.findViewById(R.id.BotaoStop).isEnabled());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification, titled with the app name and showing the playing status.
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.app_name), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.status_playing), posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent, so tapping the notification is expected to
        // open MainActivity.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        host.press("BotaoStop");
        host.until("stop", 5000, () -> player.findViewById(R.id.PlayButton).isEnabled());
        // The watcher is attached after the stop, so statuses holds only texts set after Play is
        // pressed. The first must be connecting or buffering, which means the status never jumps
        // straight to playing.
        List<String> statuses = new ArrayList<>();
        ((TextView) player.findViewById(R.id.textostatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
        host.press("PlayButton");
        String playingText = app.getString(R.string.status_playing);
        host.until("playing again", 10000, () -> statuses.contains(playingText));
        List<String> before = List.of(app.getString(R.string.status_connecting), app.getString(R.string.status_buffering));
        assertTrue(statuses.toString(), before.contains(statuses.get(0)));
    }

    @Test
    public void nowPlayingShowsTheStationNameThenEachTrack() {
        ActivityPlayer player = playing();
        // The station name comes first, from the stream's icy-name header, and then the first
        // track title read from the stream's metadata.
        host.until("station name", 10000, () -> text(player, R.id.textonomemusica).equals("Estacao de teste"));
        host.until("first track", 10000, () -> text(player, R.id.textonomemusica).equals("Caminho de Luz"));
    }

    @Test
    public void stopEndsTheStreamAndClearsTheTrack() {
        ActivityPlayer player = playing();
        host.press("BotaoStop");
        host.until("paused status", 5000, () -> text(player, R.id.textostatus).equals("Pausado"));
        // Stopping is expected to clear the track text and swap the enabled buttons.
        assertEquals("", text(player, R.id.textonomemusica));
        assertTrue(player.findViewById(R.id.PlayButton).isEnabled());
        assertFalse(player.findViewById(R.id.BotaoStop).isEnabled());
        assertFalse(MainActivity.radioService.isPlaying());
    }

    @Test
    public void refusedStreamLeavesTheErrorStatus() {
        // Points the stream at the closed port, so the connection is refused.
        ActivityPlayer.stream_off = "http://127.0.0.1:" + closedPort + "/";
        ActivityPlayer player = launch();
        host.until("error status", 10000, () -> text(player, R.id.textostatus).equals(app.getString(R.string.status_error)));
        // Runs another 500 ms to check that the error status is not overwritten afterwards.
        host.run(500);
        assertEquals(app.getString(R.string.status_error), text(player, R.id.textostatus));
        assertTrue(player.findViewById(R.id.PlayButton).isEnabled());
        assertFalse(player.findViewById(R.id.BotaoStop).isEnabled());
    }

    @Test
    public void volumeBarFollowsKeysAndOutsideChanges() {
        ActivityPlayer player = launch();
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = player.findViewById(R.id.volumebar);
        // The bar's range and position mirror the music stream's volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
        // A programmatic setProgress is expected to set the device volume as well.
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each volume key moves by one step, so 5 becomes 6 and back to 5, with the bar following.
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, bar.getProgress());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // An outside volume change. The test notifies the volume_music settings URI itself so that
        // the app's content observer runs.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        host.until("bar at the outside volume", 2000, () -> bar.getProgress() == 9);
    }

    @Test
    public void pageButtonsOpenTheConfigAddressesUnderTheirTitles() {
        ActivityPlayer.url = "http://127.0.0.1:" + panelPort + CONFIG;
        ActivityPlayer player = launch();
        // Order follows openPages' buttons. The site page is titled with the app's name.
        assertEquals(List.of(
                "Facebook http://painel.example/facebook.html",
                "Twitter http://painel.example/twitter.html",
                app.getString(R.string.app_name) + " http://painel.example/site.html",
                "Contato http://painel.example/contato.html"), openPages(player));
    }

    @Test
    public void shareOpensAPlainTextChooser() {
        launch();
        // Compartilhar is a view id of the player screen.
        host.press("Compartilhar");
        // The chooser has no component, so AppHost records it instead of starting it.
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartilhar", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Rádio Palavra de Fé FM", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Baixe agora nosso aplicativo - Rádio Palavra de Fé FM - "
                + "https://play.google.com/store/apps/details?id=com.uc.radiopalavradefefm", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitAsksThenThanksAndEndsTheApp() {
        ActivityPlayer player = playing();
        // The last printed line must hold the confirmation dialog, with its positive then negative
        // button.
        host.press("Sair");
        assertTrue(host.printed.get(host.printed.size() - 1).contains("dialog: Deseja sair do aplicativo? [Sim] [Não]"));
        host.press("Não");
        host.run(500);
        // Declining leaves the player on top and the radio playing.
        assertTrue(host.top() == player && MainActivity.radioService.isPlaying());

        host.press("Sair");
        host.press("Sim");
        // Confirming starts the sair screen, which shows a thank-you dialog.
        assertTrue(host.top() instanceof sair);
        assertTrue(host.printed.get(host.printed.size() - 1).contains("dialog: Obrigado por ouvir a nossa rádio!"));
        // sair stays at least 2.5 s, then must leave within a further 2 s, ending every screen.
        host.run(2500);
        assertTrue(host.top() instanceof sair);
        host.until("no screen", 2000, () -> host.top() == null);
        host.until("stream stopped", 2000, () -> "Pausado".equals(RadioService.status));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification, bound service, receiver or settings observer may remain once the
        // screens are gone.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // what the screens bound and registered goes with them
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void callsStopTheRadioAndIdleResumesWhatPlayed() {
        ActivityPlayer player = playing();
        // The first started activity is MainActivity. Its TelephonyManager's shadow tells the
        // registered listeners of each new call state.
        TelephonyManager phone = (TelephonyManager) host.started.get(0).getSystemService(Context.TELEPHONY_SERVICE);
        String playingText = app.getString(R.string.status_playing);
        // Ringing and off-hook each stop the radio, and idle then resumes it.
        for (int call : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(phone).setCallState(call);
            host.until("stopped by the call", 5000, () -> text(player, R.id.textostatus).equals("Pausado"));
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            host.until("playing after the call", 10000, () -> text(player, R.id.textostatus).equals(playingText));
        }
        // answered: off-hook comes when the radio has already stopped for the ringing
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.until("stopped by the call", 5000, () -> text(player, R.id.textostatus).equals("Pausado"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Waits a second so that a late resume would show up in the status.
        host.run(1000);
        assertEquals("Pausado", text(player, R.id.textostatus));
    }

    @Test
    public void streamTitleSplitsIntoArtistAndTrack() {
        // Builds the service alone, with no screen. Callbacks run on the test thread, and idle
        // runs what they post to the main looper.
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        // Each row holds the raw title, the expected artist and the expected track. A dash or
        // colon splits them and a trailing bracketed note is dropped. A title with no separator
        // gives itself for both.
        String[][] cases = {
                {"Coral - Caminho de Luz (Ao Vivo)", "Coral", "Caminho de Luz"},
                {"Banda - Nova Canção [Acústico]", "Banda", "Nova Canção"},
                {"Banda: Fonte de Paz", "Banda", "Fonte de Paz"},
                {"Estacao de teste", "Estacao de teste", "Estacao de teste"},
        };
        for (String[] c : cases) {
            service.multiPlayerCallback.playerMetadata("StreamTitle", c[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // The raw title is the assertion message, naming the failing case.
            assertEquals(c[0], c[1], RadioService.artist);
            assertEquals(c[0], c[2], RadioService.track);
        }
    }

    @Test
    public void playingNeedsHalfASecondOfBuffer() {
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        // With 2500 ms capacity, 499 ms buffered is not enough to play and 500 ms is.
        service.multiPlayerCallback.playerPCMFeedBuffer(true, 499, 2500);
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.status_buffering), RadioService.status);
        service.multiPlayerCallback.playerPCMFeedBuffer(true, 500, 2500);
        assertTrue(service.isPlaying());
        assertEquals(app.getString(R.string.status_playing), RadioService.status);
        // A false playing flag means buffering even with a full buffer.
        service.multiPlayerCallback.playerPCMFeedBuffer(false, 2500, 2500);
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.status_buffering), RadioService.status);
    }

    private ActivityPlayer launch() {
        host = new AppHost();
        // Waits past the loading dialog until the player screen is on top.
        host.until("player screen", 10000, () -> host.top() instanceof ActivityPlayer);
        return (ActivityPlayer) host.top();
    }

    private ActivityPlayer playing() {
        ActivityPlayer player = launch();
        host.until("playing status", 10000, () -> text(player, R.id.textostatus).equals(app.getString(R.string.status_playing)));
        return player;
    }

    /** Taps each page button of the player; gives each page's title and address. */
    private List<String> openPages(ActivityPlayer player) {
        List<String> pages = new ArrayList<>();
        for (int id : new int[] {R.id.Facebook, R.id.Twitter, R.id.Site, R.id.Contato}) {
            // Clicks reach the player's views directly even while a page covers it. Each page
            // stays stacked above the player.
            player.findViewById(id).performClick();
            // Gives the host steps to start the page screen the click queued.
            host.run(100);
            Activity page = host.top();
            pages.add(page.getTitle() + " " + shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
        }
        return pages;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Process start(String... command) throws IOException {
        // Output is discarded so the child processes never block on full pipes.
        return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port. The socket closes on return, so the port is free
        // again but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
