/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent's action choosing the branch in onHandleIntent. Each step records its progress
 * in status and persists it under the "STATUS" preference key, which the static readStatus,
 * isLoading, isExpanding and isSaving helpers read from any context. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist carries
 * a loaded or expanded playlist to later expand and save requests. A cancel intent is acted on in
 * onStartCommand, before it reaches the queue.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio359358_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives one service instance; a load or expand writes it, expand and save
     * read it, and setCurrentPlaylist lets other code replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * volatile because onStartCommand and onDestroy read status, loader and expander on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared here, so later load and expand requests handled
     * by this same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio359358_PlaylistManager() {
        super("Audio359358_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets 86400000 ms (24 hours) from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio359358_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    /**
     * Returns null when the load was cancelled, was aborted, is stale, was not found or failed.
     * The cause is recorded in status, except for cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        // Kept in the field so a cancel arriving on the main thread can mark this loader cancelled
        // while load runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist localPlaylist = null;
        if (this.loader != null) {
            try {
                // Age is measured from the load start: with maxAge 86400000 and a saved timestamp
                // 90000000 ms earlier, age 90000000 > 86400000 gives STALE; a timestamp later than
                // the start gives a negative age and also counts as stale.
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader skips both branches and leaves status at LOADING;
                // onHandleIntent then sees isCancelled and sets CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = startTime - this.loader.timestamp;
                    if ((maxAgeMilliSeconds > 0L) && ((age < 0L) || (age > maxAgeMilliSeconds))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    localPlaylist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent checks for
                    // cancellation or stores it in currentPlaylist.
                    AudioService.onPlaylistLoaded(localPlaylist);
                    return localPlaylist;
                }
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return localPlaylist;
            } catch (FileNotFoundException localFileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return localPlaylist;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return localPlaylist;
            }
        }
        return localPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with an
     * error broadcast, as does an IOException. The new loader replaces the field, and because
     * status is SAVING the cancel paths leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the static status readers see the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager", MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers set status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
     * status checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by writing its state directly, while the expander uses cancel();
        // a save in progress is not interrupted.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent == null) {
            return;
        }
        String action = paramIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename check, so an empty filename passes through
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // The cancel flag, a cancelled loader or an expander left cancelled by an earlier
            // expand each turn the result into CANCELLED_LOADING, even when a playlist was read.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            // Reached when loadPlaylist returned null; EXTRA_STATUS then carries the cause it
            // recorded, such as STALE or NOT_FOUND.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String currentPlaylistId = playlist.id;
            // Callers must supply all four array ids; with the default 0, getStringArray throws
            // Resources.NotFoundException.
            int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts with the current playlist's id and title, and folder,
                    // source, shuffle and repeat modes are copied so the expanded playlist keeps
                    // them.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.folder = playlist.folder;
                        this.expander.source = playlist.source;
                        this.expander.shuffleMode = playlist.shuffleMode;
                        this.expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The error carries the id of the playlist as it was before expanding.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is passed here, and currentPlaylist is replaced
                // afterwards.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving runs inside this same request, so status moves from EXPANDED to SAVING
                // and then SAVED or ERROR_SAVING, after the expanded broadcast.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        ACTION_CANCEL.equals(action);
    }

    @Override
    public int onStartCommand(Intent paramIntent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a long load or expand can be
        // stopped without waiting in the queue; the intent is still passed to super and queued.
        if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction()))) {
            this.cancelled = true;
            // A loader that is saving is left alone, as in onDestroy.
            if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(paramIntent, flags, startId);
    }
}
