/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when those arrays make it expandable, loaded and
 * expanded by Audio359470_PlaylistManager, whose results come back as local broadcasts. onStart
 * binds both services and registers four local receivers, and onStop undoes all of it. Player
 * state reaches the screen through broadcasts plus a one-second polling runnable. Shuffle and
 * repeat modes persist in shared preferences. Each track's context menu offers sharing, an info
 * dialog, setting it as a system sound after permission steps, and cache actions.
 */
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into, so every user action on the screen lands in this
 * class.
 */
public class Audio359470 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and put back on the title
     * view in onCreate, and the Stopped and now-playing handlers compare it with the no_track
     * string before blanking the title.
     */
    private String statusText;
    /**
     * -1 means the name resource has not been looked up yet; onCreate fills it once from AppInfo,
     * and the share actions use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Sound request (one of the REQUEST_SET_* codes) waiting on a permission step, or -1 for none.
     * It is set together with pendingTrackIndex and both are reset to -1 after any permission
     * result, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track that the pending sound request applies to, or -1 for none.
     */
    private int pendingTrackIndex = -1;
    private static boolean enabled = true;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359470_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Created on first use and reused by showToast, so a quick run of mode changes swaps the text
     * in one toast.
     */
    private Toast toast = null;

    /**
     * ARGB white with alpha 0xDF; applyToolbarColors replaces it with the theme's toolbar text
     * color when the theme gives one. Buttons, times and the title are drawn in it.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Despite its name, applyToolbarColors fills this from ThemeUtils.getInactiveColor, and the
     * shuffle and repeat indicators use it for their off states.
     */
    private int activeTintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, because the connection callback arrives later; onStart
     * checks it so a bind still in flight is not requested twice, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries. Each is checked both when the menu is built and again
     * when its entry is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, onPrepareDialog
     * copies them into the dialog's views, and a null or empty value hides that row. They are
     * saved across recreation so a dialog shown again after a rotation keeps its content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is put into the saved state only when non-null, so its
     * presence after a restore tells onCreate that a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup. The progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * drops it once a result arrives.
     */
    AsyncTask<?, ?, ?> pendingTrackTask;

    /**
     * URI of the last live stream whose lookup returned null metadata. A later info request for
     * that same URI skips the network lookup and shows empty metadata. It is volatile so a write
     * from whichever thread runs the lookup callback is seen by the UI thread.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
     * goes through Audio359470_PlaylistManager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it is cleared once an
     * auto-play attempt has been made with the service present.
     */
    private boolean autoPlayOnStart;
    /**
     * True while the track info dialog is up. Its OK button and cancel clear it, and it is saved
     * so the scroll offset is captured on recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set while the activity hands over a retained instance during a configuration change, and
     * cleared again on every pause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only when the options menu kept the refresh item, which happens only when
     * needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu honours it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, read from the view on save and applied again after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Current blink phase of the elapsed-time text, flipped by blinkTask on each run.
     */
    private boolean textBlinkOn = false;

    /**
     * Null while the playlist manager is still loading. It is later replaced by the loaded or
     * expanded playlist, or by the service's own instance when that describes the same list, so
     * the screen and the service share one selection.
     */
    private Playlist playlist;

    //=== Service connections ===

    private CacheStatusListener cacheStatusListener;
    /**
     * Holds what bindService returned, so onStop unbinds only a binding that was actually made.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    //=== Controls ===

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the main thread together with the activity, so runnables posted to it, such as
     * dialog changes after a lookup, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Latest cache sync task; onStop cancels it so it does not report back to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * refreshList or the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // playTrackAt can also request a bind, so both flags are checked before binding again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Bind to the audio service, creating it if needed.
            Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.audio.action.START", null, this, AudioService.class);
            // The player type extra sent here and with play intents is 0, not the playerType value
            // read just above.
            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The connection callback for the cache service sets its reference and starts a cache
            // sync.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app through the same manager reach them. Each receiver is created once per start and
        // unregistered and nulled in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's actions carry this activity's name in their prefix, so loads and
        // expansions for other playlists are not received here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ERROR");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.SAVED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point, so this mostly disables the seek
        // bar; onServiceConnected calls it again once the service is there.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so a second save request is not
        // queued on top of the first.
        if (playlistExpandable && !Audio359470_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding without a bind would throw, so the flags guard the call. Both flags are reset
        // so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Nulling the title view makes the next refreshPlayerUi write the service's track title
        // again, since it sets the title only when this reference is null. Nulling the seek bar
        // makes the receivers look it up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart, which runs after onCreate, registers every receiver
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359470_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The controls layout is inflated into the stub; NO_ID keeps the id that the inflated
            // layout gives its root instead of overriding it.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control may be absent from the layout in use, so each lookup is null-checked before
        // the listener is attached; all of them route to onClick.
        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets the RecyclerView skip
        // relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //=== Restore
        boolean resuming = false;
        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameResId(this);
        }

        // Restores the fields written in onSaveInstanceState; the keys must match those used there
        // exactly.
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending track means an info lookup was running when the activity was destroyed, so
            // resuming selects a zero max age below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on the title view at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the home screen gives true; a recreation after rotation, with
        // saved state, gives false; a launch carrying fromNotification=true gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading for an earlier instance, no new request is made and
        // the playlist stays null until its PLAYLIST_LOADED broadcast arrives.
        if (!Audio359470_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio359470_track_types,
                    R.array.Audio359470_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the normal maximum age of the
                // saved playlist; 0 is passed when an info lookup was resuming or the info dialog
                // was showing.
                long maxAgeMillis = !resuming && !showingTrackInfo ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built here from the four resource arrays, and
                // refreshList shows them at once. The folder is prefixed to asset track paths
                // during info lookups and sent with set-as-sound requests.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio359470/playlist_827291_495624_359470";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio359470_track_files,
                        R.array.Audio359470_track_titles,
                        R.array.Audio359470_track_descriptions,
                        R.array.Audio359470_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences rather than defaults, so a rebuild keeps the user's
                // shuffle and repeat choices.
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                // The class name serves as the playlist id. isSamePlaylist comparisons with the service
                // playlist depend on it staying the same between builds.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh create computes expandability here; after recreation the saved flag is
            // kept. A running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio359470_track_types,
                        R.array.Audio359470_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio359470_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the hardware buttons to control the music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);

        // The current rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // Only a real swatch repaints the controls bar; the tint is recomputed either way, and a
        // title text color of -1 falls back to the theme color.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checked = shuffleSubmenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubmenu = repeatMode.getSubMenu();

            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Starts at off, so a mode outside the three cases still checks an entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checked = repeatModeSubmenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A sound request waiting for the write-settings screen goes on after recreation.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read from the live dialog view, so it is taken here and
        // stored in the field too.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reload();

            PlaylistStatus status = Audio359470_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrack = null;

        // Clear any reference to the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position and player state are saved before the expansion replaces the
                // playlist, so refreshList can scroll back to them.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle entries change the mode without a toast and still pass the item to the
            // base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // The share text is built from the service's track when it has one: listening_to
                // with the title (unless it is the no_track placeholder), then a space and the URI
                // when the item is streamable. Without a service track, the playlist's current
                // item is used. Text that is still empty falls back to listening_to with the app
                // name.
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamable()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildTrackLabel(playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                break;
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Only a dialog whose view exists and that is meant to be showing is filled; each
                // section below is shown only when its text is non-empty and hidden entirely
                // otherwise.
                if (trackInfoView != null && showingTrackInfo) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The track is read from pendingTrack, which MENU_INFO or the restored state set;
                // the lookup branches on the track's kind.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        final String uri = track.uri;
                        // A live stream gets a network lookup unless its URI is the one whose last
                        // lookup found nothing. A null result records the URI, so asking again for
                        // the same stream shows empty metadata straight away.
                        if (hasNewBadHtml(uri)) {
                            pendingTrack = track;
                            LoadTask.LookupListener listener = new LoadTask.LookupListener() {
                                @Override
                                public void onTrackFound(TrackMetadata metadata) {
                                    if (metadata == null) {
                                        lastBadHtml = uri;
                                    }
                                    showTrackInfo(track, metadata);
                                }

                                @Override
                                public void onLookupError(String url, int code) {
                                }
                            };

                            LoadTask loadTask = new LoadTask(listener);
                            pendingTrackTask = loadTask;
                            loadTask.execute(new String[] {uri});
                        } else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = track;
                        Audio359470TrackInfoListener listener = new Audio359470TrackInfoListener(this, track);

                        // Tracks stored as app assets are read through an asset file descriptor;
                        // other tracks get a remote lookup on their URI.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTrackTask = assetTask;
                            try {
                                String uri = track.uri;
                                // Asset tracks are stored under the playlist folder when it is
                                // set. An empty or null folder, or no playlist while it loads
                                // again after a rebuild, means the asset path is the URI itself.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException for a missing asset path, and the
                                // catch below then shows empty info instead.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The pending state is cleared at once; closing the progress
                                // dialog and showing the empty info are posted so they run after
                                // this preparation returns.
                                pendingTrackTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(track, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask cacheTask = new RemoteInfoTask(listener);
                            pendingTrackTask = cacheTask;
                            cacheTask.execute(new String[] {track.uri});
                        }
                    }
                } else {
                    // With nothing pending (for example, a dialog restored with no track), the
                    // progress dialog is closed right away with the "unable" toast.
                    if (handler != null) {
                        handler.post(new Audio359470TrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the dialog, so the
                // next request builds a fresh one; it acts only while a task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist before the play intent, so the track
                        // index in the intent refers to this list; without a playlist it plays
                        // index 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AddReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, judged by the
                // saved mode rather than the playlist's field.
                case R.id.indicator_shuffle:
                    Playlist.PlaylistMode mode = getSavedShuffleMode();
                    if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
                    // to OFF, with a toast for each step.
                    switch (repeatMode) {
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

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as its switch.
            if (contextRingtoneEnabled && hasCellularPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player entries appear where their handlers in onContextItemSelected
            // act: by what the cache holds for the track, and by whether it is this playlist's
            // current track in the player.
            if (item != null) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // Example: a cache entry in QUEUED state counts as downloading, so only the cancel
                // entry is offered, not the download ones.
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.keep && !downloading) {
                    menu.add(MENU_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_ADD_TO_CACHE, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(MENU_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // A row that is the service's current track and is playing offers pause; every
                // other row offers play.
                if (current && audioService.isPlaying()) {
                    menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                } else {
                    // A track whose download failed gets the other play group (both play it now).
                    menu.add(cacheItem.state == CacheItem.CacheState.ERROR ? MENU_PLAY_NEXT : MENU_PLAY_NOW, position, 0, R.string.audio_context_menu_play);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset position is offered for the current track when the service holds one, or
                // for any row whose cached playback progress is above 0.
                if (audioService != null && ((current && audioService.hasTrack()) || cacheItem.progress > 0)) {
                    menu.add(MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
                }
                if (cacheItem.keep) {
                    menu.add(MENU_DELETE_CACHE_FILE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_SHARE:
                if (contextShareEnabled) {
                    String trackName = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackName = buildTrackLabel(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Setting a system sound first needs the write-settings permission, which on Android
            // 6.0 and later goes through the system settings screen; handleSavePermission then
            // takes care of storage permission.
            case MENU_RINGTONE:
                if (contextRingtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSavePermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        handleSavePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case MENU_ALARM_SOUND:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        handleSavePermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case MENU_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching and reusing
                        // one made for an earlier download, since PendingIntents with equal
                        // intents and equal codes are shared.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, playlist id, manager action
                        // prefix and title, so the service can start the right track once the
                        // download finishes, even with this screen gone.
                        Intent playIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_MANAGER_PREFIX", Audio359470_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload the saved playlist file
                        // before playing.
                        Intent loadIntent = Audio359470_PlaylistManager.createLoadIntent(this,
                                "Audio359470_playlist.json");
                        playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the request goes straight to it;
                                // otherwise the same download, with autoplay set, is sent as a
                                // start command.
                                audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;

            case MENU_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queues a download without auto-play, through the bound service or a
                            // DOWNLOAD start command.
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_REMOVE_FROM_CACHE:
                // Cancelling needs the bound cache service; there is no start-command path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem queuedItem = playlist.getItem(position);
                    if (queuedItem != null) {
                        audioCacheService.cancelDownload(queuedItem.uri);
                    }
                }
                break;

            case MENU_DELETE_CACHE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Both play groups start the track now; the group only differs for rows whose download
            // failed.
            case MENU_PLAY_NOW:
            case MENU_PLAY_NEXT:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_PAUSE:
                // Pause and stop act only when this row is the service's current track in this
                // same playlist, so a stale menu cannot stop another playlist. Auto-start is
                // turned off first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // cleared; for other rows only the cached progress is cleared. The list
                    // redraws so progress indicators update.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting pendingTrack before showDialog matters: onPrepareDialog reads it
                        // to start the lookup.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, so a later grant
        // cannot act on an old selection.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Brings the cache in line with the playlist once both the cache service and the playlist are
     * there; onStop cancels it.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // Each call starts a new task and keeps only the latest one in cacheSyncTask.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Brings cache entries for this playlist's tracks in line with the files on disk and with what
     * the player is doing. It runs off the UI thread, reads the activity's fields through owner,
     * checks cancellation once per track, and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio359470 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When the cache is disabled a cached file counts as missing, so kept items lose
                // their keep flag and downloaded items go back to NONE.
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                // With no audio service, only file state is reconciled; player-related states are
                // handled in the other branch.
                if (owner.audioService == null) {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem itemStatus = owner.audioCacheService.getCacheItem(uri);
                                // A kept item with its file present needs nothing; a kept item
                                // with no file loses its keep flag.
                                if (itemStatus.keep) {
                                    boolean cacheFileFound = allowCache && owner.audioCacheService != null
                                            && itemStatus.fileName != null && itemStatus.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                    if (cacheFileFound) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Non-kept items are touched only when marked DOWNLOADED: an
                                    // existing file makes them kept, a missing one resets them to
                                    // NONE.
                                    if (itemStatus.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cacheFileFound = allowCache && owner.audioCacheService != null
                                            && itemStatus.fileName != null && itemStatus.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                    if (cacheFileFound) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist no track here is current, and
                    // isCurrent alone keeps the current-track branch below from running.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.matches(currentItem);
                            boolean changed = false;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem itemStatus = owner.audioCacheService.getCacheItem(uri);
                                if (itemStatus.keep) {
                                    boolean cacheFileFound = allowCache && owner.audioCacheService != null
                                            && itemStatus.fileName != null && itemStatus.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                    if (!cacheFileFound) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileFound = allowCache && owner.audioCacheService != null
                                            && itemStatus.fileName != null && itemStatus.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(itemStatus.fileName)).exists();
                                    if (cacheFileFound) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the entry read before this iteration's
                                // updates, so an item reset to NONE above is still judged by its
                                // old state here.
                                CacheItem.CacheState state = itemStatus.state;
                                // With auto-download on, queued items are queued again with the
                                // service, but only cacheable non-live ones.
                                if (allowQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Example: an entry left PLAYING while the service plays
                                    // another playlist, or another track of this one, is set to
                                    // STOPPED.
                                    if (!isCurrent || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                refreshNeeded |= changed;
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED when paused; other player states leave it alone.
                            if (isCurrent && isCurrentItem) {
                                boolean changedLocal = false;
                                if (owner.audioService.isPlaying()) {
                                    changedLocal = true;
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedLocal = true;
                                }
                                refreshNeeded |= changedLocal;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Of the nine cache actions registered in onStart, only LOADED acts here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache index that is loaded after the service connected is synced as well.
            if ("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is bound and holds this playlist, so
            // playback from another playlist does not drive this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED".equals(action)) {
                // Received broadcast about player state changing.

                String state = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.STATE");
                intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name; valueOf throws for null or any other
                // string.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        // Playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused.
                        updatePlayPauseButtons(false);
                        // While paused the elapsed time blinks.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // Stopped.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's play-state indicator follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. Text arriving while the player is
                // stopped and the title already shows something other than no_track blanks the
                // title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast with no message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the same list as the old local one, so the service is switched to the
                // new one only in those cases.
                boolean swapped = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio359470_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is saved again straight after loading, with the saved
                    // modes applied.
                    savePlaylist();
                    if (swapped) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is built again by expansion.
                expandPlaylist();
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean swapped = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio359470_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (swapped) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion request asked the manager to save afterwards, so unlike the load
                // branch no save is requested here; the spinner is hidden whether or not a
                // playlist came back.
                hideRefreshProgress();
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name. Only an expansion error
                    // needs a response, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }

            }
        }
    }

    private static String formatTime(int ms) {
        // ms is a time in milliseconds, such as a seek-bar position.
        return TimeFormatter.format(ms);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in the playlist field, so isSameInstance below
        // checks whether the service already holds this exact object. If the service has no
        // playlist, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service still holds a different playlist object that describes the same
                // list, the service's selected index is carried over to the new playlist.
                // Playlists that are not isSamePlaylist leave the method early, so the service keeps its
                // own playlist untouched.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list has index 2 selected but its current item is now
                    // a different track; that track is found in the new list by item, then by URI,
                    // and -1 leaves the new list's selection unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list shows the same play state as the
                // service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Call this whenever the audio service is changed.
    private void refreshPlayerUi() {
        // The seek bar is enabled only while the service holds this playlist, and -1 from
        // getPosition or getDuration is shown as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the view reference was cleared, by onStop or
                    // playTrackAt, so it is not overwritten on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionLabel;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionLabel = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionLabel = "0:00";
                    }
                    setCurrentTime(positionLabel);
                    position = audioService.getDuration();
                    if (position != -1) {
                        positionLabel = formatTime(position);
                    } else {
                        positionLabel = "0:00";
                    }
                    setTotalTime(positionLabel);
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater only while playing; it reschedules itself
                        // until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the elapsed-time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            // User is sliding the seek bar.
                            // Ask audio service to change the playback
                            // position.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Also update the elapsed time text view.
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Runnable that gets called every 1 second while playing audio to update
    // progress.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update the progress bar.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Update the text view.
                        setCurrentTime(formatTime(position));
                    } else {
                        // -1 means the position is unknown; the seek bar clamps it to 0 and the
                        // text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call this Runnable again in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the elapsed-time visibility. The receivers start it on pause and stop it on
     * play, stop and prepare, setting the text visible again whenever it stops.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        // Sets the mode on the local playlist and on the service's playlist, updates the
        // indicator, saves the mode with a synchronous commit, and shows the message if one is
        // given. The menu passes null, so it shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Both the local playlist and the service playlist are shuffled. The service copy
                // is not shuffled a second time when it is the local playlist itself.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getSavedShuffleMode reads it back with valueOf.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter rather than through its playlist's field.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        // The stored name defaults to SEQUENTIAL, and valueOf throws for a stored name that is not
        // a PlaylistMode. The fallbacks below to the playlist, the service and SEQUENTIAL apply
        // only when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same scheme as the shuffle mode, with OFF as the default stored name.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Example: playing is true but the service holds
        // another playlist, so play stays visible here.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The playlist object itself goes to the manager through its static setter; the intent
        // carries only the target file name.
        Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.action.SAVE", null, this,
                Audio359470_PlaylistManager.class);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359470_playlist.json");
        Audio359470_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is read through the adapter, so a position the adapter cannot supply plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the view reference makes the following refresh write the new track's
                // title.
                trackTitleView = null;

                // After a disconnect the service reference can remain while serviceBound is false;
                // binding with the play intent then reconnects, and refreshPlayerUi runs from the
                // connection callback.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when the service is not bound or no playlist has loaded.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // Cleared at once so the progress dialog's cancel has no task left to act on; the dialog
        // work is posted because the lookup callback need not arrive on the UI thread.
        pendingTrackTask = null;
        pendingTrack = null;

        // Track info loaded/failed. Show the dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    StringBuilder shoutcast = new StringBuilder();
                    // TrackMetadata.empty() is compared by reference, so only that same object, or
                    // null, counts as no metadata.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = track.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: stream title "Radio" and song "Tune" give "Radio", two line
                            // breaks, then "Tune".
                            trackInfoTitle = track.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // The stream details become five lines: online or offline status, current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast.append(getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        shoutcast.append(eol).append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        shoutcast.append(eol).append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        shoutcast.append(eol).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcast.append(eol).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    trackInfoShoutcast = shoutcast.toString();
                    // Artist, album and year are always blank here, so their rows stay hidden;
                    // only the description comes from the track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(track.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        // Shuffle off draws the icon in the inactive variant color, shuffle on in the full tint;
        // the icon image is not changed for SHUFFLE.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTintColor;
                    break;

                case SHUFFLE:
                    color = tintColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void handleSavePermission(int requestCode, int track) {
        // Stores the request first: the rationale dialog and onRequestPermissionsResult read it
        // back later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user agrees, reusing the
            // stored code; refusing or cancelling drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio359470.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    }

                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // With storage already granted, the sound is set at once for the stored track and the
            // request is cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private String buildTrackLabel(AudioItem item) {
        // Example: title "Rain" with album "Calm" and artist "Trio" gives "Rain (Calm, Trio)". A
        // streamable item adds a space and its URI. With no title, the URI alone is used. The
        // result is always wrapped in the listening_to string.
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackName = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isStreamable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    private void loadPlaylist(long maxAgeMS) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when nothing
        // fitting is saved, which leads to an expansion.
        Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.action.LOAD",
                null, this, Audio359470_PlaylistManager.class);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359470_playlist.json");
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359470.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio359470_PlaylistManager.class);
        // The manager is first given a playlist built with this activity's folder, modes and id
        // but no resource arrays attached; the resource ids travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio359470/playlist_827291_495624_359470";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Audio359470_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio359470_track_files);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio359470_track_titles);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio359470_track_descriptions);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio359470_track_types);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359470_playlist.json");
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshProgress();
    }

    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the position saved on pause and tries auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    Audio359470.this, playlist,
                    R.layout.audio_list_row_audio359470));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Read from the activity's own preferences, which are separate from the shared
            // preferences that hold the modes.
            int listStartItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listStartItem);
            }
        }

        // Without a service the auto-play triggers are kept for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or if it is paused on another
                // playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Leaves early when neither trigger is set.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private void savePlaybackState() {
        // Example: if row 7 is the first fully visible row, 7 is saved; -1, when no row is fully
        // visible, is saved as 0.
        if (layoutManager != null) {
            int listIndex = 0;

            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is saved by enum name and the current index as a
                        // number, -1 meaning none.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Establishes a connection to the audio service and obtains a reference to it.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object, which is read directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused player makes the elapsed time blink as soon as the screen connects.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds the same list, this activity adopts the service's
                // instance so both share one selection and state; if the service has none or an
                // empty one, it gets ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play runs once here and clears both triggers, so refreshList does not start
                // it again. As there, it plays only when the service is stopped, or paused on
                // another playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag changes; the service reference remains until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is made active, then the per-activity cache file is merged
            // into it and deleted, before the sync compares entries with the playlist.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio359470_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The service reference remains, so code that checks audioCacheService can still reach
            // it.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    private boolean hasNewBadHtml(String uri) {
        // True for any non-null URI other than the last one whose lookup found nothing; null gives
        // false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private SharedPreferences getPrefs() {
        // Named shared preferences that hold the shuffle and repeat modes.
        return getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when the view is missing, so it can be restored later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        // The view is looked up on first use and whenever onStop's reset or a missing layout left
        // it null.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int track) {
        // Stores the request, then offers the system screen for this package's write-settings
        // permission; onActivityResult continues from there.
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalrinor.bossanova.musikrelaksasi"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                // Refusing or dismissing drops the stored request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Off uses the plain icon in the inactive variant color; one-track uses the repeat-one
        // icon, and all-tracks the plain icon, both in the full tint.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeTintColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check, so the permission counts as granted.
        boolean hasWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        }
        return hasWriteSettings;
    }

    private String getSoundTypeName(int trackType) {
        // Only the three RingtoneManager types have names; any other value throws.
        int stringRes;
        switch (trackType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + trackType);
        }
        return getString(stringRes);
    }

    private void setTrackAsSound(int track, final int trackType) {
        // External storage must be mounted before a track can be set as a sound.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(trackType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(trackType)), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Ringtones need a phone radio; notification and alarm sounds do not.
                    if (!hasCellularPhone() && trackType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type, and reports back through the RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_TYPE", trackType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularPhone() {
        // A missing telephony service counts as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String msg) {
        // Empty or null messages are skipped.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int defaultTextColor) {
        // -1 takes the color from the toolbar theme attribute; when that attribute is absent, the
        // earlier tint is kept, starting from 0xDFFFFFFF. The shuffle and repeat indicators get
        // the inactive variant of the tint.
        if (defaultTextColor == -1) {
            int textColorRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (textColorRef != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColorRef));
                tintColor = defaultTextColor;
            }
        } else {
            tintColor = defaultTextColor;
        }
        activeTintColor = tintColor;
        int textColorRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (textColorRef != 0) {
            activeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textColorRef), tintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }
    }

    private void showRefreshProgress() {
        // If the menu item does not exist yet, the flag stays set and onCreateOptionsMenu shows
        // the spinner once the item is made.
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
    }

    private void hideRefreshProgress() {
        // Putting back a null action view brings back the refresh icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Keys in the shared preferences from getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context-menu group ids; the item id carries the row position, so these values alone pick the
     * action.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_ADD_TO_CACHE = 12;
    private static final int MENU_REMOVE_FROM_CACHE = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_NEXT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_CACHE_FILE = 19;

    /**
     * Used both as requestPermissions codes and, for write settings, as the startActivityForResult
     * code; onRequestPermissionsResult maps the first three back to the sound types.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_BASE = 0;
    private static final int DIALOG_TRACK_INFO = DIALOG_BASE + 2;
    private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_BASE + 3;
}
