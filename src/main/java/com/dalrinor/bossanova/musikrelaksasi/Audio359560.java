package com.dalrinor.bossanova.musikrelaksasi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for the playlist rows; refreshAdapter passes this activity three times to the
 * PlaylistAdapter constructor, so row taps land in onItemClick and row long-presses in
 * onCreateItemContextMenu.
 */
public class Audio359560 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final String PACKAGE_NAME = "com.dalrinor.bossanova.musikrelaksasi";
    /**
     * Lower-cased once at class load, giving "audio"; getEventName appends "_event" to it.
     */
    private static final String ACTIVITY_TYPE = "Audio".toLowerCase();

    /**
     * Name of a per-screen cache index; when the cache service connects, it is merged into the
     * shared active index and deleted, so entries recorded under this name are folded into one
     * place.
     */
    private static final String CACHE_FILENAME = "Audio359560_cache.dat";

    /**
     * The file the playlist manager loads from and saves to; loadPlaylist, savePlaylist,
     * expandPlaylist and the reload intent built for download-and-play all pass this same name, so
     * they all refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio359560_playlist.json";
    /**
     * Named preferences file read and written through getPrefs for the shuffle and repeat modes;
     * it is separate from getPreferences(MODE_PRIVATE), which savePlaybackState and refreshAdapter
     * use for scroll position and player state.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".AudioActivity";

    /**
     * These three keys go into the activity's own preferences in savePlaybackState; of them, only
     * the scroll position is read back, in refreshAdapter.
     */
    private static final String PREF_LAST_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Both mode keys store an enum constant's name(), which loadShuffleMode and loadRepeatMode
     * turn back into the enum with valueOf, so renaming an enum constant makes an old stored value
     * fail to parse.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sentinel for applyToolbarColors meaning "take the tint from the toolbar theme". As an int,
     * -1 equals 0xFFFFFFFF, so an opaque white content colour passed in from onToolbarSwatchReady
     * also takes the theme path.
     */
    private static final int TOOLBAR_BACK = -1;
    /**
     * Intent extra holding a track index to start at once; getIntExtra yields -1 when it is
     * absent, which refreshAdapter and onServiceConnected treat as "no explicit track".
     */
    private static final String EXTRA_AUTO_START = "AutoPlayTrack";
    /**
     * When true in the launching intent, autoPlayPending stays false, so a launch from the
     * notification does not restart track 0.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * These constants seed the ringtoneAllowed, notificationAllowed, alarmAllowed and shareAllowed
     * fields, which decide which context menu entries appear and whether their handlers act.
     */
    private static final boolean ALARMS_SUPPORTED = true;
    private static final boolean RINGTONES_SUPPORTED = true;
    private static final boolean NOTIFICATION_SOUNDS_SUPPORTED = true;
    private static final boolean SHARE_SUPPORTED = true;


    /**
     * Bundle keys used only between onSaveInstanceState and onCreate to carry the info dialog
     * text, the pending lookup, the status line, refresh flags and a pending sound request across
     * a rebuild.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_PENDING_PERMISSION_TYPE = "PendingPermissionType";
    private static final String SAVED_PENDING_TRACK_INDEX = "PendingTrackIndex";

    /**
     * Managed dialog ids: DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog
     * starts the lookup, and DIALOG_TRACK_INFO shows the result once showTrackInfo has filled the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Resolved in onCreate when still -1 and used as the fallback name in share text when no track
     * can be described.
     */
    int appNameRes = -1;

    /**
     * Holds the most recently started sync task so onStop can cancel it; startCacheSync replaces
     * it on each call.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean loggingEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Set only from onToolbarSwatchReady, and only when the swatch colour is not opaque white; it
     * then becomes the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;

    /**
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item stays in the menu;
     * it is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Non-null only while the inflated menu keeps its refresh item; updateRefreshVisibility and
     * hideRefresh swap its action view between a progress layout and nothing.
     */
    private MenuItem refreshMenuItem;

    /**
     * The screen's playlist, null until onCreate builds it or a manager broadcast delivers it;
     * after onServiceConnected it may be the very instance the service holds, so changes to it can
     * be seen by the service too.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Dialog content for DIALOG_TRACK_INFO: showTrackInfo fills these, onSaveInstanceState stores
     * them, onCreate restores them, and onPrepareDialog shows each non-empty one and hides the
     * empty ones with their headings.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched and the background task fetching it; showTrackInfo,
     * the progress dialog's cancel listener and onDestroy clear them, and onSaveInstanceState
     * stores pendingItem so a rebuild knows a fetch was under way.
     */
    AudioItem pendingItem;
    AsyncTask<?, ?, ?> pendingTask;
    /**
     * Holds the html value that TrackLookupListener.onLookupError received for statuses -1 and -3;
     * onPrepareDialog compares a live stream's uri against it through isNewBadHtml and, on a
     * match, skips the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onSaveInstanceState
     * saves the scroll offset only while it is true, and onCreate loads the playlist at once when
     * it was true.
     */
    boolean showingTrackInfo;
    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, matching the
     * switch in requestPermissionFor; -1 with pendingTrackIndex -1 means nothing is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when Playlist.isExpandable says the track resources need the manager; it makes onStop
     * save the playlist and onRestart reload or re-expand it, and it is saved across rebuilds.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so a rebuild
     * can restore the status line from the bundle.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType currentPlayer = PlayerType.STREAM;

    /**
     * True only for a fresh launch that did not come from the notification; the first of
     * onServiceConnected and refreshAdapter to have both a playlist and a service clears it after
     * trying to play track 0.
     */
    private boolean autoPlayPending;

    /**
     * Set up in onCreate; refreshAdapter creates the adapter lazily and scrolls the layout manager
     * to the saved position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * White at alpha 0xDF (223 of 255, about 87%). defaultTint colours the transport buttons, the
     * title and times, and the shuffle or repeat indicator when that mode is on; activeTint
     * colours an indicator whose mode is off.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect; serviceBinding is set
     * whenever bindService is called and cleared only in onStop, so onStart binds again only when
     * neither is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-screen switches read by the context menu and its handlers; they start from the constants
     * above and are not changed elsewhere in this class.
     */
    private boolean ringtoneAllowed = RINGTONES_SUPPORTED;
    private boolean notificationAllowed = NOTIFICATION_SOUNDS_SUPPORTED;
    private boolean alarmAllowed = ALARMS_SUPPORTED;
    private boolean shareAllowed = SHARE_SUPPORTED;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item.
     */
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Flipped on each blinker tick so the current time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleVisibleToggle = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created during construction, so it posts to the thread that built the activity;
     * showTrackInfo and the lookup error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from EXTRA_AUTO_START in onCreate; reset to -1 after the first attempt to
     * play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Both are obtained by casting the binder's serviceRef in the connection callbacks;
     * audioService keeps its last value after a disconnect and is set to null only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart and
     * unregistered and set to null in onStop, so a null field means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener pendingLoader;

    /**
     * Called back after bindService for AudioService, from onStart or from playTrack; it
     * reconciles this screen's playlist with the one the service already holds and performs any
     * pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service object is reached through the binder's serviceRef reference, so calls on
            // audioService below are direct method calls on the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar, times, title and play/pause buttons are
            // refreshed from it.
            bindPlayerState();

            // A service that is already paused gets the blinking time display straight away, as
            // the Paused broadcast would have started it before this screen was bound.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours, and the start index
                // and auto start are cleared so the service starts fresh on it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Update our copy of the playlist to match the track indices in the service playlist:
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter is switched to the service's instance so the rows show the same
                    // current index and state the service uses.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track index from the launching intent has priority over the plain
                // auto play request; both flags are cleared so playback starts only once. As in
                // the adapter refresh, either plays only when the service is stopped, or paused
                // on another playlist.
                boolean requestedRunningPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !requestedRunningPlaylist);
                // Example: launched with EXTRA_AUTO_START 3 while the service is stopped, track 3
                // plays; if the service is paused on this same playlist, nothing plays but both
                // flags are still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored modes, which loadShuffleMode and loadRepeatMode read
            // from preferences before any playlist or service value.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps pointing at the last service object.
            serviceBound = false;
        }
    };
    /**
     * Called back after onStart binds AudioCacheService; it points the service at the shared cache
     * index, folds this screen's own index into it and then syncs the cache with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The active index is set before the merge so the entries from CACHE_FILENAME are
            // merged into "audio_cache.dat", and the sync runs after both so it reads the merged
            // entries; startCacheSync does nothing while the playlist is still null.
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // A later LOADED broadcast or playlist broadcast may still call startCacheSync; it
            // checks cacheService, not cacheBound.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * On each tick, flips the current time view between visible and invisible; the Paused state
     * and a paused service found on connect or load start it, and the Playing, Preparing and
     * Stopped states stop it and force the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisibleToggle? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * time text and reposts itself only when isPlaying() is still true, so it ends by itself after
     * a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int current = audioService.getPosition();
                    // A position of -1 means the service has none to report; the time text then
                    // reads "0:00" while the seek bar is given the -1 unchanged.
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        String currentText = TimeFormatter.format(current);
                        setCurrentTime(currentText);
                    }
                    else
                    {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a track: title followed by whichever of artist, album and year are
     * non-empty in brackets, then the uri for streamable tracks, all placed into the listening_to
     * string. Example: title "Song", empty artist, album "LP", year "1999" gives "Song (LP,
     * 1999)"; title "Song" with all three empty gives "Song". A track without a title uses only
     * its uri, and a null track yields the listening_to text around an empty string.
     */
    private String describeTrack(AudioItem track)
    {
        String itemTitle = "";
        if (track != null)
        {
            itemTitle = track.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artistName = track.artist;
                String albumName = track.album;
                String releaseDate = track.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasDate = releaseDate != null && releaseDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += artistName;
                        if (hasAlbum)
                        {
                            itemTitle += ", " + albumName;
                            if (hasDate)
                                itemTitle += ", " + releaseDate;
                        }
                        else
                        {
                            if (hasDate)
                                itemTitle += ", " + releaseDate;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            itemTitle += albumName;
                            if (hasDate)
                                itemTitle += ", " + releaseDate;
                        }
                        else
                        {
                            if (hasDate)
                                itemTitle += releaseDate;
                        }
                    }
                    itemTitle += ")";
                }
                // Streamable tracks also carry their uri after a space, e.g. "Song (LP) " followed
                // by the uri, so the shared text points at the stream.
                if (track.isStreamable())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += track.uri;
                }
            }
            else
            {
                // Without a title, artist, album and year are ignored and the uri stands alone; an
                // empty uri leaves the text empty.
                itemTitle = "";
                if (track.uri != null && track.uri.length() > 0)
                    itemTitle = track.uri;
            }
        }
        // The result is wrapped in the listening_to string even when itemTitle is empty, so
        // callers receive the formatted text rather than an empty string.
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Sets one of the three sounds for a track, first making sure storage write permission is
     * held. The type and index are stored before anything else so onRequestPermissionsResult, or
     * onActivityResult on a retry, can finish the request after the system prompt. Without the
     * permission, it shows a rationale dialog when the system advises one or asks directly, and
     * returns; with it, it sets the sound at once and clears the pending values.
     */
    private void requestPermissionFor(int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type doubles as the permission request code, which is
                                // how onRequestPermissionsResult knows which sound to set when the
                                // answer comes back.
                                ActivityCompat.requestPermissions(Audio359560.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            default:
                                // Cancel arrives here too, because showConfirmDialog gives both
                                // buttons this listener; any button other than OK drops the
                                // pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // Type numbers map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; the same
        // numbers are the context menu group ids and permission request codes.
        switch (type)
        {
            case 1:
                setRingtoneOf(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOf(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOf(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, accepting a saved copy no older than
     * maxAge milliseconds; a maxAge of 0 forces a fresh load. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.action.LOAD", null, this, Audio359560_PlaylistManager.class);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track info lookup: pending state is cleared at once so a late cancel does nothing,
     * and the dialog work is posted to the handler so it runs on the thread that created the
     * activity even when a lookup calls from elsewhere. It removes the progress dialog, fills the
     * trackInfo fields from the item and any metadata, and shows DIALOG_TRACK_INFO, whose
     * onPrepareDialog lays them out.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackMetadata track)
    {
        pendingTask = null;
        this.pendingItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed rather than dismissed, so
                // showDialog(DIALOG_GET_TRACK_INFO) recreates it next time.
                removeDialog(DIALOG_GET_TRACK_INFO);
                String status = "";
                // TrackMetadata.empty() is compared by identity; it marks a stream whose metadata is
                // not fetched, and such tracks show only the item title.
                if (track != null && track != TrackMetadata.empty())
                {
                    String separator = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, a blank line and
                    // the song, e.g. "Radio" and "Live Set" give "Radio", an empty line, then
                    // "Live Set".
                    if (track.getSongTitle().length() > 0)
                        trackInfoTitle = pendingItem.title + separator + separator + track.getSongTitle();
                    else
                        trackInfoTitle = pendingItem.title;

                    // Five lines of stream status: online or offline from a non-zero online field,
                    // then current and unique listeners, peak, maximum and bitrate, each formatted
                    // by its string resource.
                    status = (track.online != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, track.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, track.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, track.bitrate);
                }
                else
                    trackInfoTitle = pendingItem.title;
                // Artist, album and year are cleared for every lookup here, so onPrepareDialog
                // hides those sections and only title, status and description remain.
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = pendingItem.description;
                // A new result starts scrolled to the top; only a rebuild restores a saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(pendingItem.uri);
            }
        });
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, reshuffling
     * when the mode is SHUFFLE, then updates the icon, stores the mode name in preferences and
     * shows the message if one is given. The menu items pass a null message, so they change the
     * mode silently.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service playlist is reshuffled only when it is not the local playlist
                // itself or no local playlist exists, so a shared order is not shuffled twice.
                if ((playlist != null && !servicePlaylist.isSameInstance(playlist)) || playlist == null)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit() writes synchronously, so loadShuffleMode called right after, as the icon toggle
        // does on the next tap, reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the shuffle indicator in defaultTint when shuffle is on and in activeTint otherwise;
     * only the off branches reload the drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleIcon;

        shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat indicator for the mode: OFF uses the repeat drawable in activeTint,
     * ONE_TRACK the repeat-one drawable and ALL_TRACKS the repeat drawable, both in defaultTint;
     * unknown values are drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon;

        repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this screen's playlist, each only if present,
     * then updates the icon, stores the mode name in preferences and shows the message if one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows a yes/no dialog in which both buttons call onConfirm, which must tell them apart by
     * the which argument; back or an outside tap calls onCancel instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when playing is true and the
     * service is playing this screen's playlist. Example: playing true while the service plays
     * another screen's playlist still shows play, so a tap here hands this playlist to the
     * service.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPlay = (!playing || !isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPlay? View.VISIBLE : View.GONE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPlay? View.GONE : View.VISIBLE);
    }

    /**
     * True when the uri is non-null and differs from the value stored by the last failed lookup; a
     * null uri gives false. Example: with lastBadHtml null, any non-null uri gives true.
     */
    private boolean isNewBadHtml(String currentHtml)
    {
        if (currentHtml != null)
            return !currentHtml.equals(lastBadHtml);
        return false;
    }

    /**
     * Asks the user, through showConfirmDialog, to open the system screen that grants write
     * settings access to this package. The activity is started with request code 50, which
     * onActivityResult checks before retrying the stored sound request; declining or cancelling
     * clears it.
     */
    private void requestWriteSettingsPermission(int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final String packageName = "com.dalrinor.bossanova.musikrelaksasi";
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the service's
     * place. Callers assign the new playlist to the playlist field first, so the instance test
     * below compares the service's playlist with the new one. If the service holds a different
     * instance of the same playlist, its current index is carried over, or found again by item and
     * then by uri; a different playlist in the service is left alone and the method returns before
     * setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                // When the service already holds this exact instance, its index is already right
                // and only the player state below is copied.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int servicePlayIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // item the service is playing; otherwise the current item is searched for in
                    // the new list.
                    if (servicePlayIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // Lookup falls back from item equality to uri equality, and to -1 when
                            // neither finds it or the service has no current item.
                            servicePlayIndex = newPlaylist.indexOf(audioItem);
                            if (servicePlayIndex == -1)
                                servicePlayIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            servicePlayIndex = -1;
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(servicePlayIndex))
                        newPlaylist.setCurrentIndex(servicePlayIndex);
                }
                // The player state is copied so the rows can show whether the current track is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // This also runs when the service had no playlist at all, handing over the new one
            // with no index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast is created on first use,
     * given the new text and shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);  // loads the new message
                toast.show();
            }
        }
    }

    /**
     * TOOLBAR_BACK derives the tint from the toolbar theme's text colour; any other
     * value is used as the tint directly.
     */
    private void applyToolbarColors(int defaultColor)
    {
        // For the sentinel, defaultTint becomes the text colour of the toolbar theme; without a
        // toolbar_theme attribute it keeps its previous value, 0xDFFFFFFF on first use.
        if (defaultColor == TOOLBAR_BACK)
        {
            int themeStyleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyleRes != 0)
            {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyleRes));
            }
        }
        else
        {
            defaultTint = defaultColor;
        }
        // activeTint starts equal to defaultTint and is replaced by the theme's inactive colour
        // derived from it when a toolbar theme exists; without one, both tints are the same and
        // the off state of shuffle and repeat is not distinguished.
        activeTint = defaultTint;
        int themeStyleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyleRes != 0)
        {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeStyleRes), defaultTint);
        }

        // use default tint for these:
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultTint);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultTint);

        // use default tint for these:
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        // use active tint for these:
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(defaultTint);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. It stops with a toast when
     * external storage is not mounted, there is no playlist, the index has no item, the track is a
     * live stream, or a ringtone is asked for on a device without telephony. getTypeLabel is only
     * reached with one of the three RingtoneManager types passed here, so its exception does not
     * fire from these calls.
     */
    private void setRingtoneOf(final int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The index is range-checked because it can come back from a permission callback or the
        // stored pending values.
        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream())
        {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
            return;
        }

        // ringtones can only be set on a device with phone support:
        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The result comes back only as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the total time view up lazily and caches it; if the layout has no such view the text
     * is dropped.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Plays the track at index: it moves this playlist's current index, hands the whole playlist
     * to the service with start index 0 and auto start off, and sends the play action with the
     * index. The selected item comes from the adapter, so without an adapter or an item at the
     * index nothing is sent, although the playlist's current index has already moved. Without a
     * service nothing is sent either; the index is kept for a later play.
     */
    private void playTrack(int index)
    {
        Intent playIntent;

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null? adapter.getItem(index) : null;
        if (selectedItem == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Start playing this track (using the existing playlist and current playlist position):
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleView makes the next bindPlayerState fetch the track title from the
            // service again, since it only sets the title when titleView is null.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // If the service is not bound yet, the same play intent is used to bind it, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindPlayerState();
            }
        }
    }

    /**
     * Looks the current time view up lazily and caches it; the blinker uses the same field, so the
     * blinker does nothing until this or bindPlayerState has found the view.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Returns ACTIVITY_TYPE plus "_event", i.e. "audio_event".
     */
    private static String getEventName()
    {
        return ACTIVITY_TYPE + "_event";
    }

    /**
     * Row tap: negative positions are ignored and any other index goes to playTrack, which checks
     * it against the adapter.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu where each entry's group id names the action and its item id
     * carries the track index, which onContextItemSelected reads back. Groups are 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 or 15 play, 16 pause, 17 stop, 18 reset position and 19 delete. Invalid indices
     * get no menu entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only on devices with telephony, matching the check in
            // setRingtoneOf.
            if (ringtoneAllowed && isCellularPhone())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            // The cache and player entries appear where their handlers in onContextItemSelected
            // act: by what the cache holds for the track, and by whether it is this playlist's
            // current track in the player. A track whose download failed gets group 15 instead of
            // 14; both play it.
            if (selectedItem != null)
            {
                // Without a bound cache service the item is treated as CacheItem.empty(), so only
                // the entries that do not depend on cache state appear.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(selectedItem.uri) : CacheItem.empty();
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                // "Current" means the service holds this same playlist and the track is its
                // current index, the same test the pause, stop and reset handlers repeat.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                // Download entries appear for cacheable, non-live tracks that are not kept and not
                // already queued or downloading; those in progress get the cancel entry instead.
                if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream() && !cacheItem.keep && !downloading)
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                if (downloading)
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                // Pause replaces play only for the current track while it is playing; a track
                // whose cache state is ERROR gets play under group 15, which the handler treats
                // like 14.
                if (current && audioService.isPlaying())
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                else
                    menu.add(cacheItem.state == CacheItem.CacheState.ERROR ? 15 : 14, trackIndex, 0, R.string.audio_context_menu_play);
                if (current && !audioService.isStopped())
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                // Reset position is offered when the service has the track loaded as current, or
                // when the cache holds a saved progress above 0 for it.
                if (audioService != null && ((current && audioService.hasTrack()) || cacheItem.progress > 0))
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
                if (cacheItem.keep)
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the text in statusText first, so a rebuild restores it even if the title view is
     * missing, then shows it through a lazily found and cached view.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and save
     * the result. A shell playlist with the asset folder, source, stored modes and id is placed in
     * the manager's static slot first, so the manager can fill it when the EXPAND intent arrives.
     * The refresh spinner is shown, or queued for when the menu exists, and the PLAYLIST_EXPANDED
     * or ERROR broadcast later hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359560_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio359560/playlist_827291_495624_359560";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // The class name gives the same id each time this screen builds its playlist.
        builder.id = getClass().getName();
        Audio359560_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359560_track_files);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359560_track_titles);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359560_track_descriptions);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359560_track_types);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshVisibility();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter on first use, scrolls
     * to the last saved first-visible row, and then carries out a pending auto play once both
     * playlist and service exist. Each auto play request is tried at most once: the flags are
     * cleared whether or not the service's state allowed playback.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359560);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to last remembered position:
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisiblePosition = prefs.getInt(PREF_LAST_POSITION, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePosition);
        }

        // Without both a playlist and a service the auto play flags stay set, so
        // onServiceConnected or a later refresh can still act on them.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean requestedRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Playback starts only when the service is stopped, or paused on some other playlist;
            // a service paused on this same playlist keeps its place. Example: stopped service,
            // autoPlayTrack 2, plays track 2.
            if (audioService.isStopped() || (audioService.isPaused() && !requestedRunningPlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean requestedRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !requestedRunningPlaylist))
            {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Opens the named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored; valueOf throws if the stored
     * text is not a RepeatMode name. The fallback to the playlist's or service's mode runs only
     * when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();

        repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when nothing is stored; valueOf throws if the
     * stored text is not a PlaylistMode name. The fallback to the playlist's or service's mode
     * runs only when no preferences object comes back.
     */
    private Playlist.PlaylistMode loadShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode;
        SharedPreferences prefs = getPrefs();

        shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index, into the activity's own preferences. Nothing is written when
     * there is no layout manager.
     */
    private void savePlaybackState()
    {
        // Store the index of topmost visible item for list view scrolling:
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LAST_POSITION, firstVisiblePosition);
                    // Store the player state and current track too:
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a local playlist both exist and the service's playlist is the
     * same playlist as this one, which may be a different instance; the receivers and controls use
     * it to ignore another screen's playback.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;

        return audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Below API 23 write settings access is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Counts the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout; before the menu exists it
     * sets startProgressWhenReady instead, and onCreateOptionsMenu applies it.
     */
    private void updateRefreshVisibility()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon by clearing its action view and drops any queued request to show
     * progress.
     */
    private void hideRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is disabled and nothing else changes when there is no service or it is playing another
     * playlist. With a track loaded, the bar's maximum becomes the duration and its progress the
     * position, in the same units TimeFormatter formats, and the once-a-second updater starts if
     * it plays. The change listener is attached on each call, replacing the previous one.
     */
    private void bindPlayerState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null)
                setTrackTitle(audioService.getTrackTitle());
            int current = audioService.getPosition();
            String currentText;
            if (current != -1)
            {
                seekBar.setProgress(current);
                currentText = TimeFormatter.format(current);
            }
            else
            {
                seekBar.setProgress(0);
                currentText = "0:00";
            }
            setCurrentTime(currentText);
            int duration = audioService.getDuration();
            // A duration of -1 is shown as "0:00" rather than formatted.
            String durationText = duration != -1? TimeFormatter.format(duration) : "0:00";
            setTotalTime(durationText);
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek; progress set by code, such as the updater, arrives
                // with fromUser false and is ignored here.
                if (!fromUser || audioService == null)
                    return;
                // The seek is sent only if the service still plays this playlist, though the time
                // text follows the drag either way.
                if (isPlayingCurrentPlaylist())
                    audioService.seekTo(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
     * intent itself carries only the file name; the reply arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.action.SAVE", null, this, Audio359560_PlaylistManager.class);
        saveIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio359560_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio359560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by the shared static checker with the
        // "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write settings screen: if access is now granted and a sound
     * request is still stored, requestPermissionFor resumes it, which may still ask for storage
     * permission; if not granted, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {
                        requestPermissionFor(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play hands this playlist to the service and starts it at
     * the playlist's current index, or 0 without a playlist. Previous and next go to the service
     * only when it plays this playlist; otherwise they move the local current index and redraw the
     * rows, so the next play starts from there.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;

            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AddReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles on the stored mode: SEQUENTIAL becomes SHUFFLE
                    // and anything else becomes SEQUENTIAL.
                    Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                    switch (shuffleMode)
                    {
                        case SEQUENTIAL:
                            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            break;
                        case SHUFFLE:
                        default:
                            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                    // a toast for each step.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Carries out a context menu choice: the item id is the track index and the group id the
     * action, as set in onCreateItemContextMenu. Items with index -1 belong to other menus and go
     * to the superclass. Cases that reach the closing break, for instance when an action is not
     * allowed or the item is missing, still return true, so the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // Write settings access is checked first; once it is held,
                    // requestPermissionFor deals with storage permission and then sets the sound.
                    if (canWriteSettings())
                        requestPermissionFor(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestPermissionFor(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestPermissionFor(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:
            {
                Intent shareIntent = null;
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code so an earlier
                        // download-and-play request is not merged with or replaced by this one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent names AudioService and its PLAY action directly, because
                        // audioService may not be bound yet when the download finishes; it carries
                        // the track index, player type, playlist id, manager prefix, title and a
                        // PendingIntent for reloading the playlist file.
                        Intent playIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_MANAGER_PREFIX", Audio359560_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TITLE", title);
                        Intent loadIntent = Audio359560_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null)
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action starts it with the same uri and the play request as extras.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(selectedItem.uri, false, true, intent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // Plain download: queued through the bound service, or started through
                            // the DOWNLOAD intent with AUTOPLAY false.
                            cacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound service; without it the case falls through to break
                // and the event is still reported as handled.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track; 15 only marks that its cached state was ERROR
            // when the menu was built.
            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop recheck that the track is still current in the service, since
                // playback may have moved on after the menu was built.
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Reset position seeks the service to 0 when this is the current track and also zeroes
            // the saved progress in the cache; for any other track only the saved progress is
            // zeroed, which needs the bound cache service.
            case 18:
                boolean changed = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete removes the cached file through the bound service, or through the DELETE
                // intent when it is not bound.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCacheFile(selectedItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            // Info only records the track and opens the progress dialog; onPrepareDialog for
            // DIALOG_GET_TRACK_INFO starts the lookup for the recorded item.
            case 6:
                if (playlist != null)
                {
                    AudioItem pending = playlist.getItem(trackIndex);
                    if (pending != null)
                    {
                        if (pending.type.isLiveStream())
                        {
                            pendingItem = pending;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                        else
                        {
                            pendingItem = pending;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the screen up: inflates the music controls from their ViewStub, wires the buttons,
     * prepares the RecyclerView, restores saved fields, reads the launching intent and obtains the
     * playlist. The playlist is built here only when it needs no expansion; otherwise loading is
     * handed to the manager, or left to a load or expand already under way, and the result arrives
     * by broadcast once onStart has registered the receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio359560_activity_title);
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking one from the stub, so onToolbarSwatchReady can still find it by
            // R.id.music_controls.
            musicControlsView.setInflatedId(View.NO_ID);
            View layout = musicControlsView.inflate();
            if (layout == null)
                musicControlsView.setVisibility(View.GONE);
        }
        // Use findViewById to get the Play and Pause buttons AFTER inflating the layout:
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton actionButton = (ImageButton)findViewById(R.id.prev);
        if (actionButton != null)
            actionButton.setOnClickListener(this);
        actionButton = (ImageButton)findViewById(R.id.next);
        if (actionButton != null)
            actionButton.setOnClickListener(this);
        actionButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (actionButton != null)
            actionButton.setOnClickListener(this);
        actionButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (actionButton != null)
            actionButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1)
            appNameRes = AppInfo.getNameResId(this);

        boolean savedGettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restoring pendingItem marks that the info lookup was running; savedGettingTrackInfo
            // then makes the playlist load below ignore any saved copy age.
            pendingPermissionType = savedInstanceState.getInt(SAVED_PENDING_PERMISSION_TYPE, -1);
            pendingTrackIndex = savedInstanceState.getInt(SAVED_PENDING_TRACK_INDEX, -1);
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingItem != null)
                savedGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The restored status line is shown at once, before any service is bound.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_IS_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // Both extras are read on each creation, but autoPlayPending below also depends on
            // savedInstanceState, so a rebuild does not trigger the default auto play.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_START, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Don't auto play on rotate or rebuild!
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // Unless the manager is already loading or expanding it, an expandable list is loaded from
        // its saved file and a fixed list is built here from the resource arrays.
        if (!Audio359560_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track types and files arrays decide whether the playlist must be expanded by the
            // manager or can be listed directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359560_track_types, R.array.Audio359560_track_files);
            if (playlistExpandable)
            {
                // Only expandable playlists get the refresh action, which re-runs the expansion.
                needRefreshAction = true;
                // Load at once while track info is showing, otherwise accept a saved playlist up to a day old:
                loadPlaylist((showingTrackInfo || savedGettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24);
            }
            else
            {
                // A fixed playlist is built from the four resource arrays with the stored modes
                // and shown immediately; its id matches the one expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio359560/playlist_827291_495624_359560";
                Playlist.PlaylistExpander filledBuilder = builder.withResources(this, R.array.Audio359560_track_files, R.array.Audio359560_track_titles, R.array.Audio359560_track_descriptions, R.array.Audio359560_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = loadShuffleMode();
                filledBuilder.repeatMode = loadRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already loading or expanding: on a fresh launch the expandable flags
            // are worked out here, and the spinner is shown only while it is expanding.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio359560_track_types, R.array.Audio359560_track_files);
            if (Audio359560_PlaylistManager.isExpanding(this))
                updateRefreshVisibility();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Tints come from the toolbar theme until onToolbarSwatchReady supplies a content colour.
        applyToolbarColors(TOOLBAR_BACK);
    }

    /**
     * Creates the two managed dialogs: DIALOG_TRACK_INFO inflates the audio_track_info view and
     * keeps it in trackInfoView for onPrepareDialog, and DIALOG_GET_TRACK_INFO is an indeterminate
     * progress dialog. Closing the info dialog by OK or cancel clears showingTrackInfo so a
     * rebuild does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        LayoutInflater inflater;
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                final String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancel the background task so it won't call back to us:
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup task and forgets the
                        // item, so a result that still arrives finds nothing pending; with no task
                        // running, the dialog simply closes.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and applies a
     * spinner request that came before the menu existed. The refresh item is kept, and
     * refreshMenuItem set, only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshVisibility();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info lookup is cancelled and the service reference dropped so no callback works on
     * a destroyed screen; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel the track info task:
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. The repeat items act only with a playlist; the shuffle items
     * leave used false, so after changing the mode they are also passed to the superclass, whose
     * answer decides the return value. Share builds text from the service's current track when it
     * has one, otherwise from this playlist's current item, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean used = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.share:
                String trackText = "";
                // The service's title is used unless it is the no_track placeholder; a streamable
                // current item adds its uri after a space.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                            trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamable())
                    {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Without a service track, a current index of -1 leaves the text empty and the
                    // app-name fallback is used.
                    int selectedPosition = playlist.getCurrentIndex();
                    if (selectedPosition != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackText = describeTrack(audioItem);
                    }
                }
                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                used = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before expanding so
                // refreshAdapter can scroll back once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                used = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                used = true;
                // This stops the current player.
                break;
            default:
                break;
        }
        if (!used)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Saves scroll position and player state each time the screen pauses, and clears
     * retainedInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Prepares the two managed dialogs each time they are shown. For DIALOG_TRACK_INFO it fills
     * title, artist, album, year, stream status and description from the trackInfo fields, hiding
     * each empty section with its heading and line; an empty title shows the track_has_no_title
     * text. For DIALOG_GET_TRACK_INFO it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView titleText;
        TextView artistText;
        TextView albumText;
        TextView yearText;
        TextView descriptionText;
        TextView shoutcastText;
        View headingLine;
        View headingView;

        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is laid out when the dialog is not meant to be showing or its view has
                // not been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                headingLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling at once could be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams use a metadata lookup unless their uri matches the last failed
                    // one, in which case the dialog shows at once with empty metadata, i.e. only
                    // the item title and description.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            this.pendingItem = item;
                            TrackLookupListener reportListener = new TrackLookupListener(this, item);
                            LoadTask metadataTask = new LoadTask(reportListener);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = item;
                        // The background task reports back through this listener:
                        TrackInfoLoadListener reportListener = new TrackInfoLoadListener(this, item);
                        // Local tracks are read from an asset descriptor, other tracks by their
                        // remote uri; all three task kinds report back through a listener that
                        // ends in showTrackInfo.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(reportListener);
                            pendingTask = assetTask;
                            try
                            {
                                String pathName = item.uri;
                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                // No playlist while it loads again after a rebuild.
                                String fldr = (playlist != null) ? playlist.folder : null;
                                // An empty folder leaves the uri as the asset path unchanged.
                                if (fldr != null && !"".equals(fldr))
                                    pathName = fldr + "/" + pathName;
                                AssetFileDescriptor assetInfo = getAssets().openFd(pathName);
                                assetTask.execute(assetInfo);
                            }
                            catch (IOException e)
                            {
                                // An unopenable asset still shows the dialog with the item title
                                // and description; the pending state is cleared first so a cancel
                                // has nothing left to cancel.
                                e.printStackTrace();
                                pendingTask = null;
                                this.pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask streamTask = new RemoteInfoTask(reportListener);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item, as after a restore without a pending fetch, the progress
                    // dialog is removed again and the unable toast shown.
                    if (handler != null)
                    {
                        // With no pending item the lookup cannot start, and
                        // UnableToGetTrackInfoToast is posted instead.
                        handler.post(new UnableToGetTrackInfoToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens;
     * an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.PlaylistMode shuffleMode;

        MenuItem menuItem;
        SubMenu subMenu;
        int menuItemId;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = loadShuffleMode();
                menuItemId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                // Set the radio button on the correct menu item:
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                // Set the radio button on the correct menu item:
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED re-runs the expansion, SAVED reloads the file accepting a copy up to a day
     * old (1000 × 60 × 60 × 24 = 86,400,000 ms), and any other status does nothing. The ad helper
     * is reloaded only on this expandable path.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reload();

            PlaylistStatus status = Audio359560_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    /**
     * Completes a sound request after the storage permission prompt: the request code is the sound
     * type from requestPermissionFor. An empty result array, as on a cancelled prompt, or a denial
     * sets nothing. The stored request is cleared in every case, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks the instance as retained through a configuration change; the superclass supplies the
     * object kept across it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate reads back, including a sound request still waiting on the write
     * settings screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A sound request waiting for the write settings screen goes on after a rebuild.
        outState.putInt(SAVED_PENDING_PERMISSION_TYPE, pendingPermissionType);
        outState.putInt(SAVED_PENDING_TRACK_INDEX, pendingTrackIndex);

        // pendingItem is saved only while a lookup is running; its presence after a rebuild is
        // what tells onCreate a lookup was under way.
        if (pendingItem != null)
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The info dialog's scroll offset is read from its scroll view only while the dialog is
        // showing, so onPrepareDialog can restore it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with the START action unless it is bound or a bind is outstanding,
     * binds the cache service, and registers the four broadcast receivers that onStop removes.
     * bindPlayerState then runs with whatever service reference is already held, which is null on
     * first start and the previous object after a restart, until onServiceConnected runs it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        currentPlayer = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.SAVED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        bindPlayerState();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, both services are unbound and all four receivers
     * unregistered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written out before the screen stops, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio359560_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when a bind is still in progress or the service disconnected.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next bindPlayerState looks them up
        // again, and a null titleView makes it reload the title.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * A toolbar colour other than opaque white paints the music controls' background; the content
     * colour always sets the tints, taking the theme path when it equals TOOLBAR_BACK.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
    {
        if (toolbarColor != 0xFFFFFFFF)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base activity calls this to set the screen's layout, audio_main.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restarts the cache sync when the cache index finishes loading; all other cache broadcasts in
     * the filter registered in onStart are received but ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache index that is loaded after the service connected is synced as well.
            if ("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
        }
    }


    /**
     * AudioServiceReceiver class - This BroadcastReceiver receives messages from AudioService about its playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are dropped unless the service plays this screen's playlist, so another
            // screen's playback does not move these controls. STATE_CHANGED carries the state as a
            // PlayerState name; a missing or unknown name makes valueOf throw.
            String action = intent.getAction();
            String eventState;

            // Only react to broadcasts while the current playlist is the service's playlist:
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED".equals(action))
            {
                eventState = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.STATE");
                intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(eventState);
                switch (playbackState)
                {
                    // Stopped resets the seek bar and time, shows play, stops blinking, and clears
                    // the status line unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebinds the controls, which restarts the once-a-second updater, and
                    // stops the blinking.
                    case Playing:
                        bindPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking current time; the updater ends by itself because
                    // isPlaying() is now false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Preparing shows the new track's title, shows pause early, and resets
                    // position and time for the track about to start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates come in the same units the seek bar's maximum was set in by
                // bindPlayerState.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentText = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentText);
                }
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty now-playing text becomes no_track; a real text that arrives while the
                // service is stopped is blanked, unless the status line already shows no_track.
                String title = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR".equals(action))
            {
                // Errors replace the status line with the message; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the playlist from the
     * manager's static slot with the stored modes, sync it to the service, redraw, resync the
     * cache and update the icons; LOADED also saves it back and rebinds the controls. NOT_LOADED
     * falls back to expanding from resources, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the previous local playlist; a service with no playlist also counts, so the
                // new playlist is handed to it below.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                Playlist saved = Audio359560_PlaylistManager.getLoadedPlaylist();

                if (saved != null)
                {
                    // The stored modes override whatever the loaded playlist carried, so the icons
                    // and the list agree with the preferences.
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The adopted playlist is written back through the manager right after
                    // loading.
                    savePlaylist();
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        // A service paused on this playlist starts the blinking time display, as
                        // after connecting.
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist could not be loaded, so expand:
                expandPlaylist();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as LOADED, computed against the previous local playlist before it is
                // replaced.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                Playlist saved = Audio359560_PlaylistManager.getLoadedPlaylist();
                if (saved != null)
                {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefresh();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359560.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus name; only an expanding error needs the
                // spinner hidden, as loading and saving errors never showed it.
                String statusCode = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered so the ringtone service's result broadcasts have a receiver; neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Brings the cache in line with the playlist once both the cache service and the playlist are
     * there; onStop cancels it.
     */
    private void startCacheSync()
    {
        if (playlist != null && cacheService != null)
        {
            // A new task is created on each call because an AsyncTask can run only once; the
            // activity is handed to it through a field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with what the
     * service is playing, off the main thread, and returns whether any entry changed. A kept entry
     * whose file is gone loses its keep flag; a DOWNLOADED entry gets the flag if its file exists
     * or is reset to NONE. With a service, stale PLAYING or STREAMING entries become STOPPED and
     * the current track is marked STREAMING, PLAYING or PAUSED. onPostExecute redraws the rows
     * when something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio359560 activity;

        @Override
        protected Object doInBackground(Object[] parms)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // When caching is disabled no file is checked, so hasFile stays false: kept
                // entries lose their flag and DOWNLOADED entries are reset to NONE.
                boolean cacheDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no track here is marked as playing.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem currentItem;
                    if (playingCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    // Any track that is playing or streaming is STOPPED unless it is current:
                    int adapterItemCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each track so onStop's cancel ends it early.
                    for (int trackIndex = 0; trackIndex < adapterItemCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track == null)
                            continue;
                        String fromUri = track.uri;
                        boolean isCurrentItem = track.matches(currentItem);

                        if (activity.cacheService.hasItem(fromUri))
                        {
                            CacheItem itemCacheInfo = activity.cacheService.getCacheItem(fromUri);
                            if (itemCacheInfo.keep)
                            {
                                boolean hasFile = false;
                                if (cacheDownloaded && activity.cacheService != null && itemCacheInfo.fileName != null && itemCacheInfo.fileName.length() > 0)
                                    hasFile = new File(activity.cacheService.getFilePath(itemCacheInfo.fileName)).exists();
                                if (!hasFile)
                                {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (itemCacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (cacheDownloaded && activity.cacheService != null && itemCacheInfo.fileName != null && itemCacheInfo.fileName.length() > 0)
                                        hasFile = new File(activity.cacheService.getFilePath(itemCacheInfo.fileName)).exists();
                                    if (hasFile)
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                            // playStatus is the state read before this pass changed anything, so
                            // an entry reset to NONE above can still be requeued or stopped below.
                            CacheItem.CacheState playStatus = itemCacheInfo.state;
                            // With auto download on, queued cacheable non-live tracks are queued
                            // again.
                            if (autoDownload && playStatus == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isCacheable())
                                {
                                    if (!track.type.isLiveStream())
                                        activity.cacheService.queueDownload(track.uri);
                                }
                            }
                            else if (playStatus == CacheItem.CacheState.PLAYING || playStatus == CacheItem.CacheState.STREAMING)
                            {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // current track of this playlist in the service is set to STOPPED.
                                // Example: track 2 left PLAYING while track 1 now plays becomes
                                // STOPPED.
                                if (!playingCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Any current item should be marked playing, streaming or paused:
                        if (playingCurrentPlaylist && isCurrentItem)
                        {
                            // Only a playing or paused current track is marked; a stopped current
                            // track keeps its state.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming()) // if streaming
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audioService, just check for deletion status:
                    int adapterItemCount = activity.playlist.size();
                    // Without a service, only the keep flags and DOWNLOADED entries are checked
                    // against the files.
                    changed = false;
                    for (int trackIndex = 0; trackIndex < adapterItemCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track == null)
                            continue;
                        String fromUri = track.uri;
                        if (activity.cacheService.hasItem(fromUri))
                        {
                            CacheItem itemCacheInfo = activity.cacheService.getCacheItem(fromUri);
                            if (itemCacheInfo.keep)
                            {
                                boolean hasFile = false;
                                if (cacheDownloaded && activity.cacheService != null && itemCacheInfo.fileName != null && itemCacheInfo.fileName.length() > 0)
                                    hasFile = new File(activity.cacheService.getFilePath(itemCacheInfo.fileName)).exists();
                                if (!hasFile)
                                {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (itemCacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (cacheDownloaded && activity.cacheService != null && itemCacheInfo.fileName != null && itemCacheInfo.fileName.length() > 0)
                                    {
                                        File saveFile = new File(activity.cacheService.getFilePath(itemCacheInfo.fileName));
                                        hasFile = saveFile.exists();
                                    }
                                    if (hasFile)
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The Boolean result counts as false when null, and a cancelled task or an unchanged cache
         * leaves the rows as they are.
         */
        @Override
        protected void onPostExecute(Object param)
        {
            boolean changed = param != null && (Boolean) param;
            if (isCancelled() || !changed)
                return;

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static, so it refers to the activity only through its outer field; it turns the live stream
     * lookup's callbacks into a showTrackInfo call or a stored failure value.
     */
    static final class TrackLookupListener implements LoadTask.LookupListener {
        final Audio359560 outer;
        private final AudioItem item;

        TrackLookupListener(Audio359560 audio359560, AudioItem item) {
            outer = audio359560;
            this.item = item;
        }

        /**
         * Both branches end in showTrackInfo; a null result shows only the item title and
         * description.
         */
        @Override
        public final void onTrackFound(TrackMetadata result) {
            if (result == null) {
                outer.showTrackInfo(item, null);
            } else {
                outer.showTrackInfo(item, result);
            }
        }

        /**
         * Only statuses -1 and -3 are stored, so later info requests for that stream skip the
         * lookup; this callback does not close the progress dialog.
         */
        @Override
        public final void onLookupError(String html, int statusCode) {
            // Keep the URL of a failed lookup
            if (statusCode == -1 || statusCode == -3) {
                outer.lastBadHtml = html;
            }
        }
    }
}
