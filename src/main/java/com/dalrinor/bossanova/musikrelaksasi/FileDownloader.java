/*
 * Runs HTTP downloads on one background thread and reports each stage by local broadcast.
 * onStartCommand either records a cancel time for a URL or queues a request on the executor.
 * download checks those cancel times between reads and once more at the end. A counter kept on the
 * main thread stops the service when its last queued request finishes. Each reply carries all of
 * its request's extras.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and replies DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL action
 * stops the downloads of FROM_URI requested up to its TIMESTAMP, also while one runs. A failed or
 * cancelled download leaves no file.
 */
public class FileDownloader extends Service
{
    /**
     * With a single thread, downloads run strictly one after another in request order, so a long
     * download holds back every later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest cancel TIMESTAMP for each URL. The shown code only adds or overwrites
     * entries, so a request with a newer timestamp than the stored one still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Counts requests accepted but not yet finished. It is read and changed only on the main
     * thread, in onStartCommand and in the posted decrement.
     */
    private int queued;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI"),
                    intent.getLongExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TIMESTAMP", 0));
            // A cancel that arrives with nothing queued stops the service at once. Otherwise the
            // last finishing download stops it.
            if (queued == 0)
                stopSelf();
        } else {
            queued++;
            executor.execute(() -> {
                download(intent);
                // The decrement is posted to the main thread, so queued is never touched from the
                // executor thread.
                handler.post(() -> {
                    if (--queued == 0)
                        stopSelf();
                });
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Example: after a cancel with TIMESTAMP 100, requests stamped 90 or 100 count as cancelled,
     * and one stamped 101 does not.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String url = request.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
        long timestamp = request.getLongExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TIMESTAMP", 0);
        File file = new File(request.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH"));
        ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dalrinor.bossanova.musikrelaksasi.extra.UNACCEPTABLE_MIME_TYPES");
        String error = null;
        send(reply(request, "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ACCEPT_HEADER"));
            try {
                String type = connection.getContentType();
                // Any status outside 200 to 299 becomes the error, for example "HTTP 404 Not
                // Found". Such a response writes no file.
                if (connection.getResponseCode() / 100 != 2) {
                    error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    error = "Unacceptable content type " + type;
                } else {
                    // getContentLength gives -1 when the size is unknown. Clamping it to 0 keeps
                    // the percent at 0.
                    long total = Math.max(connection.getContentLength(), 0);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0, reported = -1;
                        // The loop ends at the end of the stream or on a cancel that arrives
                        // between reads. A file left partly written is deleted below.
                        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(url, timestamp); ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // One PROGRESS per percent (only the first when the size is unknown).
                            long percent = total > 0 ? done * 100 / total : 0;
                            if (percent != reported) {
                                reported = percent;
                                send(reply(request, "PROGRESS")
                                        .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PROGRESS_BYTES", done)
                                        .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TOTAL_BYTES", total));
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = e.toString();
        }
        // Cancellation is checked again after the transfer, so a cancel that arrives during
        // connecting or after the last chunk still counts. CANCELLED takes precedence over ERROR.
        boolean cancelled = isCancelled(url, timestamp);
        if (cancelled || error != null)
            file.delete();
        if (cancelled)
            send(reply(request, "CANCELLED"));
        else if (error != null)
            send(reply(request, "ERROR").putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE", error));
        else
            send(reply(request, "DOWNLOADED"));
    }

    private Intent reply(Intent request, String event) {
        return new Intent("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
