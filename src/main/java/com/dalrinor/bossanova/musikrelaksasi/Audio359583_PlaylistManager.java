/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the shared one plus four string-array resources, and SAVE writes the
 * shared playlist to a file. Each step records its PlaylistStatus both in an instance field and in
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers without binding to the service. Results go out as local broadcasts. Loaded or expanded
 * playlists are also stored in the static shared playlist, so EXPAND and SAVE depend on an earlier
 * successful LOAD or EXPAND. A CANCEL intent is handled at once on the main thread by flagging the
 * running loader or expander.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for loading, expanding and saving playlists.
 * The work is done in a service. The current playlist is shared
 * through a static playlist member.
 */
public class Audio359583_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.dalrinor.bossanova.musikrelaksasi.Audio359583.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.";
  private static final String STATUS_FILE = "com.dalrinor.bossanova.musikrelaksasi.Audio359583.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * Obtained in onCreate; every broadcast from this class goes through it, so results stay inside
   * the app's process.
   */
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Volatile because the worker thread assigns the loader and expander while onStartCommand and
   * onDestroy read them on the main thread to cancel them. The loader field holds whichever load
   * or save ran last.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
   */
  private volatile boolean cancelled = false;
  /**
   * Mirrors the last value passed to setStatus for this instance; broadcasts report it by name and
   * the cancel paths test it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Process-wide rather than per service instance, so the playlist outlives the service stopping
   * between intents and is what EXPAND and SAVE operate on.
   */
  private static Playlist sharedPlaylist = null;

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no age limit,
   * so a file of any age is read.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio359583_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * These checks read the persisted status, not the instance field, so they work from any
   * component even when the service is not running, and a status written by an earlier run still
   * counts.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status has been written yet; otherwise the stored name is mapped back
   * with valueOf, which matches because setStatus stores status.name().
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(STATUS_FILE,
            MODE_PRIVATE);
    if ((settings != null) && (settings.contains(STATUS_KEY)))
      result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
              PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Writes with commit, which is synchronous, so the new status is stored before the worker thread
   * moves on and a component polling readStatus sees it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(STATUS_FILE,
            MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns the playlist only when the file loads and is fresh enough, setting the status to
   * FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load returns null and leaves the status
   * as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Taken before load so the time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long fileAgeMillis = now - loader.timestamp;
          // A max age of 0 or less disables the check. Example: with one day (86,400,000 ms) and a
          // timestamp two hours old, the age is 7,200,000 and the file is read; a timestamp in the
          // future gives a negative age and counts as stale.
          if (maxAgeMillis <= 0 ||
                  fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)
          {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it as
            // shared and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {

        cancelled = true;
        // A loader that is saving is left alone, as in onDestroy.
        if (status != PlaylistStatus.SAVING && loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // Stopping the service ends in onDestroy, which cancels any loader or expander that is
        // still pending or running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    if (!(status == PlaylistStatus.SAVING))
      // do not cancel saving on destroy
      if (loader != null && (loader.isRunning() || loader.isPending()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Receivers get the current status name to tell the kind of failure apart; filename and playlist
   * id are added only when known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast;
   * otherwise the status moves from SAVING to SAVED and a saved broadcast carries the filename.
   */
  private void savePlaylist(Playlist playlist, String extraFilename)
  {
    if (playlist != null)
    {
      boolean failed = false;
      if (extraFilename != null && !"".equals(extraFilename))
      {
        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces the loader field, and because status is SAVING, a CANCEL or
        // onDestroy during the write leaves it untouched.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
          try
          {
            loader.save(this, extraFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, extraFilename);
            broadcastManager.sendBroadcast(broadcast);
          }
          catch (IOException e)
          {
            e.printStackTrace();
            failed = true;
          }
        }
      }
      else
        failed = true;

      if (failed)
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(extraFilename, null);
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(extraFilename, null);
    }
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio359583_PlaylistManager()
  {
    super("Audio359583_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // The status becomes LOADING before any check, so isLoadingOrExpanding reports true for
        // the whole attempt.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
                .getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day are not read; createLoadIntent sends 0 to
        // lift the limit.
        final long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
        Playlist playlist = null;
        boolean failed = ((filename == null) || ("".equals(filename)));


        if (!failed)
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over the result: a playlist that loaded in full is still discarded
          // and reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
          failed = cancelled ||
                  loader != null &&
                          loader.isCancelled() ||
                  expander != null &&
                          expander.isCancelled();
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (failed)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored as shared before the broadcast so a receiver calling getSharedPlaylist sees
            // the new playlist.
            Audio359583_PlaylistManager.setSharedPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          // Reached when loadPlaylist returned null without cancellation; the status extra tells
          // receivers whether the file was STALE, NOT_FOUND or failed to load.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Works on the shared playlist, so a LOAD or earlier EXPAND must have stored one; without
        // it the result is ERROR_EXPANDING with no filename or id.
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;
        boolean failed = false;
        Playlist playlist = Audio359583_PlaylistManager.getSharedPlaylist();
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean expanded = false;
          // The four resource ids name string arrays whose entries are handed together to
          // addTracks as files, titles, descriptions and track types.
          int filesResId = intent
                  .getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent
                  .getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent
                  .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent
                  .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String extraFilename = intent
                  .getStringExtra(EXTRA_FILENAME);
          // savePlaylist rejects a null or empty filename on its own, ending in ERROR_SAVING.
          if (!"".equals(extraFilename))
            saveAfterExpanding = intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);

          failed = cancelled || playlist == null;
          // A CANCEL that arrived before this intent was handled stops the expansion before any
          // resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          Resources res = failed ? null : getResources();

          if (res != null)
          {
            expander = new Playlist.PlaylistExpander(
                    playlist.id, playlist.title);
            failed = (playlist == null) || (expander == null);
            String[] files = failed ? null : res
                    .getStringArray(filesResId);
            String[] titles = failed ? null : res
                    .getStringArray(titlesResId);
            String[] description = failed ? null : res
                    .getStringArray(descriptionsResId);
            String[] trackTypes = failed ? null : res
                    .getStringArray(trackTypesResId);
            Playlist expandedPlaylist = null;

            if (!failed)
            {
              // The expanded playlist keeps the folder, source, shuffle and repeat settings of the
              // playlist it replaces, and its id and title through the constructor.
              expander.folder = playlist.folder;
              expander.source = playlist.source;
              expander.shuffleMode = playlist.shuffleMode;
              expander.repeatMode = playlist.repeatMode;
              expandedPlaylist = expander.addTracks(files, titles, description,
                      trackTypes).build();
              expanded = expandedPlaylist != null;
              playlist = expandedPlaylist;
            }
          }

          // Checked after build, so an expansion cancelled midway is reported as
          // CANCELLED_EXPANDING even if it produced a playlist; that playlist is then not shared,
          // broadcast or saved.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (expanded)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist, as the broadcast and the shared
              // playlist do.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio359583_PlaylistManager.setSharedPlaylist(playlist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
              // The save uses the expanded playlist and sends its own saved or error broadcast
              // after the expanded one.
              if (saveAfterExpanding)
                savePlaylist(playlist, extraFilename);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is currently shared, whether it came from a LOAD or an EXPAND.
        savePlaylist(Audio359583_PlaylistManager.getSharedPlaylist(), intent
                .getStringExtra(EXTRA_FILENAME));
      }
    }
  }
}
