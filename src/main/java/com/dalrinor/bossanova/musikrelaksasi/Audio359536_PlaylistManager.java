/*
 * Runs playlist jobs as an IntentService: LOAD reads a stored playlist, EXPAND builds a longer
 * copy of the current playlist from string-array resources, and SAVE writes the current playlist
 * to a file. The LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread,
 * while CANCEL is caught earlier in onStartCommand on the main thread. Each step writes its
 * PlaylistStatus to a private SharedPreferences file, so the static is… helpers can answer from
 * any component. Results go out as local broadcasts whose actions share the same prefix as the
 * incoming intents. The static currentPlaylist is the playlist that EXPAND and SAVE work on.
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

/** Asynchronous loading, expanding and saving of playlists.
 */
public class Audio359536_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent builds it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; each new service instance starts at
	 * UNKNOWN until its first intent sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent; the load and expand paths check it so that cancellation wins
	 * over a result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expand and is read by EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;

	/**
	 * The same prefix is used for incoming actions ("action.LOAD", "action.EXPAND", "action.SAVE",
	 * "action.CANCEL") and outgoing broadcasts ("broadcast.…").
	 */
	public static String getActionPrefix() { return "com.dalrinor.bossanova.musikrelaksasi.Audio359536.PlaylistManager."; }

	public Audio359536_PlaylistManager() {
		super("Audio359536_PlaylistManager");
	}

	/** Creates an intent to load the specified file as a playlist, with no age limit
	 * 
	 * @param context The context (Activity)
	 * @param fileName Filename under which playlist is stored
	 */
	static Intent createLoadIntent(Context context,
			String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio359536_PlaylistManager.class);
		intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
				fileName);
		// The explicit 0 matters because onHandleIntent falls back to one day (86400000 ms) when
		// this extra is absent.
		intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L); // no age limit
		return intent;
	}

	/** Loads playlist from file
	 * 
	 * @param fileName Filename under which playlist is stored
	 * @param maxAgeMillisecs Maximum age of the stored playlist, in milliseconds (0 for no limit)
	 * @return The playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the file's age is measured from when the
				// request started.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load leaves the status at LOADING and returns null.
				if (!(loader.isCancelled() || loader.hasFailed())) { 
					long fileAgeMillisecs = nowMillisecs - loader.timestamp;
					// A limit of 0 skips the check; otherwise a negative age also counts as stale.
					// For example, with a 86400000 ms limit and a file stamped 90000000 ms ago,
					// the age is greater than the limit, so the status becomes STALE and null is
					// returned.
					if ((maxAgeMillisecs > 0) && (
							(fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Reads stored status of last load attempt
	 * 
	 * @param context The context to use to access the preferences
	 * @return The last stored playlist status, or UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences settings = context.getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.Audio359536.PlaylistManager", MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Sets the current playlist
	 * 
	 * @param playlist The playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Returns playlist that was last loaded
	 * 
	 * @return The playlist that was last loaded, null if none loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so a static status query made right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.Audio359536.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor e = settings.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/** Broadcast error
	 */
	private void broadcastError(String fileName, String playlistId) {
		// The current status name tells receivers which failure occurred; the file name and
		// playlist id are added only when known.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name fails before any loader is made.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// SAVING is stored before the loader field is replaced, so a CANCEL or onDestroy that
			// arrives meanwhile leaves this save loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
							fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Obtained before any intent is handled; every broadcast here goes through it and stays
	    // inside the app process.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is cancelled on shutdown unless it is saving, so a save in progress is
		// allowed to finish.
		if ((status != PlaylistStatus.SAVING) 
				&& (loader != null) 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if ((Audio359536_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				// Stored first, so isLoadingOrExpanding is true for the whole load, including the
				// failure paths below.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = 
						intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = 
						intent.getLongExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L); // one day
				if ((fileName == null) || "".equals(fileName)) {            
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Any cancellation flag overrides the load result: even a playlist that was
					// read is reported as CANCELLED_LOADING, and currentPlaylist stays unchanged.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						Intent broadcastIntent;
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
									fileName);							
							broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS", 
									status.name());
							broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
									fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((Audio359536_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND needs a playlist already set by a load or by setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					String fileName;
					// These four ids name parallel string arrays: files, titles, descriptions and
					// track types, which are passed together to addTracks.
					int filesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
					// For example, a null file name passes the empty-string test, so with
					// SAVE_AFTER_EXPANDING true savePlaylist still runs and then reports
					// ERROR_SAVING.
					boolean save = !"".equals(fileName)
							&& intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// A cancel that arrived before expansion ends the intent here, leaving
					// currentPlaylist as it was.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								// The expanded copy keeps id, name, folder, source and modes
								// of the current playlist.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else { // Playlist is null, can't expand
						playlist = null;
					}
					
					// A cancel during addTracks or build is reported here, and the partly built
					// playlist is discarded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist; currentPlaylist is replaced a few lines
						// later.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent;
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving writes the expanded playlist, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Audio359536_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds, and savePlaylist rejects null.
				playlist = currentPlaylist;
				String fileName = 
						intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ((Audio359536_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, so a cancel takes effect
		// while the worker thread is still busy with an earlier intent.
		if ((intent != null) 
				&& (Audio359536_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// Cancel request
			cancelled = true;
			// A loader that is saving is left alone, as in onDestroy.
			if ((status != PlaylistStatus.SAVING) && (loader != null)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
			// expander that is still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
