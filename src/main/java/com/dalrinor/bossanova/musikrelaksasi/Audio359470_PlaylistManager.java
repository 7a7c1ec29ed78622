/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, with
 * the intent action choosing the branch in onHandleIntent. Each step records a PlaylistStatus both
 * in a field and in shared preferences through setStatus, so other components can poll it with
 * getStatus, isLoading and the like. Each outcome is announced with a local broadcast carrying the
 * status name, filename or playlist id. The static loadedPlaylist is shared state: a successful
 * load or expand stores its result there, and a later expand or save reads it, so a load must
 * succeed before expand or save can do anything. A cancel intent is caught in onStartCommand
 * before it is queued and flags the running loader and expander.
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

public class Audio359470_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread, hence volatile; error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current expander, kept so a cancel intent or onDestroy can reach it from the main thread
	 * while it runs.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Current loader, replaced on every load and every save, so a cancel sees whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private static final String PACKAGE_NAME = "com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".action.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private LocalBroadcastManager broadcaster;

	public static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras use a prefix without the "Audio359470" part
	private static final String EXTRA_PREFIX = "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Maximum age of a stored playlist: zero or below accepts any age, and if the extra is absent
	 * the default of one day is used.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREF_PREFIX = PACKAGE_NAME;

	public static final String PREF_STATUS = "STATUS";

	/**
	 * Shared across instances: set by successful load or expand broadcasts and by
	 * setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	public Audio359470_PlaylistManager() {
		super("Audio359470_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio359470_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left to finish; a pending or running load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns a playlist only when it is fresh, leaving the reason in status otherwise. Example
	 * with maxAgeMillis 86,400,000: a timestamp 2 hours before start gives age 7,200,000, so the
	 * playlist is read and marked FRESH, while a timestamp 2 days back gives STALE and null. A
	 * timestamp after start gives a negative age and is STALE unless maxAgeMillis is 0 or below. A
	 * cancelled load returns null without changing status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading so that time spent in load does not count toward the age.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = startTime - loader.timestamp;

					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// The filename check comes after this, so a rejected request still passes through
			// LOADING first.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// An empty or missing name fails at once; the error broadcast carries the filename
			// only when it is non-null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist pl = loadPlaylist(filename, maxAgeMillis);

			// A cancel flag on the service, the loader or a leftover expander turns the outcome
			// into CANCELLED_LOADING even when a playlist was read.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (pl != null) {
					// Also stores pl in loadedPlaylist for later expand or save requests.
					broadcastPlaylistIfLoaded(pl, BROADCAST_PLAYLIST_LOADED, filename);
				} else {
					// Covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra tells
					// receivers which one it was.
					final Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoaded);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion builds on whatever playlist the last load or expand left behind.
			final Playlist pl = loadedPlaylist;

			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String plId = pl.id;
			Playlist newpl = null;

			// A missing id defaults to 0, and Resources.getStringArray throws NotFoundException
			// for 0, so callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename passes here and is
			// then rejected by savePlaylist with ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {
				Resources r = getResources();

				if (r != null) {
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);

					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);

						// The new playlist inherits folder, source and playback modes from the
						// loaded one.
						expander.folder = pl.folder;
						expander.source = pl.source;
						expander.shuffleMode = pl.shuffleMode;
						expander.repeatMode = pl.repeatMode;

						newpl = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after building because a cancel from the main thread can reach the expander
			// while addTracks runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
			} else if (newpl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist, which the broadcast below also carries and puts in
				// loadedPlaylist.
				AudioService.onPlaylistExpanded(newpl);
				broadcastPlaylistIfExpanded(newpl, BROADCAST_PLAYLIST_EXPANDED);

				if (save) {
					savePlaylist(newpl, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the current loadedPlaylist rather than a playlist carried in the intent.
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Wraps pl in a fresh loader and stores it in the loader field; because status is SAVING, a
	 * cancel leaves that loader alone. Success broadcasts PLAYLIST_SAVED with the filename, while
	 * a null playlist or name, or an IOException, sends the error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(pl);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set status first, because its current name is what gets sent; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores pl in loadedPlaylist before sending, so receivers can already read it through
	 * getLoadedPlaylist.
	 */
	private void broadcastPlaylistIfLoaded(Playlist pl, String successAction,
			String filename) {
		if (pl == null) {
			return;
		}

		final Intent intent = new Intent();
		intent.setAction(successAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = pl;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Same as the load broadcast, but without a filename extra.
	 */
	private void broadcastPlaylistIfExpanded(Playlist pl, String successAction) {
		if (pl == null) {
			return;
		}

		final Intent intent = new Intent();
		intent.setAction(successAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = pl;
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so any later getStatus in the process sees the new value.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX,
				Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) {
			return;
		}

		editor.putString(PREF_STATUS, st.name());
		editor.commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before queueing, so a cancel takes effect while the worker is
		// busy; the intent still reaches the empty cancel branch of onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// A loader that is saving is left alone, as in onDestroy.
			if (status != PlaylistStatus.SAVING && loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_PREFIX,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			st = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return st;
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus pls = getStatus(ctx);
		// EXPANDING counts as loading here.
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus pls = getStatus(ctx);
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Replaces the shared playlist that later expand and save requests act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
}
