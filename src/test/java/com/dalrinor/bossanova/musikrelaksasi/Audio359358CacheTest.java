/*
 * Drives the track download cache of Audio359358 through its rows' context menus, with a local
 * HTTP server answering for the remote tracks. Setup saves a playlist of one asset and two server
 * URLs, then opens the screen through ServiceHost. Each test picks a menu entry with choose, which
 * runs the host, then waits on the cache service's item state before it checks files and which
 * entries the menu offers. Teardown deletes the kept file, destroys the screen and host, restores
 * the caching switch and stops the server, so no state carries over between tests.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.entry;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The download cache from Audio359358's track menu. The screen loads its saved playlist: an asset
 * track (played on opening), then two remote tracks on a local HTTP server, one small and one slow.
 * The device plays any source for 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359358CacheTest {
    /**
     * The whole response body of the small track; the download test compares the cached file with
     * these bytes.
     */
    private static final byte[] BODY = "ID3 a small track".getBytes();

    /**
     * A cached pool lets the server answer other requests while the slow response is still being
     * written; tearDown shuts it down.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String small, slow;
    private ServiceHost host = new ServiceHost();
    private ActivityController<Audio359358> controller;
    private Audio359358 screen;

    @Before
    public void openWithRemoteTracks() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the track
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            boolean isSlow = exchange.getRequestURI().getPath().equals("/slow.mp3"); // 1 KB every 20 ms for 20 s
            // The declared length matches what is written: 1000 writes of 1000 bytes for the slow
            // path, or the length of BODY for any other path.
            exchange.sendResponseHeaders(200, isSlow ? 1000 * 1000 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The sleep sits in the loop's update part, so it runs after each write; for the
                // small track it is 0 and the loop runs once.
                for (int i = 0; i < (isSlow ? 1000 : 1); i++, Thread.sleep(isSlow ? 20 : 0)) {
                    out.write(isSlow ? new byte[1000] : BODY);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        small = "http://127.0.0.1:" + server.getAddress().getPort() + "/small.mp3";
        slow = small.replace("small", "slow");
        // The playlist the screen loads on opening: the asset first at row 0, then the small URL
        // at row 1 and the slow one at row 2.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio359358.class.getName(), null);
        saved.folder = "Audio359358/playlist_827291_495624_359358";
        new Playlist.PlaylistLoader(saved.addTracks(new String[] {"tone_a.wav", small, slow},
                new String[] {"Tone A", "Small", "Slow"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"})
                .build()).save(host.app, "Audio359358_playlist.json");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        open();
    }

    @After
    public void tearDown() throws Exception {
        // Deletes the small track's file so a kept download does not carry into the next test; the
        // path is asked of the cache service before the host is closed.
        new File(host.cache.get().getFilePath(small)).delete();
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
        // The caching switch is static, so a test that turns it off would leave it off for later
        // tests without this reset.
        CacheSettings.cacheEnabled = true;
        server.stop(0);
        // shutdownNow interrupts a slow response that is still writing, which the handler's catch
        // ends quietly.
        serverThreads.shutdownNow();
    }

    private void open() throws Exception {
        controller = host.open(Audio359358.class);
        screen = controller.get();
    }

    /** The screen closes and the system ends the cache service; a new process loads its index again. */
    private void restart() throws Exception {
        // The old host is closed before a new one is made, so the new cache service has to load
        // its index again.
        controller.pause().stop().destroy();
        host.close();
        host = new ServiceHost();
        open();
    }

    /**
     * The cache service's record for the URL; tests read its keep flag, state and progress.
     */
    private CacheItem cached(String url) {
        return host.cache.get().getCacheItem(url);
    }

    private File file(String url) {
        return new File(host.cache.get().getFilePath(url));
    }

    /** Whether the track's context menu, opened by a long press on its row, has this entry. */
    private boolean offers(int index, int title) {
        return entry(screen, index, title) != null;
    }

    /**
     * Selects the entry on the row's context menu, then runs the host; callers then check the
     * result or wait on it with host.await.
     */
    private void choose(int index, int title) throws Exception {
        select(screen, index, title);
        host.run();
    }

    /**
     * Downloads the small track on row 1 and waits until the cache marks it kept; several tests
     * start from this state.
     */
    private void download() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        host.await(() -> cached(small).keep);
    }

    @Test
    public void aDownloadKeepsTheFileAndMarksTheRow() throws Exception {
        assertFalse(offers(1, R.string.audio_context_menu_delete));
        download();
        assertArrayEquals(BODY, Files.readAllBytes(file(small).toPath()));
        assertTrue(offers(1, R.string.audio_context_menu_delete));
        assertFalse(offers(1, R.string.audio_context_menu_download));
        assertTrue(shadowOf(host.cache.get()).isForegroundStopped()); // the last download ended
    }

    @Test
    public void downloadAndPlayPlaysItFromTheCacheWhenDone() throws Exception {
        choose(1, R.string.audio_context_menu_download_and_play);
        AudioService player = host.audio.get();
        // Waits until the player plays the small track; isStreaming false then shows it played the
        // cached file rather than the URL.
        host.await(() -> player.isPlaying() && player.getCurrentItem().uri.equals(small));
        assertTrue(cached(small).keep);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        choose(2, R.string.audio_context_menu_download);
        // Waiting for the first bytes makes sure the cancel reaches a running download; the slow
        // track takes about 20 s, so it cannot finish first.
        host.await(() -> file(slow).length() > 0);
        choose(2, R.string.audio_context_menu_cancel_download);
        host.await(() -> cached(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(file(slow).exists());
        assertTrue(offers(2, R.string.audio_context_menu_download));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download();
        File file = file(small);
        choose(1, R.string.audio_context_menu_delete);
        host.await(() -> !cached(small).keep);
        assertFalse(file.exists());
        assertTrue(offers(1, R.string.audio_context_menu_download));
    }

    @Test
    public void resetPositionSetsItsProgressToZero() throws Exception {
        // Row 1 is a remote track that is not playing, so its reset only clears the saved
        // progress; row 0 is the playing asset, so its reset moves the player back to 0 within 100
        // ms.
        host.cache.get().setItemProgress(small, 42000); // a position saved for the track
        choose(1, R.string.audio_context_menu_reset_position);
        assertEquals(0, cached(small).progress);
        host.audio.get().seekTo(2000); // the track that plays
        choose(0, R.string.audio_context_menu_reset_position);
        assertEquals(0, host.audio.get().getPosition(), 100);
        // Once its progress is zero, the row no longer offers the reset entry.
        assertFalse(offers(1, R.string.audio_context_menu_reset_position));
    }

    @Test
    public void theCacheIndexSurvivesARestartOfTheService() throws Exception {
        download();
        String path = file(small).getPath();
        restart();
        // The new service reloads its index, so the test waits for the keep flag to come back and
        // then checks the file path is unchanged.
        host.await(() -> cached(small).keep);
        assertEquals(path, file(small).getPath());
        assertTrue(offers(1, R.string.audio_context_menu_delete));
    }

    @Test
    public void withCachingOffNothingIsKept() throws Exception {
        CacheSettings.cacheEnabled = false;
        // With caching off, the download entry adds no item, starts no downloader and leaves no
        // foreground notification, and the row still offers download.
        choose(1, R.string.audio_context_menu_download);
        assertFalse(host.cache.get().hasItem(small));
        assertNull(host.downloader);
        assertNull(shadowOf(host.cache.get()).getLastForegroundNotification()); // no "Downloading" left up
        assertTrue(offers(1, R.string.audio_context_menu_download));
    }

    @Test
    public void aFileGoneOnSyncLosesItsFlag() throws Exception {
        download();
        // The file is removed while the index still records it; after the restart, keep turns
        // false and the menu offers download again instead of delete.
        assertTrue(file(small).delete());
        restart(); // the index still names the file
        host.await(() -> !cached(small).keep);
        assertTrue(offers(1, R.string.audio_context_menu_download));
        assertFalse(offers(1, R.string.audio_context_menu_delete));
    }
}
