/*
 * A background IntentService that takes queued load, expand, save and cancel requests for a
 * playlist and runs them one at a time on its worker thread. onHandleIntent picks the work from
 * the intent action. Loading reads a file through a Playlist.PlaylistLoader and checks its age.
 * Expanding adds tracks from resource string arrays to the static loadedPlaylist through a
 * Playlist.PlaylistExpander. Saving writes a playlist back to a file. The load, expand and save
 * paths store their PlaylistStatus in private SharedPreferences, where the static getStatus
 * helpers read it, and report the outcome as a local broadcast, while cancellation arrives through
 * onStartCommand on the main thread.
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

public class Audio359560_PlaylistManager extends IntentService {
    /**
     * sPrefs names the preferences file that holds the status, so getStatus called with any
     * ContextWrapper of the app reads the same value that setStatus wrote here.
     */
    private static final String sPrefs = "com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager";
    private static final String sPrefix = "com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.";
    // Intent extras use a prefix without the "Audio359560." part
    private static final String sExtraPrefix = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.";

    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager mBroadcaster;
    /**
     * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
     * read or change them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is handed to other code through
     * getLoadedPlaylist; a successful load or expand replaces it when the success intent is built.
     */
    private static Playlist loadedPlaylist;

    /**
     * Updates both the in-memory status, which broadcastError and createFailureIntent put into
     * their broadcasts, and the stored name; commit writes synchronously, so a getStatus call made
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(sPrefs, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; on cancellation, failure,
     * staleness or a missing file it returns null and leaves the reason in status, which the
     * caller turns into a broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // now is taken before load, so the time spent reading the file does not count toward
            // the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long age = now - loader.timestamp;
            // A maxAge of 0 or less turns the check off, and a timestamp in the future counts as
            // stale. Example: with DEFAULT_MAX_AGE of 86,400,000 ms and a timestamp 25 hours old,
            // age is 90,000,000, which is greater than maxAge, so the result is STALE and the
            // playlist is not read.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                newStatus = PlaylistStatus.STALE;
            } else {
                // Only a fresh playlist is read. It is passed to AudioService before the caller
                // checks for cancellation.
                playlist = loader.readPlaylist(this);
                newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING. A successful save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(sPrefix + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(sExtraPrefix + "FILENAME", filename);
                mBroadcaster.sendBroadcast(intent);
                // Returning here keeps the error reporting below for the invalid-argument and
                // IOException cases only.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Extras for an expand request. They name four string-array resources that are read and passed
     * to addTracks together, and each defaults to 0 when absent.
     */
    static final String FILES_RES_ID = sExtraPrefix + "FILES_RES_ID";
    static final String TITLES_RES_ID = sExtraPrefix + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = sExtraPrefix + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = sExtraPrefix + "TRACK_TYPES_RES_ID";
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    /**
     * These helpers read the stored status instead of the instance field, so they answer without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cw) { return getStatus(cw) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper cw) { PlaylistStatus status = getStatus(cw); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;}
    static boolean isSavingOrExpanding(ContextWrapper cw) { PlaylistStatus status = getStatus(cw); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;}

    public Audio359560_PlaylistManager() {
        super("Audio359560_PlaylistManager");
    }

    private static final String LOAD_ACTION = sPrefix + "action.LOAD";
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio359560_PlaylistManager.class);
        intent.putExtra(sExtraPrefix + "FILENAME", filename);
        // A max age of 0 turns off the freshness check for intents built here. An intent that
        // lacks this extra gets DEFAULT_MAX_AGE instead.
        intent.putExtra(sExtraPrefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(sPrefs, MODE_PRIVATE);
        // Without a stored value the result is UNKNOWN.
        if (prefs != null && prefs.contains(STATUS)) {
            String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * The current status name goes into the broadcast so receivers can tell which operation ended
     * and how. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String PlaylistID) {
        Intent intent = new Intent();
        intent.setAction(sPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(sExtraPrefix + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(sExtraPrefix + "FILENAME", filename);
        }
        if (PlaylistID != null) {
            intent.putExtra(sExtraPrefix + "PLAYLIST_ID", PlaylistID);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set up here, before any intent is handled, because every result path
        // sends through it.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown a pending or running loader is marked CANCELLED unless a save is under way,
        // and a pending or running expander is cancelled. The load and expand paths check these
        // states after their work returns.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getPrefix() {
        return sPrefix;
    }

    private static final String LOAD_EXTRA_FILENAME = sExtraPrefix + "FILENAME";
    private static final String LOAD_EXTRA_MAX_AGE = sExtraPrefix + "MAX_AGE_MILLISECS";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is computed in int, where it
     * fits, and widened to long.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    private static final String BCAST_PLAYLIST_LOADED = sPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = sPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String SAVE_ACTION = sPrefix + "action.SAVE";
    private static final String CANCEL_ACTION = sPrefix + "action.CANCEL";
    private static final String BCAST_STATUS = sExtraPrefix + "STATUS";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
                long maxage = intent.getLongExtra(LOAD_EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage);
                    // Cancellation is checked after loading returns, so a cancel that arrives
                    // during the load is reported as CANCELLED_LOADING even if a playlist was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        mBroadcaster.sendBroadcast(createSuccessIntent(filename, playlist));
                    } else {
                        // A null result without cancellation carries the status that loadPlaylist
                        // left: STALE, NOT_FOUND or ERROR_LOADING.
                        mBroadcaster.sendBroadcast(createFailureIntent(filename));
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getLoadedPlaylist();
                if (p != null) {
                    String filename = null;
                    String PlaylistID = p.id;
                    int files_res_id = 0;
                    files_res_id = intent.getIntExtra(FILES_RES_ID, files_res_id);
                    int titles_res_id = 0;
                    titles_res_id = intent.getIntExtra(TITLES_RES_ID, titles_res_id);
                    int descriptions_res_id = 0;
                    descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, descriptions_res_id);
                    int track_types_res_id = 0;
                    track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, track_types_res_id);
                    filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read unless the filename is the empty string. A null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING for
                    // it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, saveAfterExpanding);
                    }
                    Playlist expanded = null;
                    // A cancel received earlier stops expansion before the expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                // Each of the four arrays is read from its resource id in the
                                // intent.
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] trackTypes = res.getStringArray(track_types_res_id);
                                expander.folder = p.folder;
                                expander.source = p.source;
                                expander.shuffleMode = p.shuffleMode;
                                expander.repeatMode = p.repeatMode;
                                // The expanded playlist keeps the id, name, folder, source
                                // and modes of the loaded one and only adds tracks.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes after build, so a cancel from onStartCommand during
                    // addTracks reports CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PlaylistID);
                    }
                    else if (expanded != null) {
                        // Order: the status becomes EXPANDED, AudioService gets the result, and
                        // the success intent replaces loadedPlaylist. The optional save then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            mBroadcaster.sendBroadcast(createExpandSuccessIntent(expanded));
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, PlaylistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // Saves whatever loadedPlaylist currently holds. If none is loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(SAVE_EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // do nothing here, handled in onStartCommand
            }
        }
    }

    private static final String SAVE_EXTRA_FILENAME = sExtraPrefix + "FILENAME";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                // A loader that is saving is left alone, as in onDestroy.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String EXPAND_ACTION = sPrefix + "action.EXPAND";
    private static final String SAVE_AFTER_EXPANDING = sExtraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String BCAST_PLAYLIST_EXPANDED = sPrefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Building this intent also stores the playlist as loadedPlaylist, which is how a successful
     * load is published to getLoadedPlaylist.
     */
    private Intent createSuccessIntent(String filename, Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(LOAD_EXTRA_FILENAME, filename);
            intent.putExtra(sExtraPrefix + "PLAYLIST_ID", playlist.id);
        }
        return intent;
    }

    /**
     * Like createSuccessIntent, this also makes the expanded playlist the new loadedPlaylist.
     */
    private Intent createExpandSuccessIntent(Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(sExtraPrefix + "PLAYLIST_ID", playlist.id);
        }
        return intent;
    }

    private Intent createFailureIntent(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the load gave no playlist.
        intent.putExtra(BCAST_STATUS, status.name());
        intent.putExtra(LOAD_EXTRA_FILENAME, filename);
        return intent;
    }
}
