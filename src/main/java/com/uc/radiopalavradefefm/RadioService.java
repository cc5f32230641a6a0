/*
 * Plays an AAC internet radio stream inside an Android service. It installs an icy: URL handler,
 * creates a MultiPlayer and reports its state to receivers through broadcast intents named by the
 * MODE_ constants and through a static status string. A bound client calls play, which marks
 * preparation as started and opens the static url on a background thread. From then on, the
 * PlayerCallback drives the isPrepared, isPreparingStarted and isRadioPlaying flags and the status
 * text. Stream metadata is split into static artist and track fields, and one notification with a
 * fixed id mirrors the status until clearServiceData cancels it.
 */
package com.uc.radiopalavradefefm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class RadioService extends Service {

    /**
     * Decoder capacity in milliseconds, passed to the MultiPlayer constructor after the buffer
     * capacity.
     */
    final static private int AAC_DECODER_CAPACITY_MS = 700;
    /**
     * Audio buffer capacity in milliseconds handed to MultiPlayer; playerPCMFeedBuffer logs the
     * fill level as a percentage of the capacity it reports.
     */
    final static private int AAC_BUFFER_CAPACITY_MS = 2500;

    private boolean isPrepared = false;
    /**
     * isPreparingStarted is true from prepare until the player first reports playback, stops or
     * fails; isRadioPlaying is true only while the player plays with at least 500 ms buffered.
     */
    private boolean isPreparingStarted = false;
    private boolean isRadioPlaying = false;

    private MultiPlayer multiPlayer;

    /**
     * Created with the service on the main thread, so runnables posted by the callbacks run there.
     */
    private final Handler handler = new Handler();

    private final IBinder binder = new RadioBinder();

    /**
     * Localized status texts; they stay null until onCreate loads them.
     */
    private String STATUS_CONNECTING;
    private String STATUS_BUFFERING;
    private String STATUS_READY;
    private String STATUS_PLAYING;
    private String STATUS_PAUSED;
    private String STATUS_STOPPED;
    private String STATUS_ERROR;
    private String STATUS_NOCONNECTION;


    /**
     * A fixed id means each notify replaces the single notification and cancel removes it.
     */
    private final static int NOTIFY_ME_ID = 12345;
    private NotificationManager notifyMgr = null;
    private NotificationCompat.Builder notifyBuilder;
    /**
     * Current status text, static so it can be read without a service reference;
     * updateNotification copies it into the notification.
     */
    public static String status;
    private static String app_name;

    /**
     * Stream address read by prepare and by updateMetadataURL; when it is null at onCreate, no
     * metadata URL is set.
     */
    public static String url;


    /**
     * Action strings of the broadcast intents that report service state to receivers.
     */
    public static final String MODE_CONNECTING = "CONNECTING";
    public static final String MODE_START_PREPARING = "START_PREPARING";
    public static final String MODE_PREPARED = "PREPARED";
    public static final String MODE_COMPLETED = "COMPLETED";
    public static final String MODE_BUFFERING_START = "BUFFERING_START";
    public static final String MODE_BUFFERING_END = "BUFFERING_END";
    public static final String MODE_STOPPED = "STOPPED";
    public static final String MODE_STARTED = "STARTED";
    public static final String MODE_PAUSED = "PAUSED";
    public static final String MODE_PLAYING = "PLAYING";
    public static final String MODE_DESTROYED = "DESTROYED";
    public static final String MODE_CREATED = "CREATED";
    public static final String MODE_ERROR = "ERROR";
    public static final String MODE_ALBUM_UPDATED = "ALBUM_UPDATED";
    public static final String MODE_METADATA_UPDATED = "METADATA_UPDATED";
    /**
     * Last parsed artist and track, static so every instance shares them; resetMetadata sets both
     * back to empty.
     */
    public static String artist = "";
    public static String track = "";
    private RadioMetadata metadata;


    @Override
    public void onCreate() {

        try {
            // The factory can be installed only once per JVM, so when the service is created again
            // in the same process this call throws and the catch below lets onCreate continue.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {

                public URLStreamHandler createURLStreamHandler(String protocol) {
                    System.out.println("Asking for stream handler for protocol: '" + protocol + "'");
                    if ("icy".equals(protocol)) {
                        return new IcyURLStreamHandler();
                    }
                    // Returning null leaves every other protocol to the default handlers.
                    return null;
                }
            });
        }
        catch (Throwable t) {
            System.out.println("Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

        app_name = getResources().getString(R.string.app_name);
        STATUS_CONNECTING   = getResources().getString(R.string.status_connecting);
        STATUS_BUFFERING    = getResources().getString(R.string.status_buffering);
        STATUS_READY        = getResources().getString(R.string.status_ready);
        STATUS_PLAYING      = getResources().getString(R.string.status_playing);
        STATUS_PAUSED       = getResources().getString(R.string.status_paused);
        STATUS_STOPPED      = getResources().getString(R.string.status_stopped);
        STATUS_ERROR        = getResources().getString(R.string.status_error);
        STATUS_NOCONNECTION = getResources().getString(R.string.status_noconnection);

        //------------ MultiPlayer ----------------
        try {
            // If the native decoder fails to load, multiPlayer stays null; playAsync then throws a
            // NullPointerException that prepare catches, and stop skips the player.
            multiPlayer = new MultiPlayer(multiPlayerCallback, AAC_BUFFER_CAPACITY_MS, AAC_DECODER_CAPACITY_MS);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //-----------------------------------------
        sendBroadcast(new Intent(MODE_CREATED));

        // notifyMgr is set here, but notifyBuilder stays null until showNotification, so
        // updateNotification does nothing before prepare runs.
        notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        metadata = new RadioMetadata();
        startRefreshingMetadata();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearServiceData();
    }

    //---------- Limpar serviço  -----------------------------
    public void clearServiceData() {
        // stop clears the preparation flags and stops the player; isRadioPlaying is cleared later
        // by the playerStopped callback.
        stop();
        isPrepared = false;

        // Nulling the manager and builder makes later updateNotification calls no-ops until
        // showNotification runs again.
        exitNotification();
    }

    //---------- PLAYER -------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // já está tocando
        if (isPlaying()) {
            status = STATUS_PLAYING;

        } else if (isPreparingStarted()) {
            status = STATUS_BUFFERING;
            sendBroadcast(new Intent(MODE_START_PREPARING));

        } else {
            status = "";
            // serviço acabou de ser iniciado
            sendBroadcast(new Intent(MODE_STARTED));
        }
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    public void prepare() {
        // Set synchronously before the thread starts, so onStartCommand already reports buffering
        // before the connect step runs.
        isPreparingStarted = true;

        /**Thread é a classe responsável pela execução do caminho da música*/
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // On the new thread, status goes to connecting and then buffering, each with a
                // broadcast and a fresh notification; playAsync returns while the player streams
                // on and reports through multiPlayerCallback.
                status = STATUS_CONNECTING;
                sendBroadcast(new Intent(MODE_CONNECTING));
                showNotification();

                status = STATUS_BUFFERING;
                sendBroadcast(new Intent(MODE_START_PREPARING));
                showNotification();

                // Any exception here is printed and followed by stop, which clears the preparation
                // flags so a later play can start over.
                try {
                    multiPlayer.playAsync(url);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    stop();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                    stop();
                }
            }
        });
        thread.start();
    }

    public boolean isPlaying() {
        return isRadioPlaying;
    }
    public boolean isPreparingStarted() {
        return isPreparingStarted;
    }

    /**
     * Broadcasts buffering before prepare moves on to the connect step.
     */
    public void play() {
        status = STATUS_BUFFERING;
        sendBroadcast(new Intent(MODE_BUFFERING_START));
        prepare();
    }

    //Método responsável por verificar se a conexão está ativa.
    public void conexao() {

        // Stores the result in MainActivity.resp; only the offline case changes the status and
        // notification text.
        if (hasConnectivity()) {
            MainActivity.resp = true;
        }
        else if (!hasConnectivity()) {
            MainActivity.resp = false;
            status = STATUS_NOCONNECTION;
            updateNotification();
        }
    }

    /**
     * Changes only the status text and broadcasts; the player and the playing flags stay as they
     * are.
     */
    public void pause() {
        status = STATUS_PAUSED;
        sendBroadcast(new Intent(MODE_PAUSED));
    }

    public void stop() {
        // isRadioPlaying is left unchanged here; the playerStopped callback clears it once the
        // player has stopped.
        isPrepared = false;
        isPreparingStarted = false;
        System.out.println("RadioService: stop");
        if (multiPlayer != null) multiPlayer.stop();
    }
    //-------------------------------------------------------------

    //  -----------------Aqui ocorre o encapsulamento-----------------
    public class RadioBinder extends Binder {
        /**
         * Gives a client bound in the same process direct access to this service instance.
         */
        RadioService getService() {
            return RadioService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //----------------- Notificação - -------------------
    public void showNotification() {
        // passo 1) cria o builder e define as características básicas;
        notifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(app_name)
                .setContentText(""); // começa vazio pois será atualizado posteriormente
        // passo 2) cria intent com o MainActivity;

        Intent resultIntent = new Intent(this, MainActivity.class);
        // The task stack gives the tapped notification MainActivity's parent back stack;
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(resultPendingIntent);

        // passo 3) exibe a notificação;
        notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
    }

    public void clearNotification() {
        if (notifyMgr != null) {
            notifyMgr.cancel(NOTIFY_ME_ID);
        }
    }

    public void exitNotification() {
        clearNotification();
        notifyBuilder = null;
        notifyMgr = null;
    }

    public void updateNotification() {
        // Any exception, including one from setting the ActivityPlayer label, is printed and
        // swallowed.
        try{
            // Acts only after showNotification has built a builder and while the manager is set;
            // setWhen(0) sets the notification time to zero.
            if (notifyBuilder != null && notifyMgr != null) {
                notifyBuilder
                        .setContentText(status)
                        .setWhen(0);

                ActivityPlayer.textostatus.setText(status);
                notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------

    //-------------- Verificação de Conexão -------------------
    public boolean hasConnectivity() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; with no active network the
        // result is false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------
    // ------------------- Metadados ----------------------------
    private String getArtistFromAAC(String streamTitle) {
        // Artist is the text before the first '-', or before the first ':' when '-' is missing or
        // starts the string; with neither, the whole title is returned trimmed. Example: "Band -
        // Song" gives "Band".
        int end = streamTitle.indexOf("-");
        if (end <= 0) {
            end = streamTitle.indexOf(":");
        }

        if (end > 0) {
            streamTitle = streamTitle.substring(0, end);
        }
        return streamTitle.trim();
    }

    private String getTrackFromAAC(String streamTitle) {
        // start is one past the separator, so it is 0 when neither '-' nor ':' is found, and then
        // the whole title is kept. Example: "Band - Song (Live)" gives start 6, and the '(' at 12
        // cuts the title to "Song".
        int start = streamTitle.indexOf("-") + 1;
        if (start <= 0) {
            start = streamTitle.indexOf(":") + 1;
        }

        String title = streamTitle;
        if (start > 0) {
            title = streamTitle.substring(start);
        }

        // corta o que vier entre parênteses ou colchetes depois do nome da faixa
        int end = streamTitle.indexOf("(");
        if (end > start) {
            title = streamTitle.substring(start, end);
        }

        // The '[' cut runs last and also starts at start, so when it applies it replaces any '('
        // cut.
        end = streamTitle.indexOf("[");
        if (end > start) {
            title = streamTitle.substring(start, end);
        }

        return title.trim();
    }
    public String getArtist() {
        return artist;
    }
    public String getTrack() {
        return track;
    }
    public void setArtist(String artistName) {
        artist = artistName;
    }
    public void setTrack(String trackName) {
        track = trackName;
    }
    /**
     * Fields are set before the broadcast so receivers that read artist and track see the new
     * values.
     */
    public void updateMetadataTitle(String meta_artist, String meta_track) {
        artist = meta_artist;
        track = meta_track;
        sendBroadcast(new Intent(MODE_METADATA_UPDATED));
        System.out.println(artist);
        System.out.println(track);
    }
    public void startRefreshingMetadata() {
        updateMetadataURL();
    }

    /**
     * Clears artist and track first, then hands the stream URL to RadioMetadata when one is set; a
     * malformed url is printed and skipped.
     */
    public void updateMetadataURL() {
        try{
            resetMetadata();
            if (url != null) {
                metadata.setStreamUrl(new URL(url));
            }
        } catch ( MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void resetMetadata() {
        artist = "";
        track = "";
    }

    // --------------------------------------------------------------
    public final PlayerCallback multiPlayerCallback = new PlayerCallback() {

        @Override
        public void playerStarted() {
            // quando: o buffer do audio player acabou de ser preenchido e começou a reproduzir
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
            // quando : o PCM buffer está carregando, 'isPlaying' indica se o player está tocando,
            // 'bufSizeMs' e 'bufCapacityMs' indicam o tamanho atual e a capacidade do PCM buffer,
            // respectivamente, em millisegundos.

                float taxa = bufSizeMs * 100 / bufCapacityMs;
                System.out.println("Buffer = " + taxa + "% , " + bufSizeMs + " / " + bufCapacityMs);

                // This callback is not posted to the handler, so the flags and broadcasts change
                // on whichever thread the player calls it from. While playing, less than 500 ms of
                // buffer counts as buffering: 400 ms broadcasts BUFFERING_START and 600 ms
                // broadcasts PLAYING.
                if (isPlaying) {
                    isPrepared = true;
                    isPreparingStarted = false;

                    if (bufSizeMs < 500) {// se o buffer estiver um pouco baixo, avisar que está carregando
                        isRadioPlaying = false;

                        status = STATUS_BUFFERING;
                        sendBroadcast(new Intent(MODE_BUFFERING_START));
                    } else {// senão, está tocando numa boa
                        isRadioPlaying = true;

                        status = STATUS_PLAYING;
                        sendBroadcast(new Intent(MODE_PLAYING));
                    }
                } else {
                    // Not yet playing, so it is reported as buffering whatever the fill level.
                    isRadioPlaying = false;

                    status = STATUS_BUFFERING;
                    sendBroadcast(new Intent(MODE_BUFFERING_START));
                }

        }

        @Override
        public void playerStopped(int perf) {
            // Posted to the main-thread handler so the flag and status changes run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // quando: o player acabou de parar
                    isRadioPlaying = false;
                    isPreparingStarted = false;

                    System.out.println("RadioService: stop");
                    status = "Pausado";
                    sendBroadcast(new Intent(MODE_STOPPED));
                }
            });
        }

        @Override
        public void playerException(Throwable t) {
            // quando: uma exceção aconteceu enquanto o player estava executando e o mesmo
            // automaticamente parou de tocar.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The player has already stopped on its own, so only the flags, status and
                    // broadcast change here.
                    isRadioPlaying = false;
                    isPreparingStarted = false;

                    System.out.println("RadioService: Error Playing Stream");
                    status = STATUS_ERROR;
                    sendBroadcast(new Intent(MODE_ERROR));
                }
            });
        }

        @Override
        public void playerMetadata(String key, String value) {
            // quando: um novo metadado acabou de ser recebido

            System.out.println("Metadata--------------");
            System.out.println(key + " ==> " + value);

            // Only the title, station name and description keys are parsed; the split runs on the
            // callback thread and the result is applied on the main thread. A value with no '-' or
            // ':', such as "Radio X", becomes both artist and track.
            if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)) {
                final String meta_artist = getArtistFromAAC(value);
                final String meta_track = getTrackFromAAC(value);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMetadataTitle(meta_artist, meta_track);
                    }
                });
            }
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
            // quando: o AudioTrack foi criado
        }
    };

}
