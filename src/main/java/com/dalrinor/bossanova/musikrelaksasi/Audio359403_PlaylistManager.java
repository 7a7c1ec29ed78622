/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger
 * playlist from string-array resources with a PlaylistExpander, and SAVE writes the static loaded
 * playlist through a loader. Every status change goes through setStatus, which also commits it to
 * private SharedPreferences so the static readStatus helpers can see it. CANCEL is acted on in
 * onStartCommand on the main thread, so it reaches the running job instead of waiting behind it in
 * the queue.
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

public class Audio359403_PlaylistManager
  extends IntentService
{
  /**
   * Last status passed to setStatus. It is volatile because the worker writes it while
   * onStartCommand and onDestroy read it on the main thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Loader of the current or most recent load or save job. The main thread may set its state to
   * CANCELLED while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives each service instance. It is replaced after a successful load or
   * expand, and SAVE and EXPAND read it.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  
  public Audio359403_PlaylistManager()
  {
    super("Audio359403_PlaylistManager");
    
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  public static String getActionPrefix()
  {
    return "com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored. Only setStatus writes the key, using an enum name,
   * which valueOf maps back.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences settings = context.getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager", MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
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
   * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this extra
   * defaults to one day instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.LOAD", null, context, Audio359403_PlaylistManager.class);
    
    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Applies the same cancellation as CANCEL, but only to work that is still pending or running. A
   * loader is not cancelled while the status is SAVING.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the main thread before the intent is queued for onHandleIntent, which is what lets a
   * CANCEL interrupt a job that is in progress.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && 
      ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      // A loader running a save is not cancelled, as in onDestroy.
      if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.LOAD".equals(action))
    {
      // The status is set first, so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      
      String filename = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
      
      long maxAgeMillisecs = intent.getLongExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // A cancel from any source wins, even when loadPlaylist returned a playlist.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            msgIntent.addCategory("android.intent.category.DEFAULT");
            // The static playlist is published before the broadcast, so receivers that call
            // getLoadedPlaylist see the new one.
            loadedPlaylist = playlist;
            msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", filename);
            msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(msgIntent);
          }
        }
        else
        {
          // Not cancelled but no playlist: the status was left by loadPlaylist as STALE, NOT_FOUND
          // or ERROR_LOADING, and it is sent as the STATUS extra.
          Intent msgIntent = new Intent();
          msgIntent.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          
          msgIntent.addCategory("android.intent.category.DEFAULT");
          msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS", this.status.name());
          msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(msgIntent);
        }
      }
      else
      {
        // Reached for a missing or empty filename.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    }
    else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      
      // The playlist is taken once here, so the whole expansion works on a single playlist even if
      // the static field changes.
      Playlist oldPlaylist = loadedPlaylist;
      if (oldPlaylist != null)
      {
        String currentPlaylistId = oldPlaylist.id;
        
        Playlist newPlaylist = null;
        int filesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String filename = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
        
        // A null filename passes this check, because "".equals(null) is false. savePlaylist then
        // rejects it with ERROR_SAVING and an error broadcast.
        boolean afterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        }
        else
        {
          Resources res = getResources();
          if ((oldPlaylist != null) && (res != null))
          {
            // The expander takes the old playlist's id and title, and the lines below copy its
            // folder, source, shuffle and repeat settings.
            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
            if (this.expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              this.expander.folder = oldPlaylist.folder;
              this.expander.source = oldPlaylist.source;
              this.expander.shuffleMode = oldPlaylist.shuffleMode;
              this.expander.repeatMode = oldPlaylist.repeatMode;
              
              newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A CANCEL can arrive through onStartCommand while addTracks is running.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
        else if (newPlaylist != null)
        {
          // EXPANDED is set before any save. With afterExpanding set, savePlaylist then moves the
          // status on to SAVING and then to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist.
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null)
          {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
            msgIntent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = newPlaylist;
            msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            this.broadcaster.sendBroadcast(msgIntent);
          }
          if (afterExpanding) {
            savePlaylist(newPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Saves whatever playlist is loaded right now. A null playlist or filename gives
      // ERROR_SAVING and an error broadcast.
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  /**
   * Returns a playlist only on the FRESH path, after setting the status on each failure. The
   * exception is a cancelled loader, which leaves the status as LOADING so the caller can detect
   * the cancel. For example, with the default max age of 86400000 ms, a file whose timestamp is
   * two days old gives an age of 172800000 ms and the status STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    if ((this.loader = new Playlist.PlaylistLoader()) != null)
    {
      try
      {
        // The time is taken before loading, so the load duration does not count toward the age.
        long now = System.currentTimeMillis();
        
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // A negative age means the timestamp lies in the future, and the check below also treats
        // that as STALE.
        long age = now - this.loader.timestamp;
        // a non-positive maximum age disables the staleness check
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          
          return null;
        }
        Playlist playlist = this.loader.readPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told about the playlist before the caller sends the broadcast.
        AudioService.onPlaylistLoaded(playlist);
        
        return playlist;
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
    } else {
      try
      {
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces the current loader. Together with the SAVING status, this stops onDestroy and
        // CANCEL from cancelling the save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
          return;
        }
        this.loader.save(this, filename);
        
        setStatus(PlaylistStatus.SAVED);
        
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_SAVED");
        
        msgIntent.addCategory("android.intent.category.DEFAULT");
        msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(msgIntent);
        
        // Only success returns here. An IOException falls through to ERROR_SAVING and the error
        // broadcast below, which invalid input also reaches.
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
    }
    broadcastError(filename, null);
  }
  
  /**
   * The field is updated first. commit() writes synchronously, so readStatus sees the new value
   * once this method returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    
    SharedPreferences settings = getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra tells receivers which failure or cancel happened. The filename and playlist
   * id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent msgIntent = new Intent();
    msgIntent.setAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.ERROR");
    
    msgIntent.addCategory("android.intent.category.DEFAULT");
    msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      msgIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(msgIntent);
  }
}
