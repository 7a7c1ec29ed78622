/*
 * Tests the app's background lookups (the stream status page read by LoadTask, and the track tags
 * read by RemoteInfoTask and AssetInfoTask) against a local HTTP server and Robolectric's media
 * retriever shadow. Each test starts a task, and finish() waits for its result and then runs the
 * main looper so that the listener callbacks land. The server reads the shared answer field on its
 * own thread, and lookup() sets that field before each task.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    // What the status page answers: status, content type, body.
    private volatile Object[] answer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over one; base records the
        // port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Like a SHOUTcast server: the status page only for a browser, the stream otherwise.
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
            // A missing User-Agent becomes "null" through String.valueOf, so it counts as no
            // browser; the status page therefore reaches the lookup only when it asks for /7.html
            // as a browser.
            boolean page = browser && exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (page ? (String) answer[2] : "ID3 audio").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page ? (String) answer[1] : "audio/mpeg");
            exchange.sendResponseHeaders(page ? (Integer) answer[0] : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The task runs off the main thread; without the idle after get(), its listener calls would
     * still be queued and the lists would be empty.
     */
    private <T> T finish(AsyncTask<?, ?, T> task) throws Exception {
        T result = task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    // Looks up the stream url against a page; returns the listener calls in order.
    private List<Object> lookup(String url, int status, String type, String body) throws Exception {
        // Each lookup replaces the whole array in one write, so the server thread never sees a mix
        // of two answers.
        answer = new Object[] {status, type, body};
        final List<Object> calls = new ArrayList<>();
        finish(new LoadTask(new LoadTask.LookupListener() {
            @Override
            public void onTrackFound(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onLookupError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(url));
        return calls;
    }

    private static String page(String line) {
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>";
    }

    @Test
    public void readsTheStreamServersStatusPage() throws Exception {
        // The seven comma fields map in order to current, online, peak, max and unique listeners,
        // bitrate and title, and the title keeps its own comma ("Jobim, Tom - Wave").
        List<Object> calls = lookup(base + "/;stream.mp3", 200, "text/html", page("12,1,40,100,9,128,Jobim, Tom - Wave"));
        assertEquals(1, calls.size());
        TrackMetadata online = (TrackMetadata) calls.get(0);
        assertEquals("12 1 40 100 9 128 Jobim, Tom - Wave", online.currentListeners + " " + online.online + " "
                + online.peakListeners + " " + online.maxListeners + " " + online.uniqueListeners + " "
                + online.bitrate + " " + online.getSongTitle());

        // A charset after the content type is still accepted, and an empty seventh field gives an
        // empty title.
        TrackMetadata offline = (TrackMetadata) lookup(base, 200, "text/html; charset=utf-8", page("0,0,3,50,2,0,")).get(0);
        assertEquals(0, offline.online);
        assertEquals(2, offline.uniqueListeners);
        assertEquals("", offline.getSongTitle());
    }

    @Test
    public void recordsOnlyUnusableStatusPages() throws Exception {
        String url = base + "/live";
        // -1 covers three cases: fewer than seven fields, a non-numeric field, and a body that is
        // not wrapped in HTML.
        assertEquals(url + " -1", lookup(url, 200, "text/html", page("12,1,40")).get(0));
        assertEquals(url + " -1", lookup(url, 200, "text/html", page("12,x,40,100,9,128,Wave")).get(0));
        assertEquals(url + " -1", lookup(url, 200, "text/html", "12,1,40,100,9,128,Wave").get(0));
        // -3 is a page that is not text/html, even when its fields are valid.
        assertEquals(url + " -3", lookup(url, 200, "audio/mpeg", page("12,1,40,100,9,128,Wave")).get(0));
        // Transient failures: an error status, and no server at all.
        assertEquals(url + " -2", lookup(url, 503, "text/html", page("")).get(0));
        String closed = "http://127.0.0.1:1/live";
        List<Object> calls = lookup(closed, 200, "text/html", "");
        assertEquals(closed + " -2", calls.get(0));
        // When no server answers, the listener first gets the -2 error and then onTrackFound with
        // null, since only that callback adds a non-string entry.
        assertNull(calls.get(1));
        assertEquals(2, calls.size());
    }

    @Test
    public void readsTheTagsOfRemoteAndAssetTracks() throws Exception {
        String url = base + "/wave.mp3";
        // The shadow keys these tags by the URL string, so the task must hand that same URL to the
        // retriever.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1967");
        final TrackInfo[] delivered = new TrackInfo[1];
        TrackInfo info = finish(new RemoteInfoTask(result -> delivered[0] = result).execute(url));
        assertEquals(info, delivered[0]);
        // A tag that was never added reads as null, as album shows.
        assertEquals("Jobim 1967 null", info.artist + " " + info.year + " " + info.album);

        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 3);
        // The shadow keys this failure by descriptor, offset and length, which must match the
        // values that AssetInfoTask passes in.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0, 3),
                new IllegalArgumentException("not audio"));
        // This seeds a non-null value, so the null check below shows that the task delivered null
        // itself.
        delivered[0] = info;
        assertNull(finish(new AssetInfoTask(result -> delivered[0] = result).execute(afd)));
        assertNull(delivered[0]);
        // The task closes the asset's descriptor even when reading fails.
        assertFalse(afd.getFileDescriptor().valid());
    }
}
