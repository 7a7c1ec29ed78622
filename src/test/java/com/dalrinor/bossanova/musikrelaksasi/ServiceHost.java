package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The system's part for the app's services under Robolectric, which starts and binds none by
 * itself: the screens bind one AudioService and one AudioCacheService, and run() hands every intent
 * started so far (and those they start) to its service, as the system would: those two's and
 * FileDownloader's (one instance, created on its first start) to onStartCommand, an
 * IntentService's (a playlist manager, the cache index loader, saver and updater) to its worker,
 * here on this thread. Others are dropped. Robolectric lists binds among the started intents; a
 * bind of the cache service (no action) is not handed on. It also opens the screens as a user does,
 * and holds the steps the screens' tests share.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are created up front so the binds set in the constructor hand out these instances'
     * binders.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    ServiceController<FileDownloader> downloader;

    ServiceHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /**
     * The device plays this asset (a path under assets/) as info says. An asset is opened anew for
     * each play, so its sources are told apart by their offset in the app's package.
     */
    void addAsset(String path, ShadowMediaPlayer.MediaInfo info) throws IOException {
        ShadowMediaPlayer.addMediaInfo(source(path), info);
    }

    /** MediaMetadataRetriever reads this tag (a METADATA_KEY_ and its value) from the asset. */
    void addTag(String path, int key, String value) throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(source(path), key, value);
    }

    private DataSource source(String path) throws IOException {
        // Every asset key becomes "asset@" plus its offset in the package, as "asset@4096". A
        // later open of the same asset gets the same key, so what is added here matches what the
        // player opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the key outlives the descriptor, so closing it here is enough.
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /**
     * Opens the screen from the launcher: a tap on its row there, then the screen built with the
     * intent the launcher started. Returns its controller, so that the test can close it.
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws ClassNotFoundException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The row is the screen's place in SCREENS, and -1 if it is not there.
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(screen.getSimpleName());
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, row, row);
        return open(screen, shadowOf(main).getNextStartedActivity());
    }

    /** Opens the screen with this intent and runs what it starts. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws ClassNotFoundException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /** The entry with this title in the context menu of the screen's list row (a long press), or null. */
    static MenuItem entry(Activity screen, int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses that entry; the screen takes it. What it starts is not run yet. */
    static void select(Activity screen, int row, int title) {
        MenuItem entry = entry(screen, row, title);
        assertNotNull("no " + screen.getString(title) + " for row " + row, entry);
        assertTrue(screen.onContextItemSelected(entry));
    }

    /** The text of view's child id, "-" while it is not shown. */
    static String text(View view, int id) {
        View text = view.findViewById(id);
        // INVISIBLE and GONE both give "-".
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : "-";
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void run() throws ClassNotFoundException {
        // Idling first lets work the screens posted start their services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents started while one is handled join the queue and are taken in this same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.get().onStartCommand(intent, 0, 0);
            } else if ((service == AudioCacheService.class) && (intent.getAction() != null)) { // not a bind
                cache.get().onStartCommand(intent, 0, 0);
            } else if (service == FileDownloader.class) {
                // One downloader instance serves every intent, so its state carries from one start
                // to the next.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.get().onStartCommand(intent, 0, 0);
            } else if (IntentService.class.isAssignableFrom(service)) {
                // Each intent gets a new instance, and handleIntent runs its worker on this
                // thread.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            }
            // Broadcasts from one intent are delivered before the next is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs as run() does until done holds, for the work of other threads (downloads); at most 10 s. */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Each pass runs the queue again, so work that other threads finish can start more.
        for (run(); !done.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep leaves time for other threads.
            Thread.sleep(10);
        }
    }

    /**
     * Ends the cache services as the system would (their last save runs), then forgets their maps
     * as a new process would, so that nothing of theirs (receivers on the process-wide
     * LocalBroadcastManager, maps) outlives its host.
     */
    void close() throws ClassNotFoundException {
        // Destroying first lets run() below handle the saves their onDestroy starts.
        cache.destroy();
        if (downloader != null) {
            downloader.destroy();
        }
        run();
        // This clears the static map, so the next test starts without it.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }
}
