/*
 * Downloads requested files on a single-thread executor, so requests run one by one in arrival
 * order, and each step of a download is announced as a local broadcast named after that step.
 * CANCEL is recorded at once in cancelTimes on the main thread, while downloads poll that map
 * between reads and compare the cancel time with the TIMESTAMP of their own request. Every
 * request, cancels included, queues a stopSelf(startId), so the service stops only after the last
 * queued task has run.
 */
package com.jalrora.nurseryrhymes;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a background thread, and reports through
 * local broadcasts. The file is written next to TO_PATH and renamed when complete, so an existing
 * TO_PATH is always a whole file. CANCEL is handled as it arrives: it drops queued and running
 * downloads of FROM_URI that were asked for before it.
 */
public class FileDownloader extends Service {

    /**
     * Least gap in milliseconds between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 500;
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    /**
     * The time of the last CANCEL for each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download, which the read loop treats as a cancel.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && "com.jalrora.nurseryrhymes.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP counts as made now and drops every request for that
                // URI made up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra("com.jalrora.nurseryrhymes.extra.TIMESTAMP", System.currentTimeMillis()));
            }
            // Queued rather than run at once, so the service is not stopped before earlier
            // downloads finish.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    stopSelf(startId);
                }
            });
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (intent != null) {
                        download(intent);
                    }
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped 1000 is cancelled by a cancel stamped 1000 or 1500 but not by one
        // stamped 900; a request without TIMESTAMP counts as 0, so any earlier CANCEL of its URI
        // drops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
        String toPath = request.getStringExtra("com.jalrora.nurseryrhymes.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.jalrora.nurseryrhymes.extra.TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            send("ERROR", request, "Nothing to download");
            return;
        }
        // Checked before connecting, so a request cancelled while queued never opens a connection.
        if (isCancelled(fromUri, timestamp)) {
            send("CANCELLED", request, null);
            return;
        }
        File target = new File(toPath);
        // An existing file is reported as DOWNLOADED without any network use unless OVERWRITE is
        // set.
        if (target.exists() && !request.getBooleanExtra("com.jalrora.nurseryrhymes.extra.OVERWRITE", false)) {
            send("DOWNLOADED", request, null);
            return;
        }
        // Bytes go to the .part file first, so TO_PATH never holds a partial download.
        File part = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.jalrora.nurseryrhymes.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.connect();
            // Only HTTP connections have a status to check; other connections go straight to
            // reading.
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    send("ERROR", request, "HTTP " + code);
                    return;
                }
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.jalrora.nurseryrhymes.extra.UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && unacceptable != null) {
                // Parameters and case are dropped before the lookup: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so listed types must be lower case to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    send("ERROR", request, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // -1 when the server gives no length.
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            send("DOWNLOADING", request, null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel or an interrupt from
                    // shutdownNow ends the loop with the last chunk unwritten.
                    if (isCancelled(fromUri, timestamp) || Thread.currentThread().isInterrupted()) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Throttles PROGRESS; the first read always reports because lastProgress
                    // starts at 0.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        sendProgress(request, done, total);
                    }
                }
                if (!cancelled) {
                    // A final PROGRESS always follows a complete read; when the length is unknown
                    // the bytes read serve as the total, for example 40,000 of 40,000.
                    sendProgress(request, done, total > 0 ? total : done);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send("CANCELLED", request, null);
            } else if ((target.delete() || !target.exists()) && part.renameTo(target)) {
                send("DOWNLOADED", request, null);
            } else {
                part.delete();
                send("ERROR", request, "Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // A failure removes the partial file and reports the exception text.
            part.delete();
            send("ERROR", request, e.toString());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        // Progress is in bytes; TOTAL_BYTES may be -1 before the end.
        Intent in = broadcast("PROGRESS", request);
        in.putExtra("com.jalrora.nurseryrhymes.extra.PROGRESS_BYTES", done);
        in.putExtra("com.jalrora.nurseryrhymes.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * DOWNLOADED also carries the autoplay extras back; ERROR carries the message when there is one.
     */
    private void send(String name, Intent request, String errorMessage) {
        Intent in = broadcast(name, request);
        if ("DOWNLOADED".equals(name)) {
            // AUTOPLAY defaults to false; AUTOPLAY_INTENT is passed on only when the request
            // carried one.
            in.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", request.getBooleanExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent = request.getParcelableExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
                in.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
        }
        if (errorMessage != null) {
            in.putExtra("com.jalrora.nurseryrhymes.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Every broadcast names the URI, the path and the cache file the download belongs to.
     */
    private Intent broadcast(String name, Intent request) {
        Intent in = new Intent("com.jalrora.nurseryrhymes.FileDownloader.broadcast." + name);
        // Each receiving filter must list CATEGORY_DEFAULT, because every category of an intent
        // has to appear in the filter for it to match.
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", request.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI"));
        in.putExtra("com.jalrora.nurseryrhymes.extra.TO_PATH", request.getStringExtra("com.jalrora.nurseryrhymes.extra.TO_PATH"));
        in.putExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME"));
        return in;
    }
}
