/*
 * Sends each playlist manager the LOAD, EXPAND, SAVE and CANCEL requests the screens send, and
 * records the broadcasts that answer them. listen registers one receiver for the five broadcast
 * suffixes of every screen in SCREENS. request builds a manager's action and file name from its
 * class name. handle clears both logs, starts the request and runs the host, so each check sees
 * only that request's answers.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.RuntimeEnvironment;

/** The managers' LOAD / EXPAND / SAVE requests, sent as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the managers' extras.
     */
    private static final String EXTRA = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.";
    private final ServiceHost host = new ServiceHost();
    private final Application app = host.app;
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter covers every screen, so a manager answering under the wrong screen name would
        // still be recorded.
        for (String screen : MainActivity.SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.dalrinor.bossanova.musikrelaksasi." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // Keeps only the suffix after the last dot, e.g. "PLAYLIST_LOADED".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    private Intent request(Class<? extends IntentService> manager, String action) {
        // For example, Audio359779_PlaylistManager gives the screen name "Audio359779", the action
        // prefix "...Audio359779.PlaylistManager.action." and the file
        // "Audio359779_playlist.json".
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi." + screen + ".PlaylistManager.action." + action,
                null, app, manager);
        return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private void handle(Intent intent) throws Exception {
        // Clearing both logs first means the assertions see only this request's broadcasts.
        broadcasts.clear();
        received.clear();
        app.startService(intent);
        host.run();
    }

    /**
     * Builds an empty playlist with the screen's id and folder, with the same folder scheme as the
     * asset paths.
     */
    private static Playlist placeholder(String screen) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.folder = screen + "/playlist_827291_495624_" + screen.substring(5);
        builder.id = "com.dalrinor.bossanova.musikrelaksasi." + screen;
        return builder.build();
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesThenALaterLoadReadsTheSameTracks() throws Exception {
        // The manager is given a current playlist before the expand.
        Audio359358_PlaylistManager.setCurrentPlaylist(placeholder("Audio359358"));
        handle(request(Audio359358_PlaylistManager.class, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio359358_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio359358_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio359358_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio359358_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes the save follow the expand, and the answers are expected in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio359358_PlaylistManager.readStatus(app));
        Playlist expanded = Audio359358_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio359358_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[2], expanded.getItem(2).title);

        // Cleared so that the load must come from the saved file; assertNotSame then confirms a
        // new object.
        Audio359358_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is 24 hours; the file was just written, so it is expected to be FRESH.
        handle(request(Audio359358_PlaylistManager.class, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio359358_PlaylistManager.readStatus(app));
        Playlist loaded = Audio359358_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            AudioItem item = loaded.getItem(i);
            assertEquals(expanded.getItem(i).uri, item.uri);
            assertEquals(expanded.getItem(i).title, item.title);
            assertEquals(expanded.getItem(i).description, item.description);
            assertEquals(expanded.getItem(i).type, item.type);
        }
    }

    private void assertNotLoaded(PlaylistStatus status) throws Exception {
        // Every NOT_LOADED answer carries its status name in the STATUS extra, and getStatus must
        // report the same status.
        handle(request(Audio359779_PlaylistManager.class, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts);
        assertEquals(status.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio359779_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingBrokenAndStaleFilesAreNotLoaded() throws Exception {
        // No file has been written yet, so the answer is NOT_FOUND.
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        try (OutputStream out = app.openFileOutput("Audio359779_playlist.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, so the load fails with ERROR_LOADING.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);

        Audio359779_PlaylistManager.setCurrentPlaylist(placeholder("Audio359779"));
        handle(request(Audio359779_PlaylistManager.class, "SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
        // Moves the file's time back 172800000 ms (48 hours), past the 24-hour limit, so it is
        // reported STALE.
        assertTrue(app.getFileStreamPath("Audio359779_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertNotLoaded(PlaylistStatus.STALE);
    }

    @Test
    public void aCancelThatCameBeforeAnExpandIsItsOnlyAnswer() throws Exception {
        for (String screen : MainActivity.SCREENS) {
            Class<? extends IntentService> manager = Class.forName(getClass().getPackage().getName() + "."
                    + screen + "_PlaylistManager").asSubclass(IntentService.class);
            new Playlist.PlaylistLoader(placeholder(screen)).save(app, screen + "_playlist.json");
            // The saved file is loaded first, so the manager holds a playlist when the cancel and
            // expand arrive.
            handle(request(manager, "LOAD")); // the manager holds the playlist
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, request(manager, "EXPAND")).create();
            // The cancel goes through onStartCommand before the expand the controller was built
            // with is handled.
            service.get().onStartCommand(request(manager, "CANCEL"), 0, 1);
            broadcasts.clear();
            received.clear();
            service.handleIntent(); // the expand that waited behind the cancel
            // Idles the main looper so broadcasts posted there are delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, Arrays.asList("ERROR"), broadcasts);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
