/*
 * Stand-in for the AAC decoder library (com.spoledge.aacdecoder), which no registry here serves.
 * It reads a Shoutcast/ICY stream for real: the icy-description and icy-name headers and the
 * StreamTitle of each metadata block go to playerMetadata, and the buffer is reported from the
 * bytes received at the stream's bitrate. The decoder and its AudioTrack output are not rebuilt:
 * the audio bytes are dropped.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MultiPlayer {

    private static final int REPORT_EVERY_MS = 500;
    /** A read that waits this long reports the buffer with no new bytes, so a stall reads as buffering. */
    private static final int STALL_MS = 2000;

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private final int decodeBufferCapacityMs;
    private Session session;

    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    /** Returns at once; the stream is read on a thread of its own. */
    public synchronized void playAsync(String url) {
        stop();
        session = new Session(url);
        new Thread(session, "MultiPlayer").start();
    }

    public synchronized void stop() {
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    private class Session implements Runnable {
        private final String url;
        private volatile boolean stopped;
        private volatile InputStream in;

        Session(String url) {
            this.url = url;
        }

        void stop() {
            stopped = true;
            InputStream stream = in;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        public void run() {
            long receivedBytes = 0;
            long startedAt = 0;
            int bitrate = 128;
            try {
                if (url == null) throw new MalformedURLException("no stream address");
                URLConnection con = new URL(url).openConnection();
                con.setConnectTimeout(10000);
                con.setRequestProperty("Icy-MetaData", "1");
                con.setReadTimeout(STALL_MS);
                in = con.getInputStream();
                for (String key : new String[] {"icy-description", "icy-name"}) {
                    String value = con.getHeaderField(key);
                    if (value != null) callback.playerMetadata(key, value);
                }
                bitrate = headerInt(con, "icy-br", bitrate);
                int metaInt = headerInt(con, "icy-metaint", 0);
                DataInputStream data = new DataInputStream(in);
                byte[] buf = new byte[8192];
                int untilMeta = metaInt;
                long reportedAt = 0;
                while (!stopped) {
                    int n;
                    try {
                        n = data.read(buf, 0, metaInt > 0 ? Math.min(buf.length, untilMeta) : buf.length);
                    } catch (SocketTimeoutException stalled) {
                        n = 0;
                    }
                    if (n < 0) break;
                    receivedBytes += n;
                    if (metaInt > 0 && (untilMeta -= n) == 0) {
                        readMetadata(data);
                        untilMeta = metaInt;
                    }
                    long audioMs = receivedBytes * 8 / bitrate;
                    long now = System.currentTimeMillis();
                    if (startedAt == 0 && audioMs >= decodeBufferCapacityMs) {
                        startedAt = now;
                        callback.playerStarted();
                    }
                    if (now - reportedAt >= REPORT_EVERY_MS) {
                        reportedAt = now;
                        long played = startedAt == 0 ? 0 : now - startedAt;
                        int bufSizeMs = (int) Math.max(0, Math.min(audioBufferCapacityMs, audioMs - played));
                        callback.playerPCMFeedBuffer(startedAt != 0, bufSizeMs, audioBufferCapacityMs);
                    }
                }
            } catch (Exception e) {
                if (!stopped) {
                    callback.playerException(e);
                    return;
                }
            } finally {
                stop();
            }
            long played = startedAt == 0 ? 0 : System.currentTimeMillis() - startedAt;
            callback.playerStopped(played == 0 ? 0 : (int) Math.min(100, receivedBytes * 8 / bitrate * 100 / played));
        }

        private void readMetadata(DataInputStream data) throws IOException {
            byte[] block = new byte[data.readUnsignedByte() * 16];
            data.readFully(block);
            String meta = new String(block, StandardCharsets.UTF_8);
            int start = meta.indexOf("StreamTitle='");
            if (start < 0) return;
            start += "StreamTitle='".length();
            int end = meta.indexOf("';", start);
            String title = (end < 0 ? meta.substring(start) : meta.substring(start, end)).replace("\0", "");
            if (title.length() > 0 && !stopped) callback.playerMetadata("StreamTitle", title);
        }
    }

    private static int headerInt(URLConnection con, String name, int otherwise) {
        try {
            return Integer.parseInt(con.getHeaderField(name).trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
