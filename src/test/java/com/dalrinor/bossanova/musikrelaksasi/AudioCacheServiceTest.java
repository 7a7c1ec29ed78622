/*
 * Exercises AudioCacheService against an HttpServer on a loopback port and records the local
 * broadcasts for errors, saves and loads. setUp starts the server and registers the receiver. Each
 * test drives the service through start intents or direct calls, then polls with host.await until
 * the state it expects appears. tearDown deletes any downloaded file and closes the host before
 * unregistering the receiver. It then clears the static "x.dat" map and stops the server and its
 * threads.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache service driven as the app drives it (start intents and its public methods) against a
 * local HTTP server; the services it starts are run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcast names.
     */
    private static final String X = "com.dalrinor.bossanova.musikrelaksasi.";
    /**
     * The same bytes are served as audio and as HTML, so the Content-Type header is the only
     * difference between a.mp3 and page.mp3.
     */
    private static final byte[] BODY = "ID3 a small track".getBytes();

    /**
     * Each request may run on its own pooled thread; shutdownNow in tearDown ends them.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    /**
     * Every action is kept in order; ERROR intents are also kept whole, so a test can read the
     * extras of the latest one.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
            if (intent.getAction().endsWith("AudioCache.broadcast.ERROR"))
                errors.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceHost host = new ServiceHost();
    /**
     * Taken from the host when the test instance is built; theIndexSurvivesARestart replaces both
     * host and service, so tearDown acts on the second pair.
     */
    private AudioCacheService service = host.cache.get();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer picks the longest matching context, so any other path, such as missing.mp3,
        // falls to "/" and gets a 404 with a one-byte body.
        server.createContext("/", exchange -> reply(exchange, 404, "text/plain", new byte[1]));
        server.createContext("/a.mp3", exchange -> reply(exchange, 200, "audio/mpeg", BODY));
        // Status 200 but an HTML type; the test expects this to end in ERROR just like the 404, so
        // a success status alone is not enough.
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", BODY));
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.ERROR");
        filter.addAction(X + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the file a.mp3 may have left; if it was never downloaded, the failed delete is
        // ignored.
        new File(service.getFilePath(base + "a.mp3")).delete();
        host.close();
        // The host closes while the receiver is still registered, so anything it broadcasts on
        // closing is still recorded.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // putCacheMap is static, so the "x.dat" map would otherwise carry over into the next test.
        AudioCacheService.putCacheMap("x.dat", null);
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is sent ahead as a fixed length; a length of 0 would mean a chunked
        // reply, which is why the 404 body is one byte rather than empty.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * For example, start("DOWNLOAD", "FROM_URI", url) sends action X +
     * "AudioCache.action.DOWNLOAD" with extra X + "extra.FROM_URI" = url.
     */
    private void start(String action, String extra, String value) {
        host.app.startService(new Intent(X + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value));
    }

    /**
     * Returns the local path only after the item has reached DOWNLOADED.
     */
    private String download(String url) throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        host.await(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        return service.getFilePath(url);
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndReportsError() throws Exception {
        // Two kinds of failure: a 404, and a 200 whose type is HTML.
        for (String url : new String[] {base + "missing.mp3", base + "page.mp3"}) {
            service.downloadFile(url, false, false, null);
            host.await(() -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);
            assertFalse(new File(service.getFilePath(url)).exists());
            // Reads the last error, because the first pass of the loop leaves its own error
            // earlier in the list.
            Intent error = errors.get(errors.size() - 1);
            assertEquals(url, error.getStringExtra(X + "extra.FILE"));
            assertNotNull(error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "a.mp3";
        String path = download(url);
        start("DELETE", "FROM_URI", url);
        // Waits until the keep flag is cleared; after that the file must be gone and the state
        // expected to be back at READY.
        host.await(() -> !service.getCacheItem(url).keep);
        assertFalse(new File(path).exists());
        assertSame(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void theIndexSurvivesARestart() throws Exception {
        String url = base + "a.mp3";
        String path = download(url);
        service.setActiveCache("audio_cache.dat");
        // The download happened before any cache was active, so the first setActiveCache is
        // expected to adopt the entry with keep set.
        assertTrue(service.getCacheItem(url).keep); // the first active cache takes the entries in
        // No index file exists yet, so the load reports an error; waiting for it keeps that load
        // from overlapping the close.
        host.await(() -> !errors.isEmpty()); // its index is not there yet
        host.close(); // saves; a new process has no maps
        assertTrue(broadcasts.contains(X + "AudioCacheSaver.broadcast.SAVED"));

        // A fresh host and service stand for the next start; the fields are reassigned so tearDown
        // closes this pair.
        host = new ServiceHost();
        service = host.cache.get();
        service.setActiveCache("audio_cache.dat");
        // The entry is known again only once the saved index is read back, which sets keep.
        host.await(() -> service.getCacheItem(url).keep);
        assertSame(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        // The reloaded entry must point at the same file as before the restart.
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void aChangeMadeWhileTheIndexIsWrittenIsWrittenNextTime() throws Exception {
        service.setActiveCache("x.dat");
        // Runs the queued work from setActiveCache, so the save below starts from a settled map.
        host.run();
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class);
        // Called directly, so the saver is only started; it does not run until the next host.run.
        service.onStartCommand(save, 0, 0); // the saver starts
        // The short sleeps place the status change after the save was asked for and before the
        // saver runs.
        Thread.sleep(5);
        service.setItemStatus(base + "b.mp3", CacheItem.CacheState.QUEUED);
        Thread.sleep(5);
        host.run(); // the saver writes and answers
        assertTrue(broadcasts.contains(X + "AudioCacheSaver.broadcast.SAVED"));
        // With ONLY_IF_CHANGED, a save starts only if there is an unsaved change; the change made
        // during the first write counts, so the saver is expected to start again.
        service.onStartCommand(save.putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 0);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNameLoadedBesideTheActiveOneLoadsAgain() throws Exception {
        // Writes an empty map under "x.dat", so each LOAD_CACHE finds a readable file.
        new AudioCacheMap(null).write(host.app, "x.dat");
        for (int i = 1; i <= 2; i++) {
            // Clears the static map each pass, so the second request loads from the file again
            // instead of reusing it; the LOADED count must reach 1, then 2.
            AudioCacheService.putCacheMap("x.dat", null);
            start("LOAD_CACHE", "FILENAME", "x.dat");
            // Copied to an effectively final local so the lambda can read it.
            int loads = i;
            host.await(() -> broadcasts.stream().filter(a -> a.endsWith("Loader.broadcast.LOADED")).count() == loads);
        }
    }

    @Test
    public void theMapKeepsStatesFlagsAndPaths() {
        String url = base + "b.mp3";
        // An unknown URL yields an item in state NONE rather than null.
        assertSame(CacheItem.CacheState.NONE, service.getCacheItem(url).state); // never null
        service.setItemStatus(url, CacheItem.CacheState.QUEUED);
        service.setItemFlag(url, true);
        service.setItemProgress(url, 42);
        CacheItem item = service.getCacheItem(url);
        assertTrue(service.hasItem(url) && item.keep && item.progress == 42);
        // The item exists with keep set, but it has no file, so it does not count as cached.
        assertFalse(service.isInCache(url)); // no file yet
        // The new item is expected to have no file name, so getFilePath returns "".
        assertEquals("", service.getFilePath(item.fileName));

        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        newer.setPath(url, "f");
        // mergeFrom brings in the newer state and the relative path "f"; getFilePath then resolves
        // "f" against the map's directory.
        service.cacheMap.mergeFrom(newer);
        assertTrue(service.isInCache(url));
        assertSame(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals(new File(service.cacheMap.getDirectory(), "f").getPath(), service.getFilePath(url));
    }
}
