/*
 * Launcher step that binds RadioService, keeps it in the static radioService field that the other
 * screens use, and stops playback during phone calls. Once the binding completes, it shows the
 * notification and, depending on resp, routes either to DialogClass to load settings or straight
 * to the player with a no-connection status. Both routes finish this activity. On destroy the
 * service is stopped only if it is not playing, then unbound.
 */
package com.uc.radiopalavradefefm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MainActivity extends Activity {

	private Intent i, ap;
	public static boolean resp = false;	    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		i = new Intent(this, DialogClass.class);
		ap = new Intent(this, ActivityPlayer.class);
		try {
            bindIntent = new Intent(this, RadioService.class);
            // bindService returns before the binder exists, so the rest of startup waits for
            // onServiceConnected; BIND_AUTO_CREATE creates the service if needed.
            bindService(bindIntent, radioConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
        }
		
	    // Obtain the phone state listener for detecting calls and handling them
	    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A null manager (no telephony) just skips call handling.
	    if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);	
	}
	
	// Listen for phone calls and handle them
    private boolean wasPlayingBeforePhoneCall = false;
    /**
     * Remembers whether the radio was playing when a call rang or went off-hook, and resumes on
     * idle only in that case, so a call never starts playback that was already stopped.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (radioService == null) {
                // not bound yet, or the service is gone: there is nothing to stop or play
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                // incoming call
                wasPlayingBeforePhoneCall = radioService.isPlaying();
                radioService.stop();

            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (wasPlayingBeforePhoneCall) radioService.play();

            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // outgoing call
                wasPlayingBeforePhoneCall = radioService.isPlaying();
                radioService.stop();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };
    
    // Detect and handle attempts to connect to the media control service
    public static RadioService radioService;
    private Intent bindIntent;
	private TelephonyManager telephonyManager;
    private final ServiceConnection radioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We have established a connection to the service; initialize it
        	radioService = ((RadioService.RadioBinder)service).getService();
        	radioService.conexao();

			radioService.showNotification();
            
            // testecon finishes this activity, so it runs last, after conexao and the
            // notification.
            testecon();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Cleared so the call listener and onDestroy treat the service as gone.
        	radioService = null;
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();	
        // A playing service keeps running after this screen closes; unbinding follows in every
        // case.
        if ((radioService != null) && (! radioService.isPlaying()) && (! radioService.isPlaying()))
        	radioService.stopService(bindIntent);
        unbindService(radioConnection);
    }

	/**
	 * With resp true it opens DialogClass to download the settings; otherwise it opens the player
	 * directly and marks the status as disconnected.
	 */
	public void testecon() {
		if (resp) {
			finish();
			startActivity(i);
		} else {
			finish();
			startActivity(ap);
			RadioService.status = "Sem Conexao!";
		}

	}

	public void sair() {
		// Requires a bound service: radioService is dereferenced without a null check.
		radioService.clearServiceData();
	    radioService.clearNotification();
        radioService.exitNotification();
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
	}
}
