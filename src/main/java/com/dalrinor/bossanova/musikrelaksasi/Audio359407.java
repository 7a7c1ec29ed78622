package com.dalrinor.bossanova.musikrelaksasi;

import android.annotation.TargetApi;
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
 * Main activity for audio lists.
 */
public class Audio359407 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();

    /**
     * Set in playbackConnection.onServiceConnected and cleared only in onDestroy; every use checks
     * it for null because clicks, menus and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * uses it to choose between refreshing the seek bar and binding again.
     */
    private boolean serviceBound = false;

    /**
     * Set when the cache connection is made; the context-menu and cache paths fall back to sending
     * intents to AudioCacheService while it is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService from onStart, so it becomes true as soon as binding
     * starts, before the connection arrives; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private CacheStatusListener pendingCacheHandle;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Visibility that the next blink tick applies to the current-time text; because it starts
     * false, the first tick after start() hides the time and the next shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * The Blinker repeatedly runs this runnable; it is started when the player reports Paused and
     * stopped (with the time view forced visible) on Preparing, Stopped and Playing.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView is found lazily by setCurrentTime, so until the first time update
            // nothing blinks and blinkVisible is not toggled either.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Last text passed to setTrackTitle; it is kept even when the title view cannot be found,
     * saved under "StatusText" and compared against the no_track string by the Stopped handling.
     */
    private String statusText;
    /**
     * A value of -1 means the app name's string resource is not yet known; onCreate then takes
     * it from the app's label.
     */
    int appNameRes = -1;

    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, the same
     * values as the context-menu groups and the permission request codes; -1 means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position for the pending sound request; it is always reset to -1 together with
     * pendingRequestType.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track info dialog (id 2) is meant to be shown; its OK and cancel handlers set
     * it back to false, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The info fields are written by showTrackInfo or ShowTrackInfoRunnable and read by
     * onPrepareDialog for dialog 2; they are saved and restored so the dialog survives a rebuild.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the track info text; read from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can
     * reach the dialog's views.
     */
    private View trackInfoView;
    /**
     * A live-stream uri equal to this value skips the metadata fetch in onPrepareDialog(3) and
     * shows the dialog with empty metadata instead; volatile because it can be read outside the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
     * into the saved state, and a non-null value marks a fetch in progress on restore.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    AsyncTask<?, ?, ?> metadataTask;

    /**
     * Vibrant swatch color last applied as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated mode changes replace the visible text instead of
     * queueing further toasts.
     */
    private Toast toast = null;

    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded; the
     * playlist then comes from the manager service and is saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; consumed once, whether or
     * not playback actually starts.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean refreshAction;
    /**
     * The refresh item, or null when the menu is not yet created or the item was removed;
     * startRefreshProgress and stopRefreshProgress only change the spinner through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Must exist in audio_main; onCreate uses it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown and handed to the service; it can be replaced by the service's own instance
     * in onServiceConnected or by the manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Tint for enabled controls and for shuffle and repeat when their mode is on;
     * applyToolbarTheme overwrites both colors.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when their mode is off; derived from activeColor when the
     * toolbar theme attribute resolves.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not bind a
     * second time while a connection is still on its way and onStop unbinds even if no connection
     * arrived.
     */
    private boolean bindRequested = false;

    /**
     * These capability flags start true and the code in this class never changes them; they gate
     * the context-menu entries and their handlers.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity on its thread; dialog changes from fetch callbacks are posted
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed by whichever of
     * onServiceConnected or refreshPlaylistView first finds both playlist and service.
     */
    private int autoPlayTrack = -1;
    /**
     * The latest cache reconciliation task; onStop cancels it.
     */
    private RefreshCacheTask refreshTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers and onStop unregisters the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio359407_activity_title);

        // The controls bar is inflated from a stub; NO_ID lets the inflated view keep whatever id
        // its own layout assigns instead of one set on the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View stubInflated = stub.inflate();

            // When inflation returns no view the stub is hidden so it takes no space.
            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // later; each found control routes its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // A fixed-size list lets the RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getNameResId(this);

        // True when the track info dialog was showing or its fetch was pending before the rebuild;
        // it makes onCreate request the playlist with a maximum age of 0 instead of 86400000 ms.
        boolean gettingTrackInfo;

        // Restore from saved instance, if any
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling; missing int keys fall back to -1 (no pending request) or 0
            // (scroll).
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Any restored pending item counts as a fetch in progress, even when showingTrackInfo
            // was false.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                gettingTrackInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the title back on screen after a rebuild, before the service reconnects and
            // sends new text.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        // Auto-play is armed only for a fresh start that is not a reopen from the notification, so
        // rotating the screen or returning from the notification does not restart playback.
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState == null && !fromNotification)
            autoPlayPending = true;

        // When the manager is not already loading or expanding, the playlist source is decided
        // here; otherwise the activity waits for the manager's broadcasts.
        if (!Audio359407_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio359407_track_types,
                R.array.Audio359407_track_files
            );

            if (playlistExpandable)
            {
                // Load playlist
                refreshAction = true;
                // Example: a fresh launch asks the manager for a stored playlist no older than
                // 86400000 ms (24 hours); a rebuild while the info dialog was open or loading
                // passes 0.
                scheduleLoadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Create and install in-memory playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio359407/playlist_827291_495624_359407";

                Playlist.PlaylistExpander trackExpander = expander.withResources(
                    this,
                    R.array.Audio359407_track_files,
                    R.array.Audio359407_track_titles,
                    R.array.Audio359407_track_descriptions,
                    R.array.Audio359407_track_types
                );

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                // In a new instance audioService is still null here because binding starts only in
                // onStart, so any auto-play in refreshPlaylistView is left for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a rebuild these flags were already restored from the bundle; only a fresh create
            // while the manager is busy computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio359407_track_types,
                    R.array.Audio359407_track_files
                );

                refreshAction = playlistExpandable;
            }

            // The menu does not exist yet in onCreate, so startRefreshProgress only sets
            // progressWhenReady and the spinner appears once onCreateOptionsMenu runs.
            if (Audio359407_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time; a null display leaves lastRotation at -1.
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // Tints the controls from the toolbar theme until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int overlapColor)
    {
        // -1 means no vibrant color was found, in which case the controls bar keeps its
        // background; the overlap color is passed on either way, and -1 there makes
        // applyToolbarTheme read the theme instead.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            LinearLayout prevNextLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (prevNextLayout != null)
                prevNextLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(overlapColor);
    }

    private void applyToolbarTheme(int overlapColor)
    {
        // With -1 the active color comes from the toolbar theme's text color; when the theme
        // attribute does not resolve, activeColor keeps its previous value.
        if (overlapColor == -1)
        {
            int toolbarResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarResource != 0)
            {
                overlapColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResource));
                activeColor = overlapColor;
            }
        }
        else
            activeColor = overlapColor;

        // inactiveColor falls back to activeColor unless the toolbar theme lets ThemeUtils derive
        // a separate inactive shade from it.
        inactiveColor = activeColor;

        int toolbarResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarResource != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, toolbarResource),
                activeColor
            );
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setTextColor(activeColor);

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        // Shuffle and repeat are reset to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon recolor them by mode, for example when the service connects or a
        // playlist arrives.
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);

        if (timeTotalText != null)
            timeTotalText.setTextColor(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Tells the base activity not to apply its custom window color for this screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the activities this screen can return to, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asked by the base activity whether a parent screen can be reached, through the shared
        // static helper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio359407_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // Chooses the layout that must contain the recycler, controls stub, seek bar and ad
        // container used by onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private void setTrackTitle(String title)
    {
        // statusText changes even when no title view is found, so the saved state still carries
        // the latest text.
        statusText = title;

        // onStop and playTrackAt set titleView to null; the next call looks the view up again, and
        // updateSeekBar treats a null titleView as a signal to fetch the title from the service.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private static String getEventName()
    {
        // Lower-cases the fixed word and adds the suffix, always giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View v)
    {
        Intent audioIntent;

        if (v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service before sending the play action, so the
            // service plays this list; the index is the playlist's current index, or 0 when there
            // is no playlist, and nothing happens while the service is not bound.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // An explicit intent to the service's own class carrying the service's action
                    // string, so the service receives it through startService even though it is
                    // also bound.
                    audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    audioIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    audioIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    audioIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist also guarantees audioService is non-null, so the service steps
                // its own queue; otherwise only the local selection moves and the list is redrawn
                // to show it.
                if (isPlayingPlaylist())
                {
                    audioIntent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(audioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    audioIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(audioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AddReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved mode, not the playlist's field, so it flips whatever
                // setPlaylistMode last stored.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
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
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry carries the action as its group id and the track position as its item id;
        // onContextItemSelected decodes both, so the group numbers used here must match the cases
        // there.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio, which hasPhoneService checks.
            if (canSetRingtone && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (canSetNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (canSetAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The cache and player entries (11 to 19) appear where their handlers in
            // onContextItemSelected act: by what the cache holds for the track, and by whether it
            // is this playlist's current track in the player.
            if (item != null)
            {
                // Without a bound cache service an empty CacheItem is used, so the entries are
                // chosen as if the track had no cache record.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                // The track is current only when the service is bound, plays a list that
                // isSamePlaylist matches, and that list's current index is this position.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                // Download entries appear only for a cacheable, non-live track that is neither
                // kept nor already queued or downloading.
                if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.keep && !downloading)
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }

                if (downloading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                // A track whose download failed gets the error-track variant (15).
                if (current && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                else
                    menu.add(cacheItem.state == CacheItem.CacheState.ERROR ? 15 : 14, position, 0, R.string.audio_context_menu_play);

                // Stop is offered only for the current track while the player is not already
                // stopped.
                if (current && !audioService.isStopped())
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                // Example: a non-current track with saved cache progress 30000 still gets "reset
                // position"; with the service unbound the entry never appears.
                if (audioService != null && (current && audioService.hasTrack() || cacheItem.progress > 0))
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);

                if (cacheItem.keep)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Only an explicit PHONE_TYPE_NONE, as on a device without a phone radio, returns false; a
        // missing TelephonyManager counts as having phone service.
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu and goes to the superclass.
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 stores the item and shows the progress dialog; onPrepareDialog(3) then starts
        // the fetch for pendingItem, so the field must be set before showDialog.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();

                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 first need permission to write system settings; without it the user is
            // sent to the settings screen, and onActivityResult resumes with the stored request.
            case 1:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        requestStorageAndSetSound(1, index);
                    else
                        requestWriteSettingsAndSetSound(1, index);
                }
                break;

            case 2:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                        requestStorageAndSetSound(2, index);
                    else
                        requestWriteSettingsAndSetSound(2, index);
                }
                break;

            case 3:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                        requestStorageAndSetSound(3, index);
                    else
                        requestWriteSettingsAndSetSound(3, index);
                }
                break;

            case 4:
                if (canShare)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // The shared text is the "listening to" line for the track, with the
                            // app name used instead when that line comes out empty.
                            String text = buildTrackLabel(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            default:
                switch (groupId)
                {
                    // Group 11 queues the download with a pending play intent that is fired once
                    // the file is cached.
                    case 11:
                        // Download the track and start playback once it is cached
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                // Create playback intent
                                int id = IdGenerator.next();
                                Playlist chosenPlaylist = playlist;
                                String title = audioItem.title;
                                Intent audioIntent = new Intent(
                                    "com.dalrinor.bossanova.musikrelaksasi.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                                );

                                audioIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", index);
                                audioIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);

                                if (chosenPlaylist != null)
                                    audioIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_ID", chosenPlaylist.id);

                                audioIntent.putExtra(
                                    "com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio359407_PlaylistManager.getActionPrefix()
                                );

                                if (title != null && !title.isEmpty())
                                    audioIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TITLE", title);

                                // A pending intent for the manager's load of
                                // Audio359407_playlist.json travels inside the play intent, under
                                // the PLAYLIST_LOAD_INTENT extra.
                                Intent loadIntent = Audio359407_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio359407_playlist.json"
                                );

                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0
                                );

                                audioIntent.putExtra(
                                    "com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent
                                );

                                PendingIntent playbackIntent = PendingIntent.getService(
                                    this,
                                    id,
                                    audioIntent,
                                    0
                                );

                                // With the cache service bound the download is queued by a direct
                                // call; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // pending play intent starts the service.
                                if (playbackIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        // Queue download
                                        cacheService.downloadFile(audioItem.uri, false, true, playbackIntent);
                                    }
                                    else
                                    {
                                        // Queue download through the cache service with automatic playback
                                        Intent cacheIntent = new Intent(
                                            "com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                        );

                                        cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT", playbackIntent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                else
                                {
                                    Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                    ).show();

                                    return true;
                                }
                            }
                        }

                        // The event counts as handled even when the track turned out not to be
                        // downloadable.
                        return true;

                    // Group 12 queues the same download without any playback afterwards.
                    case 12:
                        if (playlist != null)
                        {
                            // Queue download
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.queueDownload(audioItem.uri);
                                else
                                {
                                    // Queue download through the cache service without playback
                                    Intent cacheIntent = new Intent(
                                        "com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }

                        return true;

                    // Cancelling needs the bound cache service; without it the selection has no
                    // effect.
                    case 13:
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }

                        return true;

                    // Groups 14 and 15 both play the track; 15 is the entry given to a track whose
                    // cache state is ERROR.
                    case 14:
                    case 15:
                        // Play from queue
                        playTrackAt(index);

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // The menu may be stale by the time an entry is chosen, so pause and stop
                    // check again that the service still plays this list at this position.
                    case 16:
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent audioIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            );

                            startService(audioIntent);
                        }

                        return true;

                    case 17:
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent audioIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );

                            startService(audioIntent);
                        }

                        return true;

                    // For the current track the player seeks to 0 and the saved cache progress is
                    // cleared; for any other track only the cache progress is cleared, which needs
                    // the bound cache service.
                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            boolean rewound = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.setItemProgress(playlist.getUri(index), 0);

                                rewound = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                rewound = true;
                            }

                            // The list is redrawn only when something was reset, so rows showing
                            // progress update.
                            if (rewound)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }

                        return true;

                    case 19:
                        // Delete entry from cache
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                    cacheService.deleteCacheFile(audioItem.uri);
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                        "com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    cacheIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }

                        return true;

                    default:
                        return super.onContextItemSelected(item);
                }
        }

        // Groups 1 to 4 end here and report the event as handled.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle data)
    {
        super.onSaveInstanceState(data);

        // A sound request waiting for the write settings screen goes on after a rebuild.
        data.putInt("PendingRequestType", pendingRequestType);
        data.putInt("PendingTrackIndex", pendingTrackIndex);

        // The item is written only when a fetch is in progress; onCreate treats its presence as a
        // pending fetch.
        if (pendingItem != null)
            data.putParcelable("GettingTrackInfo", pendingItem);

        data.putString("LastBad7Html", lastBadHtml);
        data.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view because trackInfoScrollY is only
        // updated here and reset when a new dialog opens.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollTarget = trackInfoView.findViewById(R.id.scrollview);

            if (scrollTarget != null)
            {
                trackInfoScrollY = scrollTarget.getScrollY();
                data.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        data.putString("TrackInfoTitle", infoTitle);
        data.putString("TrackInfoAlbum", infoAlbum);
        data.putString("TrackInfoArtist", infoArtist);
        data.putString("TrackInfoYear", infoYear);
        data.putString("TrackInfoShoutcast", infoShoutcast);
        data.putString("TrackInfoDescription", infoDescription);

        // These flags let the rebuilt activity restore the refresh item, its spinner and the
        // playlist source without asking Playlist.isExpandable again.
        data.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        data.putBoolean("NeedRefreshAction", refreshAction);
        data.putBoolean("PlaylistIsExpandable", playlistExpandable);
        data.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle data)
    {
        super.onRestoreInstanceState(data);
    }

    /**
     * Saves the list position, player state and current track in the activity preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) is returned when no row is fully visible or the list is empty; it
            // is stored as 0 so refreshPlaylistView can scroll to it.
            int lastTopIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastTopIndex == RecyclerView.NO_POSITION)
                lastTopIndex = 0;

            // Save last visible item index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", lastTopIndex);

                    // Save selected track and player status
                    if (playlist != null)
                    {
                        // Player state and current track are written only when a playlist exists;
                        // the list position is written in every case.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so refreshPlaylistView finds the new
                    // "listIndex" even when called right after a pause.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is reused between shows, so every preparation refills its views from the info
        // fields.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (infoTitle == null || infoTitle.length() == 0)
                        titleText.setText(getString(R.string.track_has_no_title));
                    else
                        titleText.setText(infoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, divider line and text together, or hides
                // all three with GONE so no empty section is left.
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored by a posted runnable because the ScrollView has
                        // no laid-out content yet while the dialog is being prepared; it happens
                        // only when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams fetch metadata unless their uri equals lastBadHtml, in which case
                // the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isDifferentHtml(item.uri))
                    {
                        pendingItem = item;

                        MetadataTrackListener listener = new MetadataTrackListener(this, item);
                        LoadTask metadataTask = new LoadTask(listener);
                        this.metadataTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                    else
                        showTrackInfoDialog(item, TrackMetadata.empty());
                }
                else
                {
                    pendingItem = item;
                    StreamTrackListener listener = new StreamTrackListener(this, item);

                    // Bundled assets are opened as a file descriptor for AssetInfoTask; other
                    // tracks go to RemoteInfoTask by uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;

                        try
                        {
                            String uri = item.uri;
                            // No playlist while it loads again after a rebuild.
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Example: with folder "Audio359407/playlist_827291_495624_359407" and
                            // uri "song.mp3", the opened asset path is
                            // "Audio359407/playlist_827291_495624_359407/song.mp3".
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;

                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description, through ShowTrackInfoRunnable
                            // posted on the handler.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        RemoteInfoTask streamInfoTask = new RemoteInfoTask(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, as after a rebuild that lost it, the progress dialog is
                // dismissed through a posted runnable.
                if (handler != null)
                    handler.post(new DismissTrackInfoRunnable(this));
            }
        }
    }

    private String buildTrackLabel(AudioItem audioItem)
    {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
        // streamable item then appends a space and its uri; the result is wrapped in the
        // listening_to format.
        String title = "";

        if (audioItem != null)
        {
            title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (audioItem.isStreamable())
                {
                    // Append URI for remote items
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }
            }
            else
            {
                // If the audio item doesn't have a title, use the URI
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void setSoundFromItem(int index, int ringtoneType)
    {
        // The sound file is placed through external storage, so nothing is attempted while it is
        // not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                else
                    audioItem = null;

                if (audioItem != null)
                {
                    // Live streams cannot become a sound; the toast names the sound type through
                    // getSoundTypeName.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(
                            Audio359407.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // A ringtone needs a phone radio; notification and alarm sounds do not.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The work happens in SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type; its outcome is broadcast
                        // back to SetRingtoneReceiver.
                        Intent intent = new Intent(Audio359407.this, SetRingtoneService.class);

                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                        Audio359407.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
                Toast.makeText(Audio359407.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(
                Audio359407.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void requestStorageAndSetSound(int ringtoneType, int index)
    {
        // The request is stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which looks the track up from these fields.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the confirmation dialog explains the
            // request first; OK starts the system request, any other button or cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            switch (whichButton)
                            {
                                // Positive button clicked
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingRequestType (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(
                                        Audio359407.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType
                                    );
                                    break;

                                // Any other button clicked
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface d)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
        }
        else
        {
            // Permission already held: the menu code maps directly, 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM, and the pending request is cleared.
            switch (ringtoneType)
            {
                case 1:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array means the request was interrupted, which is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every path, so a later answer cannot reuse a stale
        // track index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        // M (API level 23) is where canWrite first appears. Older releases always report
        // that settings can be written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsAndSetSound(int ringtoneType, int index)
    {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        // Positive button clicked
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user can let this package write
                            // settings; the request code brings control back to onActivityResult.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dalrinor.bossanova.musikrelaksasi"));
                            startActivityForResult(intent, 0x32);
                            break;

                        // Any other button clicked
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used; canWrite is asked again, and only a granted permission with
        // a complete stored request continues to the storage step.
        if (requestCode == 0x32)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestStorageAndSetSound(pendingRequestType, pendingTrackIndex);
            }
            else // Abort
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the button argument;
        // dismissing by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show Share option only if enabled
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Show Refresh option only if enabled
        if (refreshAction)
        {
            // The refresh item is remembered for the spinner; a spinner requested before the menu
            // existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu building ends in the base activity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Go to current track option
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // handled takes the result of the null check, so with no playlist the item falls
                // through to the superclass.
                if (handled = playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.repeat_mode_off:
                if (handled = playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                if (handled = playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    // Show current track title and URI, if any
                    String title = audioService.getTrackTitle();

                    // A title equal to the no_track text is not shared; a streamable current item
                    // adds its uri.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (audioItem.isStreamable())
                        {
                            if (text.length() > 0)
                                text += " ";

                            text += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));

                handled = true;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so after the mode changes the item is
                // also passed to the superclass, whose result is returned.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(audioIntent);
                }

                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, since onPrepareDialog and
                // onSaveInstanceState reach the dialog's fields through it.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog by OK or cancel clears showingTrackInfo, so a
                            // later rebuild does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the fetch and removes dialog 3, so the next
                        // showDialog(3) creates and prepares it again; with no running task the
                        // cancel does nothing further.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called while the activity is being destroyed for a configuration change; onPause clears
        // the mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container used in onCreate.
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check if we need to reload the playlist
        if (playlistExpandable)
        {
            AdHelper.reload();

            PlaylistStatus status = Audio359407_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                scheduleLoadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on each start, so a preference changed elsewhere applies
        // when returning here.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still pending; the START intent
        // carries player type 0.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent(
                "com.dalrinor.bossanova.musikrelaksasi.audio.action.START",
                null,
                this,
                AudioService.class
            );

            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache binding is kept separate from playback and is made only once per start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register event receivers
        if (audioReceiver == null)
        {
            // Playback broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service plays this playlist.
            IntentFilter audioFilter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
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
            // Manager broadcasts drive the playlist: loaded, not loaded (which triggers
            // expansion), saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        if (cacheReceiver == null)
        {
            // All cache broadcasts are received, but AudioCacheServiceReceiver acts only on
            // LOADED.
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

        // The service is usually not connected yet, so the seek bar is disabled here and enabled
        // once onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and player state are saved on every pause, not just when the activity
        // ends.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio359407_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache task reads the activity's fields on a background thread, so it is cancelled
        // when the activity stops.
        if (refreshTask != null)
        {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding also when only bindRequested is set matches the bindService call made before
        // any connection arrived.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister event receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Views are looked up again after a restart; a null seekBar also ends the progressUpdater
        // loop at its next tick.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled with interruption, so its result is not delivered to a
        // destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void playTrackAt(int index)
    {
        // The local current index moves first, so the list highlights the row even when the
        // service is not bound.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        // The item comes from the adapter; nothing is played when the adapter or service is
        // missing or the index yields no item.
        if (adapter != null)
            audioItem = adapter.getItem(index);

        if (audioItem != null && audioService != null)
        {
            // The service gets this playlist, startIndex 0 and auto-start off, then a play intent
            // with the chosen index; example: tapping row 3 sends TRACK_INDEX 3.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );

            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar take the new track's title from the service.
            titleView = null;

            // When the service is not bound, binding is started with the same play intent and
            // onServiceConnected refreshes the controls.
            if (serviceBound)
                updateSeekBar();
            else
            {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, the playlist, the icon and the shared preferences; menu
        // callers pass a null message, so only the button shows a toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save repeat mode to preferences
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            // Switching to SHUFFLE shuffles the local playlist immediately; switching back only
            // changes the mode.
            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when it is a different instance from this
            // playlist, so a shared instance is not shuffled twice.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        // Save playlist mode to preferences
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleFlag = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleFlag != null)
        {
            int color;

            // SEQUENTIAL gets the shuffle icon in the inactive tint and SHUFFLE only switches to
            // the active tint; the default branch covers any further enum value the same way as
            // SEQUENTIAL.
            switch (mode)
            {
                case SEQUENTIAL:
                    color = inactiveColor;
                    shuffleFlag.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    color = inactiveColor;
                    shuffleFlag.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleFlag.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleFlag.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // Shuffle and repeat are kept in one named preferences file, apart from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.AudioActivity", Context.MODE_PRIVATE);
    }

    private void scheduleLoadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the stored playlist file if it is no older than maxAgeMillis;
        // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
            "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.action.LOAD",
            null,
            this,
            Audio359407_PlaylistManager.class
        );

        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359407_playlist.json");
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the cast expects AudioService's
            // binder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused makes the current time blink straight away.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist without auto-start; when isSamePlaylist
                // matches, the activity adopts the service's instance so both share index and
                // state, and the adapter shows it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopt the service's playlist when it matches this one
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // As in the adapter refresh, auto-play runs when the service is stopped, or when it
                // is paused on some other playlist.
                boolean playlistChanged = !playlist.isSamePlaylist(servicePlaylist);
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && playlistChanged;

                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // starts; if the service is playing some other list, nothing starts, yet the
                // request is still used up.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed from the saved modes after the service connects.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService stays set until onDestroy, so every use still
            // checks isPlayingPlaylist or the service's state.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache index is made active first, then the per-activity cache file is
            // merged into it, and only then is the cache compared with the playlist.
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio359407_cache.dat");
            refreshCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Connection lost: the cache flag and any pending cache handle are dropped.
            pendingCacheHandle = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts from a service that plays another playlist are ignored, so this screen
            // does not show another list's progress.
            if (!isPlayingPlaylist())
                return;

            if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.STATE");
                intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlayerState.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Preparing shows the pause button, stops the blink and resets the position to
                    // 0:00 while the title comes from the service.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);

                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped resets the position and shows the play button; a title other than
                    // no_track is cleared.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    case Playing:
                        // Playing calls updateSeekBar, which sets the maximum and starts the
                        // one-second progress loop.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();

                        break;
                }

                // Rows are redrawn after every state change so the list can show the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is in the same units the seek bar uses, so it goes into
                    // the bar and the time text unchanged.
                    int seekPosition = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track; while the player is stopped, any other title is
                // replaced by an empty string so a stopped player shows no text.
                if (newTitle == null || newTitle.length() == 0)
                    newTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                            newTitle = "";
                        }
                    }
                }

                setTrackTitle(newTitle);
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE");

                // Errors replace the track title; an error broadcast without a message changes
                // nothing.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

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

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playback is on and the service plays this playlist;
        // example: the service playing another list leaves the play button visible.
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatFlag = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatFlag != null)
        {
            int color;

            // OFF shows the plain repeat icon in the inactive tint and ONE_TRACK the repeat-one
            // icon in the active tint.
            switch (mode)
            {
                case OFF:
                    color = inactiveColor;
                    repeatFlag.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    break;

                case ONE_TRACK:
                    color = activeColor;
                    repeatFlag.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    break;

                case ALL_TRACKS:
                    color = activeColor;
                    repeatFlag.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatFlag.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;

                default:
                    color = inactiveColor;
                    repeatFlag.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatFlag.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatFlag.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 shows 0:00.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself every 1000 ms while the service is playing;
                    // pausing, stopping, or a null seekBar after onStop ends the loop.
                    if (audioService.isPlaying())
                    {
                        // repeat the process after 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String timeString)
    {
        // The view is found on first use and cached; blinking only works once this has run.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private String getSoundTypeName(int type)
    {
        int resource;

        // Maps a RingtoneManager type to its display label for toasts; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service is bound and its playlist matches this one by isSamePlaylist.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist))
                return true;
        }

        return false;
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on each call, since onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar stays disabled unless the service plays this playlist, so dragging it cannot
            // seek another list.
            if (audioService == null || !isPlayingPlaylist())
                seekBar.setEnabled(false);
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, so progress and seek positions use the
                    // service's position units directly.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                        setTrackTitle(audioService.getTrackTitle());

                    int currentPosition = audioService.getPosition();
                    String currentTime = "0:00";

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                        seekBar.setProgress(0);

                    setCurrentTime(currentTime);

                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";

                    // A duration of -1 shows 0:00 as the total time.
                    if (totalDuration != -1)
                        totalTime = TimeFormatter.format(totalDuration);

                    setTotalTime(totalTime);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is attached on every call; only changes made by the user seek,
                // and only while this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily with empty text and then reused with new text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
        {
            // The stored name defaults to OFF; valueOf throws IllegalArgumentException for a
            // stored name that is not a RepeatMode constant, and the fallbacks below run only when
            // no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
                )
            );
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
        {
            // Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
            mode = Playlist.PlaylistMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()
                )
            );
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    private boolean isDifferentHtml(String html)
    {
        // A null uri never counts as different; while lastBadHtml is null, any non-null uri does.
        return html != null && !html.equals(lastBadHtml);
    }

    // Checks whether a cached file with the given name exists
    private boolean cacheFileExists(String fileName)
    {
        // The file name is turned into a path by the cache service and checked on disk; without
        // the service or a name the answer is false.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void showTrackInfo(AudioItem item, TrackMetadata track)
    {
        String title;
        String shoutcast;
        String album = "";
        String artist = "";
        String year = "";

        // The comparison is by identity, so only the instance TrackMetadata.empty() returns is
        // treated as empty.
        if (track == null || track == TrackMetadata.empty())
        {
            title = item.title;
            shoutcast = "";
        }
        else
        {
            String lineEnd = System.getProperty("line.separator");
            title = item.title;

            // Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune".
            if (track.getSongTitle().length() > 0)
                title += lineEnd + lineEnd + track.getSongTitle();

            // The stream section lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcast = getString(
                track.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline
            )
                + lineEnd;

            shoutcast += getString(
                R.string.metadata_current_listeners,
                track.currentListeners,
                track.uniqueListeners
            )
                + lineEnd;

            shoutcast += getString(R.string.metadata_peak_listeners, track.peakListeners) + lineEnd;
            shoutcast += getString(R.string.metadata_max_listeners, track.maxListeners) + lineEnd;
            shoutcast += getString(R.string.metadata_bitrate, track.bitrate);
        }

        infoTitle = title;
        infoShoutcast = shoutcast;
        // Artist, album and year are always set to empty strings here, so those sections are
        // hidden in dialog 2.
        infoArtist = artist;
        infoAlbum = album;
        infoYear = year;
        infoDescription = item.description;
    }

    void showTrackInfoDialog(final AudioItem item, final TrackMetadata track)
    {
        // The task and pending item are cleared first, so a cancel of the progress dialog after
        // this point no longer cancels anything.
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted through the handler, so removing dialog 3 and showing
            // dialog 2 run on the handler's thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    showTrackInfo(item, track);
                    // A new dialog starts at the top, unlike a rebuilt one, which restores the
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // The refresh item's action view is swapped for the progress layout; without the item
            // the request is remembered in progressWhenReady.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshProgress()
    {
        // Removes the spinner and clears any deferred request, so a later menu creation does not
        // show it again.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            SubMenu subItem = shuffle.getSubMenu();

            if (subItem != null)
            {
                // The checked entries in the shuffle and repeat submenus follow the saved modes
                // each time the menu is prepared.
                MenuItem subMenuItem = subItem.findItem(
                    getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on
                );

                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null)
        {
            SubMenu subItem = repeat.getSubMenu();

            if (subItem != null)
            {
                int resId = 0;

                switch (getRepeatMode())
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subItem.findItem(resId);

                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Hands the new playlist to the service, keeping the service's current track when both playlists match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.logState();

                // When the service already holds this same instance, only the player state is
                // copied; otherwise a list that isSamePlaylist does not match is left alone and
                // not handed over.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's current index is trusted only if that entry is the item the
                    // service is actually on; otherwise the item is searched in the new list,
                    // first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Example: the service is on a track at index 4 of the old list; after
                            // reloading, the same track sits at index 6, so indexOf returns 6 and
                            // that becomes the current index.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Save service's playback state
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist playlist;
            String action = intent.getAction();

            if ("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;

                // Whether to update the service is decided against the old playlist, before the
                // field is replaced below.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio359407.this.playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                playlist = Audio359407_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    // The manager's playlist replaces the local one and takes the saved shuffle
                    // and repeat modes, since the loaded file may carry others.
                    Audio359407.this.playlist = playlist;
                    Audio359407.this.playlist.repeatMode = repeatMode;
                    Audio359407.this.playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(Audio359407.this.playlist);

                    refreshPlaylistView();
                    refreshCache();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(Audio359407.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service that is paused on this playlist makes the time blink again after
                    // the reload.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;

                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio359407.this.playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                playlist = Audio359407_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio359407.this.playlist = playlist;
                    Audio359407.this.playlist.repeatMode = repeatMode;
                    Audio359407.this.playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(Audio359407.this.playlist);

                    refreshPlaylistView();
                    refreshCache();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Expansion already saved the file (SAVE_AFTER_EXPANDING is true), so this
                    // path does not call savePlaylist; it ends the refresh spinner.
                    if (updateService)
                    {
                        audioService.setPlaylist(Audio359407.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (stringStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only an expanding error stops the spinner.
                    status = PlaylistStatus.valueOf(stringStatus);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache index that is loaded after the service connected is refreshed as well.
            if ("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                refreshCache();
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The first playlist creates the adapter with this activity as context, item-click
            // listener and context-menu listener; later playlists are swapped into the same
            // adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio359407
            );

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // The list scrolls back to the first fully visible row saved by savePlaybackState, or
            // to 0 when nothing was saved.
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        // Start any pending automatic playback once the playlist is available
        if (playlist != null && audioService != null)
        {
            boolean playlistChanged = false;

            // Same auto-play rule as in onServiceConnected: play only when the service is stopped,
            // or paused on another list; the request is used up either way.
            if (autoPlayTrack >= 0)
            {
                playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && playlistChanged)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && playlistChanged)
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio359407_PlaylistManager.class
        );

        // An empty expander fixes folder, modes and id; the manager receives it as its current
        // playlist before the EXPAND intent, then fills it from the resource arrays named in the
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio359407/playlist_827291_495624_359407";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist playlist = expander.build();
        Audio359407_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359407_track_files);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359407_track_titles);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359407_track_descriptions);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359407_track_types);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359407_playlist.json");
        // The manager saves the result to Audio359407_playlist.json after expanding, which is why
        // the PLAYLIST_EXPANDED path does not save again.
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            "com.dalrinor.bossanova.musikrelaksasi.Audio359407.PlaylistManager.action.SAVE",
            null,
            this,
            Audio359407_PlaylistManager.class
        );

        saveIntent.putExtra(
            "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
            "Audio359407_playlist.json"
        );

        // The save intent carries only the file name, so the manager's current playlist must be
        // set to this one before the intent is sent.
        Audio359407_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Brings the cache in line with the playlist once both the cache service and the playlist are
     * there; onStop cancels it.
     */
    private void refreshCache()
    {
        if (playlist != null && cacheService != null)
        {
            // A new task is created on each call; the task field holds only the latest one, which
            // onStop cancels.
            refreshTask = new RefreshCacheTask();
            refreshTask.activity = this;
            refreshTask.execute();
        }
    }

    final class RefreshCacheTask extends AsyncTask
    {
        Audio359407 activity;

        @Override protected final Object doInBackground(Object[] params)
        {
            // The activity's fields are read from the background thread; each item loop checks
            // isCancelled so a stopped activity ends it early.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Cache and auto-download settings are read once per pass and used for every item.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty AudioItem is matched against,
                    // so no item counts as current.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String itemURI = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.cacheService.hasItem(itemURI))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemURI);

                                if (cacheItem.keep)
                                {
                                    // Cached file is gone -- flag item as non-cached
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(itemURI, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(itemURI, true);
                                    else
                                        activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // This is the state read before the updates above, so an entry
                                // just reset to NONE is still treated by its earlier state.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, entries still QUEUED are queued again
                                // when downloadable; this does not count as a change.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.queueDownload(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrentItem))
                                {
                                    // Item was previously playing but is no longer the current one
                                    activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the player on every pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the kept and downloaded flags are reconciled;
                    // play states are left as they are.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String itemURI = audioItem.uri;

                            if (activity.cacheService.hasItem(itemURI))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemURI);

                                if (cacheItem.keep)
                                {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setItemFlag(itemURI, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(itemURI, true);
                                    else
                                        activity.cacheService.setItemStatus(itemURI, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any entry changed and the list needs
            // redrawing.
            return new Boolean(changed);
        }

        @Override protected final void onCancelled() {}

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        @Override protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static, so it holds the activity through an explicit field; used when an asset cannot be
     * opened for the info fetch.
     */
    static final class ShowTrackInfoRunnable
        implements Runnable
    {
        final Audio359407 outer;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio359407 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.outer.removeDialog(3);
            this.outer.metadataTask = null;
            // The pending item is cleared before the fields are filled, unlike the order in the
            // TrackInfoListener.
            this.outer.pendingItem = null;
            // Only the item's own title and description are shown; the metadata fields are blank,
            // so those sections stay hidden.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";

            this.outer.infoShoutcast = "";

            this.outer.infoDescription = this.item.description;
            // The dialog opens scrolled to the top and is marked showing before showDialog, so a
            // rebuild reopens it.
            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }
}
