/*
 * Shows a thank-you progress dialog over the splash layout. After three seconds it dismisses the
 * dialog, finishes the activity and calls sair on a MainActivity.
 */
package com.uc.radiopalavradefefm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class sair extends Activity implements Runnable {

    private ProgressDialog dialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        this.dialog = new ProgressDialog(this);
        this.dialog.setMessage("Obrigado por ouvir a nossa rádio!");
        this.dialog.show();

        // The activity is its own Runnable, so run executes on the main thread after 3000 ms.
        new Handler().postDelayed(this, 3000);
    }


    // depois de 3 segundos

    public void run() {
        this.dialog.dismiss();

        this.finish();

        // finalizar aplicativo
        new MainActivity().sair();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here also covers destruction before the delayed run has fired.
        this.dialog.dismiss();
    }
}
