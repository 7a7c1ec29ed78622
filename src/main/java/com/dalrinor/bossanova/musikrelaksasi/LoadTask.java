package com.dalrinor.bossanova.musikrelaksasi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream's status on its server's status page, scheme://host:port/7.html,
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE (the song title may contain commas).
 * Error codes: -1 the page's body is not that line, -3 the answer is not HTML (for example the
 * stream itself); the screens skip such a URL next time. -2 the request failed or the server
 * answered with an error status, which may pass.
 */
final class LoadTask extends AsyncTask<String, Void, TrackMetadata> {
    interface LookupListener {
        /** Called last, also after an error; metadata is null when the lookup failed. */
        void onTrackFound(TrackMetadata metadata);

        /** url is the stream URL given to execute. */
        void onLookupError(String url, int code);
    }

    private final LookupListener listener;
    /**
     * Set only on failure. onPostExecute uses it to tell a failure from a success.
     */
    private String errorUrl;
    private int errorCode;

    LoadTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                String type = connection.getContentType();
                // Only 200 is accepted; any other status, even another 2xx, gives -2.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -2;
                } else if ((type == null) || !type.toLowerCase(Locale.US).startsWith("text/html")) {
                    errorCode = -3;
                } else {
                    TrackMetadata metadata = parse(read(connection.getInputStream()));
                    if (metadata != null) {
                        return metadata;
                    }
                    errorCode = -1;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
        }
        // Reached only on failure, since every success has already returned.
        errorUrl = urls[0];
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The error is reported first, so the listener can record it before onTrackFound(null)
        // runs.
        if (errorUrl != null) {
            listener.onLookupError(errorUrl, errorCode);
        }
        listener.onTrackFound(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Always decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // Returns null unless the body holds six numbers and a song title.
    private static TrackMetadata parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        // With no "<body", body is -1 and the search starts at 0; the check below rejects that
        // case.
        int start = lower.indexOf('>', body) + 1;
        int end = lower.indexOf("</body>", start);
        if ((body < 0) || (end < 0)) {
            return null;
        }
        // The limit of 7 keeps commas in the song title. For example, "12,1,30,100,45,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] fields = html.substring(start, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Whitespace around each number is allowed, but the title is kept as it is,
                // untrimmed.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }
}
