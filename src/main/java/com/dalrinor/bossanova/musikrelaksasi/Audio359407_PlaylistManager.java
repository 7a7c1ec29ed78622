/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. Each step records its progress as
 * a PlaylistStatus. setStatus keeps that status in a volatile field and in shared preferences, so
 * static helpers such as readStatus and isLoadingOrExpanding can query it without a service
 * instance. A successful load stores its playlist in the static currentPlaylist. A later expand
 * reads that playlist and replaces it with the expanded one, and a save writes it out, so expand
 * and save need a prior load or setCurrentPlaylist. Cancellation arrives through onStartCommand on
 * the main thread, which sets flags that the worker checks after its loader or expander returns.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrinor.bossanova.musikrelaksasi.Playlist.PlaylistExpander;
import com.dalrinor.bossanova.musikrelaksasi.Playlist.PlaylistLoader;
import com.dalrinor.bossanova.musikrelaksasi.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio359407_PlaylistManager extends IntentService {

    /**
     * getActionPrefix joins these two around "Audio359407" to build the prefix that every ACTION_
     * and BROADCAST_ string below starts with.
     */
    private static final String PACKAGE = "com.dalrinor.bossanova.musikrelaksasi.";
    private static final String PM_NAMESPACE_PREFIX = ".PlaylistManager.";

    /**
     * Name of the shared-preferences file whose single "STATUS" key is written by setStatus and
     * read by readStatus.
     */
    private static final String PREFS_STATUS_GROUP = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager";

    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is also acted on in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; each is sent with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Audio359407 segment, so unlike the action strings they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Loader and expander of the job in progress, replaced by each load, save or expand, so the
     * main thread can flag them cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by onStartCommand on ACTION_CANCEL and checked by onHandleIntent after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast path depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by all service instances and by callers of setCurrentPlaylist and
     * getCurrentPlaylist, and it outlives a destroyed service while the process lives.
     */
    private static Playlist currentPlaylist;



    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio359407_PlaylistManager() {
        super("Audio359407_PlaylistManager");
    }


    /**
     * Builds an explicit ACTION_LOAD intent aimed at this service, to be passed to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio359407_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);  // a max age of 0 skips the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }


    /**
     * Returns null on cancel, loader failure, stale file or I/O error. Status is set to FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, except on cancel, where it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before load() runs, so onStartCommand and onDestroy can cancel it
        // mid-load.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load is recorded as ERROR_LOADING; a cancelled one is reported by
                // onHandleIntent.
                if (loader.hasFailed()) setStatus(ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;

                // Age is measured from when loading began. Example: timestamp 5000 ms before
                // start gives age 5000, fresh when maxAge is 86400000.
                long playlistAge = loadStartTime - loader.timestamp;
                // An age below zero, meaning a timestamp later than the load start, counts as
                // stale. Example: a timestamp 200 ms after the start gives age -200 and STALE
                // whenever maxAge is positive.
                if (maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge) {
                    playlist = loader.readPlaylist(this);
                    setStatus(FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(STALE);
                }

            }
            catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException, control
     * falls to the ERROR_SAVING tail, which the early return skips on success.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced, so onStartCommand and onDestroy
            // see SAVING and leave this save running.
            this.setStatus(SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Reads the persisted status, so any ContextWrapper can query it without binding to the
     * service; UNKNOWN is returned when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_STATUS_GROUP, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_STATUS_GROUP, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so callers set the specific error status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == LOADING || playlistStatus == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == SAVING || playlistStatus == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; a pending or running load is flagged by writing
        // CANCELLED straight into its state.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so load, expand and save never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // through the error broadcast with CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The broadcast carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                    else {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Reads the static once into a local, so later changes to currentPlaylist do not
                // affect this expand.
                Playlist unexpandedPl = currentPlaylist;
                if (unexpandedPl == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String plId = unexpandedPl.id;
                    Playlist expandedPl = null;
                    // Any resource id missing from the intent arrives as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then rejects it.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // A cancel that arrived before this intent ends the expand early with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPl.id);
                        return;
                    }
                    else if (unexpandedPl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks and build run, so
                            // onStartCommand or onDestroy can cancel it during the work.
                            expander = new PlaylistExpander(unexpandedPl.id, unexpandedPl.title);
                            if (expander != null) {
                                // get string-arrays from resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set folders of expanded playlist
                                expander.folder = unexpandedPl.folder;
                                expander.source = unexpandedPl.source;
                                expander.shuffleMode = unexpandedPl.shuffleMode;
                                expander.repeatMode = unexpandedPl.repeatMode;
                                expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes before the result check, so a cancelled expander is
                    // reported as CANCELLED_EXPANDING rather than EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    }
                    else if (expandedPl != null) {
                        setStatus(EXPANDED);

                        // The service is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPl);
                        if (expandedPl != null) {

                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPl;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that
                        // broadcast before PLAYLIST_SAVED or the error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPl, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist leads to
                // ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acting here, on the main thread, lets a cancel reach a job the worker is already
        // running; the intent is still queued and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A loader that is saving is left alone, as in onDestroy.
            if (status != SAVING && loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even with intents still queued, so
            // onDestroy runs and cancels again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.", the prefix of
     * every ACTION_ and BROADCAST_ string.
     */
    public static String getActionPrefix() {
        return PACKAGE + "Audio359407" + PM_NAMESPACE_PREFIX;
    }

}
