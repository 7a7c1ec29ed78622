/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a playlist file, rejects it if it
 * is too old, and keeps it in a static current playlist. EXPAND builds a new playlist from that
 * one plus tracks read from string-array resources, then may save it. SAVE writes the current
 * playlist to a file. Every status change is persisted to shared preferences so the static helpers
 * can report progress to other components. CANCEL is caught on the main thread in onStartCommand,
 * flags the running loader or expander, and stops the service.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a playlist
 * Asynchronous
 * When expanding, can save results to file
 * Broadcasts status, errors
 */
public class Audio359779_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success and
     * setCurrentPlaylist can set it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; onStartCommand and onDestroy read it so they do not
     * cancel a loader that is saving.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader ran last, either one reading a file or one writing a playlist in
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored string is a
     * constant name written by setStatus and is turned back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        boolean exists = false;
        SharedPreferences sp = context.getSharedPreferences(
                "com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager", MODE_PRIVATE);
        if (null != sp) {
            exists = sp.contains("STATUS");
        }
        if (exists) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast action string used here starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.";
    }

    public Audio359779_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio359779_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent load = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.LOAD", null, context, Audio359779_PlaylistManager.class);
        load.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 skips the freshness check in loadPlaylist, while an intent without this
        // extra gets a one-day limit.
        load.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //INIT
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            //CANCEL
            if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread, so the flag is set at once, even while the worker
                // thread is busy with an earlier intent.
                cancelled = true;
                // A loader that is saving is left alone, as in onDestroy.
                if (status != PlaylistStatus.SAVING && null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent still goes to super, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is never cancelled here, so a save already under way runs to its
        // end.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander) {
                if (expander.isRunning() || expander.isPending()) {
                    expander.cancel();
                }
            }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //LOAD
            if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is one day (86,400,000 ms).
                long maxAgeMillisecs = intent.getLongExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                //ERROR: Filename not provided
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                //LOAD playlist
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked before the null test because loadPlaylist returns null for a cancelled
                // loader without setting any status. Without this check a cancel would be reported
                // as PLAYLIST_NOT_LOADED.
                if (cancelled
                || (null != loader && loader.isCancelled())
                || (null != expander && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                //NOT LOADED: broadcast
                if (null == playlist) {
                    // The STATUS extra tells receivers why nothing was loaded, for example
                    // NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                    Intent b = new Intent();
                    b.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS", status.name());
                    b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(b);
                    return;
                }

                //BROADCAST PLAYLIST_LOADED
                if (null != playlist) {
                    Intent b = new Intent();
                    b.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only when a load succeeds. A failed load
                    // keeps the earlier one.
                    currentPlaylist = playlist;
                    b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", fileName);
                    b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(b);
                }
            }

            //EXPAND
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field, so later steps in this call use one
                // snapshot.
                Playlist currentPlaylist = Audio359779_PlaylistManager.currentPlaylist;

                //No current playlist
                if (null == currentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                //Read expansion parameters
                String playlistId = currentPlaylist.id;
                // A resource ID that is missing from the intent arrives as 0.
                int filesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileNameToSaveTo = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
                // A null file name still passes this test. savePlaylist then rejects it and sets
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileNameToSaveTo) && intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                //EXPAND
                Playlist finalPlaylist = null;
                // Catches a CANCEL that arrived after this intent started but before expansion
                // began.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    if (null != currentPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while addTracks runs on this thread.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (null != expander) {
                                // The four arrays are read from resources and handed to addTracks
                                // in the order files, titles, descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies folder, source and playback modes from the current
                                // playlist so the expanded playlist keeps them.
                                expander.folder      = currentPlaylist.folder;
                                expander.source      = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode  = currentPlaylist.repeatMode;

                                finalPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                //If cancelled
                if (null != expander && expander.isCancelled()) {
                    // A cancel during addTracks is reported with the ID taken before expansion,
                    // not with any partial result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                //BROADCAST PLAYLIST_EXPANDED
                if (null != finalPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the new playlist before the broadcast goes out
                    // and before the static field is replaced.
                    AudioService.onPlaylistExpanded(finalPlaylist);
                    if (null != finalPlaylist) {
                        Intent b = new Intent();
                        b.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio359779_PlaylistManager.currentPlaylist = finalPlaylist;
                        b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
                        broadcastManager.sendBroadcast(b);
                    }

                    //SAVE PLAYLIST
                    if (saveAfterExpanding) {
                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(finalPlaylist, fileNameToSaveTo);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            //SAVE
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the arguments are checked. A CANCEL arriving now therefore
                // leaves the loader alone.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }

            //CANCEL
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.CANCEL".equals(action)) {
                //Handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(
                "com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager", MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor spe = sp.edit();
            if (null != spe) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    @Nullable
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before load starts so that a CANCEL can mark it cancelled while
        // load is still running.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                long timeStarted = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader returns null without setting a status. The caller detects the
                // cancel through the loader field.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Age is measured from the moment loading started. Example: timestamp 2 hours
                // earlier gives 7,200,000 ms, which is under the one-day limit and accepted. A
                // timestamp later than timeStarted gives a negative age and counts as stale.
                long ageMillis = timeStarted - loader.timestamp;
                //If require fresh, check if loaded is fresh
                if (maxAgeMillisecs > 0) {
                    //Too old
                    if (ageMillis < 0L || ageMillis > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // The playlist is read only after the age check passes. A stale file is never
                // parsed into a Playlist.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, so a missing file is
                // reported as NOT_FOUND rather than as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one that holds the playlist to write. The SAVING status
        // protects it from CANCEL and onDestroy.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, fileName);
            // SAVED is set before the broadcast, so receivers that query getStatus see it.
            setStatus(PlaylistStatus.SAVED);
            //Broadcast PLAYLIST_SAVED
            Intent b = new Intent();
            b.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            b.addCategory(Intent.CATEGORY_DEFAULT);
            b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(b);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure or cancel occurred. The
     * file name and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent b = new Intent();
        b.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistId) {
            b.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(b);
    }

    /**
     * Lets other components set the playlist that the next EXPAND or SAVE works on, without a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

}
