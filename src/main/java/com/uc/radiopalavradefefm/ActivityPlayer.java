/*
 * Main player screen. Its buttons drive the shared RadioService held in MainActivity.radioService,
 * and a seek bar both mirrors and sets the music stream volume. A broadcast receiver turns the
 * service's mode broadcasts into play/stop button states, status text and track text. Static
 * fields here (fallback stream, link URLs, marquee text) are filled by RadioDAO before DialogClass
 * opens this screen, and are read again by other classes. The receiver lives from onResume to
 * onPause, so UI updates arrive only while the screen is in front; the volume observer lives from
 * initialize in onCreate to onDestroy.
 */
package com.uc.radiopalavradefefm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityPlayer extends Activity {
	/**
	 * Intents for the screens opened by the link and exit buttons, built once in onCreate and
	 * reused on every click.
	 */
	private Intent ifc, it, is, ic, isair;
	Context context;
	/**
	 * Local page that updateStatus puts in place of all four link URLs when MainActivity.resp is
	 * false.
	 */
	private String urloffline = "file:///android_asset/offline.html";
	/**
	 * Address of the XML settings file that RadioDAO downloads; its values fill the static URLs,
	 * stream and marquee text.
	 */
	public static String url = "http://painel.example/appdados/9648-radiopalavradefefm-V1.xml";
	public static String MsgRolando, UrlFacebook, UrlTwitter, UrlSite, UrlContato;
	/**
	 * stream_off and site_off are the values RadioDAO uses when the settings response cannot be
	 * parsed: stream_off becomes the stream URL and site_off every link URL.
	 */
	public static String stream_off = "http://stm3.example:9648";
	public static String site_off = "http://www.radio.example/";
    /**
     * Marquee text RadioDAO falls back to when the settings cannot be parsed.
     */
    public static String msgrola = "Uma Rádio Missionária";
	/**
	 * Static so other classes can reach them; they point at this activity's views and are
	 * reassigned on each onCreate.
	 */
	public static TextView timeTextView, textonomedamusica, msgrolando, textonomedoartista, textostatus;
	private SeekBar volControl;
	private AudioManager audioManager;
	private ContentObserver mVolumeObserver;
	private Button face, twitter, site, contato, sair, play, stop;
	private AlertDialog.Builder alertBuilder;
	/**
	 * When true at onResume, playback is stopped and started again, and the flag is then cleared.
	 */
	public static boolean isStationChanged = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		ifc = new Intent(this, facebook.class);
		it = new Intent(this, twitter.class);
		is = new Intent(this, site.class);
		ic = new Intent(this, contato.class);
		isair = new Intent(this, sair.class);
		msgrolando = (TextView) findViewById(R.id.msgrolando);
		msgrolando.setSelected(false);
		// MsgRolando stays null when MainActivity opens this screen directly without RadioDAO
		// running, and a TextView shows null as empty text.
		msgrolando.setText(MsgRolando);
		textonomedamusica = (TextView) findViewById(R.id.textonomemusica);
		textostatus = (TextView) findViewById(R.id.textostatus);
		face = (Button) findViewById(R.id.Facebook);
		twitter = (Button) findViewById(R.id.Twitter);
		site = (Button) findViewById(R.id.Site);
		contato = (Button) findViewById(R.id.Contato);
		sair = (Button) findViewById(R.id.Sair);
		play = (Button) findViewById(R.id.PlayButton);
		stop = (Button) findViewById(R.id.BotaoStop);
		// initialize looks up views, so it has to run after setContentView.
		initialize();
	};
	public void abrirface(View v) {
		startActivity(ifc);
	};
	public void abrirtwitter(View v) {
		startActivity(it);
	};
	public void abrirsite(View v) {
		startActivity(is);
	};
	
	/**
	 * Sends a subject and the app's store link through the system chooser, so the user picks which
	 * app shares it.
	 */
	private void shareTextUrl() {
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("text/plain");
	    // Marks the share target's activity to be cleared on a task reset, so relaunching the app
	    // lands back on this screen.
	    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Rádio Palavra de Fé FM");
        share.putExtra(Intent.EXTRA_TEXT,
	            "Baixe agora nosso aplicativo - " +
	                    "Rádio Palavra de Fé FM" + " " + "-" +
	            " https://play.google.com/store/apps/details?id=com.uc.radiopalavradefefm");
	    startActivity(Intent.createChooser(share, "Compartilhar"));
	}

	/**
	 * Click handler bound by view id; only the Compartilhar id shares, any other id does nothing.
	 */
	public void abrircompartilhar(View v) {
		switch (v.getId()) {
		case R.id.Compartilhar:
			shareTextUrl();
			break;
		}
	};
	public void abrircontato(View v) {
		startActivity(ic);
	};
	//Metodo Fechar App
	DialogInterface.OnClickListener Sair = new DialogInterface.OnClickListener() {
	    // One listener serves both dialog buttons; only the positive button acts, so "Não" just
	    // closes the dialog.
	    public void onClick(DialogInterface dialog, int which) {
	        //Se escolher a opção SIM ou seja -1
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	// CLEAR_TOP drops activities above an existing sair instance in the task; this
	        	// screen finishes before the exit screen is started.
	        	isair.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	finish();
	        	startActivity(isair);
	        	}
	        }
	    };
	//Pergunta antes de fechar o app
	public void sair(View v) {
		// A new builder on every tap, so each tap shows a fresh dialog.
		alertBuilder = new AlertDialog.Builder(this);
	    alertBuilder.setMessage("Deseja sair do aplicativo?");
	    alertBuilder.setPositiveButton("Sim", Sair);
	    alertBuilder.setNegativeButton("Não", Sair);
	    alertBuilder.show();
	};
	public void player(View v) {
	    // Requires the service to be bound; radioService stays null until MainActivity's
	    // onServiceConnected runs.
	    MainActivity.radioService.play();    
	}
	public void stop(View v) {
		MainActivity.radioService.stop();
	    // Clears the metadata after stopping so the last track title does not stay on screen.
	    resetMetadata();
	}
	
	/**
	 * Ties the seek bar to the music stream both ways: its range is 0..getStreamMaxVolume,
	 * dragging sets the stream volume, and a settings observer pulls outside changes back into the
	 * bar. Any exception is only printed, and the steps after it are skipped.
	 */
	public void initialize() {
		try {
			volControl = (SeekBar) findViewById(R.id.volumebar);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volControl = (SeekBar) findViewById(R.id.volumebar);
			volControl.setMax(maxVolume);
			volControl.setProgress(curVolume);
			volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Flag 0 means no system volume panel and no sound. This also fires
							// when code calls setProgress (the observer or onKeyDown), which then
							// writes that same value to the stream.
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
						}
					});
			// The Handler is created on the UI thread, so onChange runs there and may touch the
			// seek bar.
			mVolumeObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					if ((volControl != null) && (audioManager != null)) {
						int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						volControl.setProgress(volume);
					}
				}
			};
			// Watches the system settings URI with descendants; onChange simply rereads the
			// current stream volume on any change under it.
			getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mVolumeObserver);
		} catch (Exception e) {
				e.printStackTrace();
			}
		}
	/**
	 * Volume keys move the seek bar by one step instead of letting the system handle them, and the
	 * bar's listener then sets the stream. setProgress clamps to 0..max, so up at max or down at 0
	 * changes nothing. Returning true consumes the key, so the system volume panel does not
	 * appear.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
	    volControl = (SeekBar) findViewById(R.id.volumebar);
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	        int index = volControl.getProgress();
	        volControl.setProgress(index+1);
	        handled = true;
	    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    	
	    	int index = volControl.getProgress();
	        volControl.setProgress(index-1);
	        handled = true;
	    } else {
	        handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}	
	
    /**
     * Created once and reused on later resumes; this single instance is registered under every
     * mode action.
     */
    private RadioUpdateReceiver radioUpdateReceiver;
    
	@Override
    protected void onResume() {
        super.onResume();

        if (radioUpdateReceiver == null) radioUpdateReceiver = new RadioUpdateReceiver();
        // Fifteen registrations of the same receiver, one per mode action; the single
        // unregisterReceiver in onPause removes them all.
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_CREATED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_DESTROYED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_STARTED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_CONNECTING));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_START_PREPARING));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_PREPARED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_PLAYING));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_PAUSED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_STOPPED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_COMPLETED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_ERROR));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_BUFFERING_START));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_BUFFERING_END));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_METADATA_UPDATED));
        registerReceiver(radioUpdateReceiver, new IntentFilter(RadioService.MODE_ALBUM_UPDATED));

        // On a resume before the service is bound, nothing is started here.
        if (MainActivity.radioService != null) {
            // Stopping first makes the isPlaying check below false, so play runs again instead of
            // being skipped.
            if (isStationChanged) MainActivity.radioService.stop();

            if (! MainActivity.radioService.isPlaying())
            		MainActivity.radioService.play();

            isStationChanged = false;
        }
    }
    /**
     * Runs on every handled broadcast. It calls conexao on the service, then, if MainActivity.resp
     * is false, shows the no-connection text and points all four link URLs at the offline page.
     * The notification refresh is wrapped so that a failure there does not break the UI update.
     */
    public void updateStatus() {
    	MainActivity.radioService.conexao();
    	
    	if (MainActivity.resp==false) {
        	RadioService.status = "Sem conexão!";
        	textostatus.setText(RadioService.status);
        	UrlFacebook = urloffline;
        	UrlTwitter = urloffline;
        	UrlSite = urloffline;
        	UrlContato = urloffline;
    	}
	try {
	     MainActivity.radioService.updateNotification();
		} catch (Exception e) {
		    e.printStackTrace();
		}	
    }

    public void updateMetadata() {
         // Shows the track string the service holds; null shows as empty text.
         textonomedamusica.setText(RadioService.track);
    }

    public void resetMetadata() {
    	MainActivity.radioService.resetMetadata();
        // Clear all metadata
		textonomedamusica.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume; broadcasts sent while paused are not delivered
        // here.
        unregisterReceiver(radioUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initialize.
        getContentResolver().unregisterContentObserver(mVolumeObserver);
    }

    /**
     * Private class for handling messages to update the interface on the UI thread
     */
    private class RadioUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // MODE_CREATED changes nothing. CONNECTING, START_PREPARING and PLAYING disable play
            // and enable stop. DESTROYED, STARTED, PREPARED, STOPPED, COMPLETED and ERROR enable
            // play and disable stop. PAUSED enables both. Buffering and metadata actions only
            // refresh text. MODE_ALBUM_UPDATED matches no branch.
            if (intent.getAction().equals(RadioService.MODE_CREATED)) {
            } else if (intent.getAction().equals(RadioService.MODE_DESTROYED)) {
            	play.setEnabled(true);
            	stop.setEnabled(false);
                play.setVisibility(View.VISIBLE);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_STARTED)) {
            	play.setVisibility(View.VISIBLE);
            	play.setEnabled(true);
            	stop.setEnabled(false);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_CONNECTING)) {
            	play.setVisibility(View.VISIBLE);
            	play.setEnabled(false);
            	stop.setEnabled(true);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_START_PREPARING)) {
            	play.setVisibility(View.VISIBLE);
            	play.setEnabled(false);
            	stop.setEnabled(true);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_PREPARED)) {
            	play.setEnabled(true);
            	stop.setEnabled(false);
                play.setVisibility(View.VISIBLE);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_BUFFERING_START)) {
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_BUFFERING_END)) {
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_PLAYING)) {
            	play.setEnabled(false);
            	stop.setEnabled(true);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_PAUSED)) {
            	play.setEnabled(true);
            	stop.setEnabled(true);
                play.setVisibility(View.VISIBLE);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_STOPPED)) {
            	play.setEnabled(true);
            	stop.setEnabled(false);
                play.setVisibility(View.VISIBLE);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_COMPLETED)) {
            	play.setEnabled(true);
            	stop.setEnabled(false);
                play.setVisibility(View.VISIBLE);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_ERROR)) {
            	play.setEnabled(true);
            	stop.setEnabled(false);
                play.setVisibility(View.VISIBLE);
                updateStatus();
                updateMetadata();
            } else if (intent.getAction().equals(RadioService.MODE_METADATA_UPDATED)) {
                updateStatus();
                updateMetadata();
            }
        }
    }
    
}
