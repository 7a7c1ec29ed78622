/*
 * Tests the Track info action of Audio359358's row context menu under Robolectric. Setup starts a
 * local HTTP server whose handler counts each request, waits on the hold latch and then sends
 * whatever answer holds. It also registers an asset tone with artist and year tags and writes the
 * saved playlist the screen loads when it opens. Each test picks the menu entry through trackInfo,
 * which returns the lookup task it started. finish drives that task to its end on the main looper,
 * and shown reads the rows of the latest dialog. answer and hold are replaced on the test thread
 * and read on the server's thread, so both are volatile.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.select;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * "Track info" from a row's context menu on Audio359358, whose saved playlist holds an asset tone
 * and a live stream; the stream's server is a local one. The screen closes dialog 3 with
 * removeDialog, which under Robolectric forgets the dialog without dismissing it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359358TrackInfoTest {
    /**
     * The asset paths and the saved playlist's folder both use this prefix, so a tone registered
     * here is found under the name the playlist gives it.
     */
    private static final String FOLDER = "Audio359358/playlist_827291_495624_359358";
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private String live;
    // What the status page answers: status, content type, body; requests wait for hold.
    private volatile Object[] answer = {200, "text/html", "<html><body>12,1,40,100,9,128,Jobim - Wave</body></html>"};
    /**
     * A count of zero lets every request through at once; a test that needs the lookup still
     * running swaps in a latch of one.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Counted before the handler waits on hold, so a request whose lookup was cancelled still adds
     * one.
     */
    private final AtomicInteger lookups = new AtomicInteger();
    private Audio359358 screen;

    @Before
    public void openWithASavedPlaylist() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the stream's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path on this server, so any request the screen makes to
        // the stream's host reaches this handler.
        server.createContext("/", exchange -> {
            lookups.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The answer is read only after hold opens, so a test may change it while a request is
            // waiting.
            byte[] body = ((String) answer[2]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            // An empty body, as in the 503 answer, gives a length of 0, which the JDK server sends
            // as a chunked response with no data.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        live = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

        // 3000 ms of duration and no preparation delay for the shadow player.
        host.addAsset(FOLDER + "/tone_a.wav", new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.addTag(FOLDER + "/tone_a.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
        host.addTag(FOLDER + "/tone_a.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1967");
        // Item 0 is the asset and item 1 is the live stream; trackInfo(0) and trackInfo(1) rely on
        // this order.
        try (OutputStream out = host.app.openFileOutput("Audio359358_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{'id': '" + Audio359358.class.getName() + "', 'folder': '" + FOLDER + "', 'source': 'AUTOMATIC',"
                    + " 'shuffleMode': 'SEQUENTIAL', 'repeatMode': 'OFF', 'items': ["
                    + "{'uri': 'tone_a.wav', 'title': 'Tone A', 'description': 'A tone.', 'type': 'audio'},"
                    + "{'uri': '" + live + "', 'title': 'Bossa Radio', 'description': 'Bossa all day.', 'type': 'live'}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        screen = host.open(Audio359358.class).get();
    }

    @After
    public void stopServer() {
        // Releases any handler still blocked on hold, so server.stop does not wait on a request
        // that never finishes.
        hold.countDown();
        server.stop(0);
    }

    // Chooses "Track info" in the row's context menu; returns the lookup it started, if any.
    private AsyncTask<?, ?, ?> trackInfo(int index) {
        select(screen, index, R.string.audio_context_menu_track_info);
        // Null when the screen answered without starting a lookup, as for a stream already marked
        // unusable.
        return screen.pendingTask;
    }

    /**
     * An AsyncTask reaches FINISHED only once its result has been delivered on the main looper, so
     * each pass idles it. The loop gives up after 1000 passes of 10 ms, about 10 s. The last idle
     * runs whatever the result handler posted, such as showing the info dialog.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        for (int i = 0; task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The text of a row of the track-info dialog, "-" when the row is hidden.
    private String shown(int id) {
        // Always reads the latest dialog, so it must be called after the info dialog has replaced
        // the progress dialog.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void anAssetTracksInfoShowsItsTagsAndDescription() throws Exception {
        AsyncTask<?, ?, ?> task = trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // While the lookup runs, the screen shows a progress dialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finish(task);
        // Dialog 3 is the progress dialog; it is removed once the result arrives.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Jobim", shown(R.id.artist_text));
        // No album tag was registered, and an asset has no server status, so both rows are hidden.
        assertEquals("-", shown(R.id.album_text));
        assertEquals("1967", shown(R.id.year_text));
        assertEquals("-", shown(R.id.shoutcast_text));
        assertEquals("A tone.", shown(R.id.description_text));
    }

    @Test
    public void aLiveStreamsInfoShowsTheServersStatusLines() throws Exception {
        finish(trackInfo(1));
        String nl = System.lineSeparator();
        assertEquals("Bossa Radio" + nl + nl + "Jobim - Wave", shown(R.id.title_text));
        // The server's body holds seven comma-separated fields, read here as listeners 12, status
        // 1 (online), peak 40, maximum 100, unique 9, bitrate 128, then the song "Jobim - Wave",
        // which is added under the item's title after a blank line.
        assertEquals("The stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("-", shown(R.id.artist_text));
        assertEquals("Bossa all day.", shown(R.id.description_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheItemAloneAndOnlyAnUnusablePageIsNotAskedAgain() throws Exception {
        // A 503 with an empty body is a failure that may pass, so the stream must not be marked.
        answer = new Object[] {503, "text/html", ""};
        finish(trackInfo(1));
        assertEquals("Bossa Radio", shown(R.id.title_text));
        assertEquals("-", shown(R.id.shoutcast_text));
        assertEquals("Bossa all day.", shown(R.id.description_text));
        assertNull(screen.lastBadHtml);
        assertNull(ShadowToast.getLatestToast());

        // Closes this info dialog so the next lookup's dialog becomes the latest one.
        ShadowDialog.getLatestDialog().cancel();
        // A 200 answer that is audio rather than the status page marks the stream's address in
        // lastBadHtml.
        answer = new Object[] {200, "audio/mpeg", "ID3"};
        finish(trackInfo(1));
        assertEquals(live, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().cancel();
        // A marked stream starts no lookup; its dialog shows at once from the playlist item, and
        // the server sees only the first two requests.
        assertNull(trackInfo(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, lookups.get());
    }

    @Test
    public void theProgressDialogWithNoTrackPendingClosesWithTheToast() {
        // The context menu always gives dialog 3 a track; a dialog 3 that Android restores or shows
        // again when no lookup is pending has none.
        screen.showDialog(3);
        // Running the looper lets dialog 3 be created; with no pending track the screen removes it
        // and shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookupAndShowsNothing() throws Exception {
        // Holds the server's answer, so the lookup is still running when its progress dialog is
        // cancelled.
        hold = new CountDownLatch(1);
        AsyncTask<?, ?, ?> task = trackInfo(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Lets the background request end; a cancelled task still reaches FINISHED, so finish can
        // wait for it.
        hold.countDown();
        finish(task);
        // No dialog followed the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing() || screen.showingTrackInfo);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRebuildWhileAnAssetsInfoIsSoughtShowsTheItemWhileTheListLoadsAgain() throws Exception {
        // Runs the same scenario on each screen MainActivity lists, building each class name from
        // this test's package.
        for (String name : MainActivity.SCREENS) {
            ActivityController<? extends Activity> controller = host.open(
                    Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
            CountDownLatch busy = new CountDownLatch(1); // the lookup waits behind another task
            // AsyncTask's serial executor runs one task at a time, so any lookup queued behind
            // this blocker cannot start until busy is counted down.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
            select(controller.get(), 0, R.string.audio_context_menu_track_info);
            controller.recreate(); // e.g. turned before the lookup answers
            controller.get().showDialog(3); // Android restores it; the list loads again meanwhile
            busy.countDown();
            // With the blocker released, the queued lookup runs and its result is delivered to the
            // rebuilt screen.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, "Tone A", shown(R.id.title_text));
            host.run();
            // Each screen is torn down before the next one opens.
            controller.pause().stop().destroy();
        }
    }
}
