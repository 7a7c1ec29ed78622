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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for each control-bar button wired in onCreate and as both the
 * item-click and context-menu listener of PlaylistAdapter; refreshPlaylistAdapter passes this
 * activity three times to the adapter's constructor, once for each role.
 */
public class Audio359403 extends 
    AndromoActivity 
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    // The parent reachability checker
    //
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, saved
     * under StatusText, and compared with the no_track string so that a stopped player blanks a
     * real title but leaves the no-track message in place.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it still holds the old reference
     * after onStop unbinds. Callers check it for null, directly or through
     * isPlayingCurrentPlaylist, because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, and set again
     * on connection; onStop unbinds the cache connection only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Non-null once the cache connection arrives; the disconnect callback clears cacheServiceBound
     * and pendingLoader but leaves this reference.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent sync task. onStop cancels and drops it, and each startCacheSync call
     * replaces it with a new task.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog(2); onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by dialog 2. They are filled by showTrackInfo or by the tag
     * listener in onPrepareDialog(3), saved in onSaveInstanceState and restored in onCreate, so a
     * rebuilt activity redisplays the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is parcelled into the saved
     * state, and a restored non-null value makes onCreate treat any saved playlist as too old.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started in onPrepareDialog(3); it is cancelled when dialog 3 is cancelled
     * or the activity is destroyed, and cleared when results arrive.
     */
    AsyncTask<?, ?, ?> pendingTask;
    /**
     * Read by isNewHtml and carried through the saved state; the volatile modifier makes a write
     * from any thread visible to that read.
     */
    volatile String lastFailedHtml;
    /**
     * Whether the track arrays need the playlist manager. When true, onStop saves the playlist,
     * onRestart reloads or re-expands it, and the refresh action stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first hookup that
     * has both a playlist and a service clears it, so track 0 is auto-played at most once per
     * instance.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when onCreateOptionsMenu removed it or has not run yet;
     * startRefreshSpinner and stopRefreshSpinner act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived while refreshMenuItem was null. onCreateOptionsMenu
     * starts the spinner once the item exists, which clears the flag again; the value survives a
     * rebuild through the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing. onPrepareDialog(2) returns early without it,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list drawn by the adapter. After onServiceConnected adopts the service's copy this is
     * the very object the service holds, so changes made through this field then reach the service
     * directly.
     */
    private Playlist playlist;
    private CacheStatusListener pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app name resource; the share actions use that name as
     * fallback text.
     */
    int appNameRes = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups and the permission request codes; -1 when nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for that pending request, or -1 when none.
     */
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each shuffle or repeat message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the title and both time labels, and for
     * the shuffle and repeat indicators in their on states; applyThemeColors replaces this default
     * with a theme or swatch color.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off states (SEQUENTIAL and OFF).
     * applyThemeColors sets it to getInactiveColor of normalColor when a toolbar theme exists, and
     * to normalColor otherwise.
     */
    private int activeColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * True from a bindService request until onStop. Together with serviceBound it keeps onStart
     * from binding twice, and it lets onStop unbind a connection still in progress.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread; background callbacks post dialog work through
     * it so that the work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
     * priority over autoPlayFirst and is cleared after one attempt, whether or not that attempt
     * played anything.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Receives the AudioService binding. On connection it reconciles the service's playlist with
     * this screen's, redraws the indicators and may auto-play once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced to reach the
            // service object; a binder of another type would throw ClassCastException here.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the bar first reflects whatever
            // playlist the service already held.
            setupSeekBar();

            // Reconnecting to a paused player restarts the blinking time label, since the Paused
            // broadcast that would start it was sent while no receiver was registered or before
            // this connection.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // Everything below needs both playlists; without a local playlist yet, auto-play is
            // left to refreshPlaylistAdapter.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // If the service's playlist has not been set yet, set it to
                    // be our playlist.
                    //
                    audioService.setPlaylist(playlist);
                    // Each setPlaylist call in this class is followed by resetting startIndex to
                    // 0.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // If the service's playlist is the same as ours, use the
                    // service's copy.
                    //
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // From here `playlist` is the service's own object, so the adapter must be
                    // pointed at it too, or the rows would keep drawing the discarded copy.
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent takes priority over auto-playing
                // track 0. autoPlayFirst is cleared in both branches so the binding can only
                // trigger playback once. As in refreshPlaylistAdapter, either plays only if the
                // service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Example: with the service paused on this same playlist, canAutoPlay is false and
                // the paused track is left alone; with the service stopped, or paused on another
                // playlist, it is true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (pendingAutoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // getShuffleMode and getRepeatMode read preferences first, so the indicators are
            // redrawn even when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference, so later null checks on it
            // still pass.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder cast as the audio connection.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            // Both calls run before startCacheSync, so the sync reads the cache state they leave
            // behind.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio359403_cache.dat");
            // Does anything only when the playlist already exists; otherwise the playlist
            // broadcasts start the sync later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Toggles the current-time label between visible and invisible each time the Blinker runs it.
     * Each stop call in this class is followed by forcing the label visible, so it is not left
     * hidden mid-blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while isPlaying() holds, so after a
     * pause or stop the chain ends at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if ((audioService == null) || (seekBar == null))
                return;

            int position = audioService.getPosition();

            // -1 means the service reports no position; the label then reads 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Shows the pause button only while the player runs and the service holds this screen's
     * playlist; in every other case the play button shows. The buttons are looked up lazily
     * because the control bar is inflated from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if ((isPlaying) && isPlayingCurrentPlaylist())
        {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registered in onStart for nine cache actions; it acts on LOADED, starting a sync when the
     * cache index becomes available after connection.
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
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces `playlist`,
     * inherits the current shuffle and repeat modes, goes to the service and the adapter, and
     * starts a cache sync.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old `playlist`, before it is replaced: true when the
                // service has no playlist or holds a matching one. It can only be true when
                // audioService is non-null, which covers the dereference further down.
                boolean samePlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                        samePlaylist = true;
                }

                // Read before replacement so the loaded playlist takes the user's stored modes
                // rather than those saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static slot rather than in the
                // broadcast; an empty slot ends the handling here.
                Playlist loaded = Audio359403_PlaylistManager.getLoadedPlaylist();

                if (loaded == null)
                    return;

                playlist = loaded;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Carries the service's current track and player state into the new object before
                // it is shown.
                syncServicePlaylist(playlist);
                refreshPlaylistAdapter();
                startCacheSync();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // Writes the merged playlist back to the json file through the manager.
                savePlaylist();

                if (samePlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                // Redone after the swap so the bar's enabled state and progress follow the new
                // playlist.
                setupSeekBar();

                if ((audioService != null) && isPlayingCurrentPlaylist())
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded, so expand it.
                //
                requestPlaylistExpansion();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, but without savePlaylist, since the expansion
                // request already asked the manager to save afterwards, and without re-running
                // setupSeekBar. The spinner stops even when no playlist came back.
                boolean samePlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
                        samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio359403_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh spinner now that we expanded.
                //
                stopRefreshSpinner();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; a name outside the enum
                // makes valueOf throw IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Of the error statuses, a failed expansion is the one that changes the
                        // screen: it stops the spinner started by requestPlaylistExpansion.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player state, position, now-playing text and errors from the audio service into the
     * control bar and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts arriving while the service plays a different playlist are ignored, so the
            // controls follow playback of this screen's list alone.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.STATE");
                intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name an AudioService.PlayerState constant; a
                // null name makes valueOf throw NullPointerException and an unknown one
                // IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(state))
                {
                // Preparing shows the pause button as Playing does; the blink stops, and the bar
                // and label restart at zero.
                case Preparing:

                    if (audioService != null)
                        setTrackTitle(audioService.getTrackTitle());

                    updatePlayPauseButtons(true);

                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");
                    break;

                case Stopped:

                    // onStop nulls seekBar, so it is looked up again here.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);

                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // A real track title is blanked on stop, but the no_track message stays.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;

                // Paused leaves the progress where it is and starts the blinking time label.
                case Paused:

                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;

                // setupSeekBar reloads duration and position and restarts the one-second progress
                // poll.
                case Playing:

                    setupSeekBar();

                    updatePlayPauseButtons(true);

                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;
                }

                // Rows are redrawn after any state change so they reflect the new player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.NOW_PLAYING_TEXT");

                // Example: empty text becomes the no_track string; non-empty text while the
                // service is stopped becomes an empty title unless the current status already is
                // the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getPlayerState() ==
                     AudioService.PlayerState.Stopped))
                {
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE");

                if (errorMsg != null)
                {
                    // An error message takes over the title line; a missing message leaves the
                    // line unchanged.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Inflate a layout containing a RecyclerView that we use to show
        // the tracks in a list.
        //
        setContentView(R.layout.audio_main);
    }

    /**
     * True for a non-null address that differs from lastFailedHtml; onPrepareDialog uses it to
     * decide whether a live stream's info is fetched. Example: lastFailedHtml "x" with html "x"
     * gives false, html "y" gives true, null gives false.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastFailedHtml);
    }

    /**
     * Fills the track-info fields for item and shows dialog 2. The pending-fetch state is cleared
     * at once, and the dialog work is posted to the handler so it runs on the main thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Drops the progress dialog before the info dialog appears, so dialog 3 is built
                // afresh next time.
                removeDialog(3);
                String lineSeparator = System.getProperty("line.separator");

                // Missing metadata, or the TrackMetadata.empty() object compared by reference,
                // shows the item title alone and leaves trackInfoShoutcast empty, which hides that
                // section.
                if ((metadata == null) ||
                    (metadata == TrackMetadata.empty()))
                {
                    trackInfoTitle = item.title;

                    trackInfoShoutcast = "";
                }
                else
                {
                    // A non-empty song title is appended below the item title after a blank line.
                    if (metadata.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // Builds five lines: online or offline status, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate, each formatted from the
                    // metadata by a string resource and separated by the platform line separator.
                    StringBuilder shoutcastBuilder = new StringBuilder();

                    int line = R.string.metadata_status_offline;

                    if (metadata.online != 0)
                        line = R.string.metadata_status_online;

                    shoutcastBuilder.append(getString(line));
                    shoutcastBuilder.append(lineSeparator);

                    line = R.string.metadata_current_listeners;
                    shoutcastBuilder.append(getString(line, metadata.currentListeners, metadata.uniqueListeners));
                    shoutcastBuilder.append(lineSeparator);

                    line = R.string.metadata_peak_listeners;
                    shoutcastBuilder.append(getString(line, metadata.peakListeners));
                    shoutcastBuilder.append(lineSeparator);

                    line = R.string.metadata_max_listeners;
                    shoutcastBuilder.append(getString(line, metadata.maxListeners));
                    shoutcastBuilder.append(lineSeparator);

                    line = R.string.metadata_bitrate;
                    shoutcastBuilder.append(getString(line, metadata.bitrate));

                    trackInfoShoutcast = shoutcastBuilder.toString();
                }

                // Cleared so onPrepareDialog hides the artist, album and year sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // New content starts at the top; onPrepareDialog applies this offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) leads to onPrepareDialog(2), which copies these fields into the
                // views.
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A named private file, so shuffle and repeat modes are shared by any code using this name,
     * while savePreferences writes the per-activity preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored names win. getString supplies SEQUENTIAL when no value is stored, so mode is non-null
     * whenever the preferences exist and the playlist and service fallbacks are reached only
     * without them; a stored name outside the enum throws IllegalArgumentException.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences sp = getPrefs();

        if (sp != null)
        {
            String name = sp.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(name);
        }

        if (mode != null)
            return mode;

        if (playlist != null)
            return playlist.shuffleMode;

        if (audioService != null)
            return audioService.getShuffleMode();

        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();

        if (sp != null)
        {
            String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode != null)
            return mode;

        if (playlist != null)
            return playlist.repeatMode;

        if (audioService != null)
            return audioService.getRepeatMode();

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Saves the list scroll position plus the playlist's player state and current index. onPause
     * and the refresh action call it, and refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePreferences()
    {
        if (layoutManager == null)
            return;

        // -1 when no row is fully visible, for example on an empty list; it is stored as 0.
        int visibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (visibleTrackIndex == -1)
            visibleTrackIndex = 0;

        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null)
            {
                ed.putInt("listIndex", visibleTrackIndex);

                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                ed.commit();
            }
        }
    }

    /**
     * The gate for most control actions: true only when both objects exist and the service's
     * playlist matches this screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each of these setters caches its view on first lookup and tolerates a missing view; onStop
     * clears the title reference, so setTrackTitle looks it up again later.
     */
    private void setTotalTime(String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    private void setCurrentTime(String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private void setTrackTitle(String playbackStatusText)
    {
        // Recorded before the view lookup, so the text is kept for the saved state even when the
        // view is not there.
        statusText = playbackStatusText;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(playbackStatusText);
    }

    /**
     * cancel(true) interrupts a running track-info fetch before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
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
     * Asks the manager to load the saved playlist file, limited by maxAgeInMillisecs; the receiver
     * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylistService(long maxAgeInMillisecs)
    {
        Intent i = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.LOAD", null, this,
            Audio359403_PlaylistManager.class);
        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359403_playlist.json");
        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(i);
    }

    /**
     * Starts rebuilding the playlist from the track resource arrays. The expander playlist, built
     * here without withResources, is parked in the manager's static slot while the resource ids
     * travel in the intent; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void requestPlaylistExpansion()
    {
        Intent i = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio359403_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio359403/playlist_827291_495624_359403";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name becomes the playlist id, as in onCreate.
        expander.id = getClass().getName();

        Playlist expandingPlaylist = expander.build();

        Audio359403_PlaylistManager.setLoadedPlaylist(expandingPlaylist);

        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359403_track_files);
        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359403_track_titles);
        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359403_track_descriptions);
        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359403_track_types);

        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359403_playlist.json");
        // Unlike the LOADED handler, the EXPANDED handler does not call savePlaylist; saving is
        // requested here instead.
        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls back
     * to the saved row, and then makes the one-time auto-play attempt.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
            return;

        // The adapter must exist before the auto-play below, because playTrack reads the item from
        // the adapter.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio359403));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the scroll position that savePreferences stored; 0 when none was saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both objects; without the service it is left to onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            // Example: a launch with AutoPlayTrack 3 and a stopped service plays track 3, then
            // both pendingAutoPlayTrack and autoPlayFirst are cleared, so track 0 is not
            // auto-played as well.
            if (pendingAutoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(pendingAutoPlayTrack);

                pendingAutoPlayTrack = -1;
            }
            else
            {
                // Returns before clearing anything when no auto-play is wanted.
                if (!autoPlayFirst)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * slot, filled before the service is started.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.action.SAVE", null,
            this, Audio359403_PlaylistManager.class);
        i.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359403_playlist.json");
        Audio359403_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Pushes newPlaylist to the service, carrying over the service's current track and player
     * state. When the service holds a different playlist, it is left untouched and keeps playing
     * its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.logState();

            // When the service already holds this very object there is no index to carry over.
            if (!servicePlaylist.isSameInstance(playlist))
            {
                // A different playlist: the service keeps its own, and newPlaylist keeps its index
                // and state.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Carry the service's current track over to the new playlist.
                //
                int index = servicePlaylist.getCurrentIndex();

                // The service's index is reused as-is only if it still points at the service's
                // current item; otherwise the item is searched in newPlaylist with indexOf and
                // then indexOfUri. Example: index 4 no longer matches the current item, indexOf
                // finds it at 6, so 6 becomes current.
                if ((index == -1) ||
                    !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // Out-of-range results, including -1, leave newPlaylist's index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // Reached when the service has a playlist and did not return above; the state is
            // copied so the rows can show it.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Builds the controls, restores saved state, reads the launch intent and sets up the playlist,
     * either directly or through the manager, unless the manager is already busy with it.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359403_activity_title);

        // The control bar lives in a ViewStub; with View.NO_ID as inflated id, the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            android.view.View stubbedView = stub.inflate();
            if (stubbedView == null)
                stub.setVisibility(View.GONE);
        }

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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // improve performance if we know the list is not changed width or height
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppInfo.getNameResId(this);
        }

        boolean loadCurrentTrackInfo = false;

        if (savedState != null)
        {
            pendingRequestCode = savedState.getInt("PendingRequestCode", -1);
            pendingRequestArg = savedState.getInt("PendingRequestArg", -1);
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // A restored track-info dialog or a pending fetch both set loadCurrentTrackInfo, which
            // makes the saved playlist count as too old below.
            loadCurrentTrackInfo = showingTrackInfo;
            lastFailedHtml = savedState.getString("LastBad7Html");

            // A non-null pending item means a fetch was interrupted by the rebuild; showing dialog
            // 3 again starts it anew.
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                loadCurrentTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A spinner that was running is restarted once onCreateOptionsMenu recreates the
            // refresh item.
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack names a track to play once the service and playlist are ready;
            // fromNotification suppresses auto-playing track 0.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation rebuild has savedState, so autoPlayFirst is false; a cold launch
        // without the notification extra sets it true.
        autoPlayFirst = (savedState == null) && !fromNotification;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no request is started here.
        if (!Audio359403_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist is neither loading nor expanding, so set it up
            // here.
            //
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio359403_track_types,
                R.array.Audio359403_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist; while track info is shown or
                // pending, any saved playlist is too old.
                //
                long maxAgeMillisecs =
                    !loadCurrentTrackInfo ?  86400000L : 0L;

                // 86400000 ms is 24 hours; a saved playlist older than the limit is not used, and
                // PLAYLIST_NOT_LOADED then leads to an expansion.
                loadPlaylistService(maxAgeMillisecs);
            }
            else
            {
                // Non-expandable arrays are turned into the playlist immediately from the four
                // resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Audio359403/playlist_827291_495624_359403";
                expander = expander.withResources(this,
                    R.array.Audio359403_track_files,
                    R.array.Audio359403_track_titles,
                    R.array.Audio359403_track_descriptions,
                    R.array.Audio359403_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();

                // audioService is still null on a new instance, so the auto-play inside this call
                // waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh instance recomputes these flags; a rebuild keeps the values restored
            // from savedState.
            if (savedState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio359403_track_types,
                    R.array.Audio359403_track_files);
            }

            // Resumes the spinner for an expansion that is still running.
            if (Audio359403_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist only when it is expandable and the manager is not already saving or
        // expanding it.
        if (playlistExpandable &&
            !Audio359403_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) interrupts the sync; a cancelled task does not redraw the rows.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds an established connection or one still being set up, clearing both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache connection is unbound only when its bind request succeeded.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Receivers are dropped here and re-registered in onStart, so broadcasts sent while
        // stopped are not seen.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Don't retain references outside of the bound service lifetime.
        //
        trackTitleView = null;
        // The title and seek bar references are released; setTrackTitle and setupSeekBar look them
        // up again.
        seekBar = null;
        // Also clears refreshSpinning, so no spinner is pending on restart unless onRestart
        // expands again.
        stopRefreshSpinner();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so repeated onStart calls do not stack
        // connections.
        if ((!serviceBound) && !(serviceBinding))
        {
            serviceBinding = true;

            Intent i = new Intent("com.dalrinor.bossanova.musikrelaksasi.audio.action.START", null, this,
                AudioService.class);
            i.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // bindService returns whether the bind request succeeded, so the flag is true before
        // onServiceConnected runs.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only after onStop dropped it, or on the first
        // start.
        if (audioServiceReceiver == null)
        {
            IntentFilter bif = new IntentFilter(
                "com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR");
            bif.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, bif);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter bif = new IntentFilter(
                "com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_SET");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.ERROR");
            bif.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, bif);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter bif = new IntentFilter(
                "com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359403.PlaylistManager.broadcast.ERROR");
            bif.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, bif);
        }

        // The cache receiver listens for nine actions but reacts to LOADED.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter bif = new IntentFilter(
                "com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.STATUS_CHANGE");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ALREADY_IN_CACHE");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ERROR");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADING");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DELETED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.CANCELLED");
            bif.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.SAVED");
            bif.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, bif);
        }

        // audioService still holds the reference from before onStop, so on a restart the bar can
        // be set up from it before the new connection arrives; onServiceConnected runs
        // setupSeekBar again.
        setupSeekBar();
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

        // Stores the scroll position and current track each time the screen pauses.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to a stopped instance, an expandable playlist is refreshed by the manager's
        // stored status: EXPANDED triggers another expansion, SAVED reloads the file with the
        // 24-hour limit, and other statuses change nothing.
        if (playlistExpandable)
        {
            AdHelper.reload();

            PlaylistStatus status = Audio359403_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillisecs = 86400000L;

                loadPlaylistService(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        // A sound request waiting for the write settings screen goes on after a rebuild.
        out.putInt("PendingRequestCode", pendingRequestCode);
        out.putInt("PendingRequestArg", pendingRequestArg);

        if (pendingItem != null)
        {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }

        out.putString("LastBad7Html", lastFailedHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown; otherwise
        // TrackInfoScrollY is not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        // refreshSpinning survives a rebuild under StartProgressWhenActionReady.
        out.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        // When the service is present, play hands it this screen's playlist first, then asks it to
        // play the playlist's current index, or 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                // The current index is the one prev and next move locally while the service plays
                // something else; example: pressing next twice then play starts two tracks further
                // on.
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, prev goes to the service; otherwise it only
            // moves this playlist's current index and redraws, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Same as prev: the local cursor advances with reason MANUAL and nothing starts
                // playing.
                playlist.advance(Playlist.AddReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast for
            // the new mode.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Hands the track at index to SetRingtoneService as the given sound type after checking
     * storage, the index, the stream type and telephony; each failed check shows a toast instead.
     */
    private void setMediaAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; the toast names the sound type through
        // getSoundTypeName.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (!mounted)
        {
            Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if (item != null)
            {
                // Live streams cannot be set at all, and a ringtone also needs hasTelephony();
                // notification and alarm sounds skip that check.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type.
                    Intent intent = new Intent(this,
                        SetRingtoneService.class);
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * setMediaAsSound is its caller, and each call to setMediaAsSound passes one of the three
     * constants.
     */
    private String getSoundTypeName(int type)
    {
        int id = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        if (tm == null)
            return true;

        int phoneType = tm.getPhoneType();

        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies mode to this playlist and to the service's playlist, stores it and optionally shows
     * a toast. Switching to SHUFFLE reshuffles; switching back to SEQUENTIAL only changes the mode
     * field.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage)
    {
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // A service playlist that is the same object as `playlist` was already shuffled above,
            // so it is not shuffled a second time.
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                if ((playlist == null) || !servicePlaylist.isSameInstance(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getPrefs();

        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // The options-menu entries pass null, so only the button toggles show a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode rather
     * than by editing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences sp = getPrefs();

        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    private void showToast(String message)
    {
        if ((message == null) || (message.length() == 0))
            return;

        // Created lazily with empty text, then reused for later messages.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Redraws the shuffle button: SHUFFLE tints it normalColor, SEQUENTIAL resets the icon and
     * tints it activeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int color = activeColor;

            switch (mode)
            {
                case SHUFFLE:
                    color = normalColor;
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;

                default:
                    color = activeColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws the repeat button: OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the
     * repeat-one icon; the final setColorFilter tints OFF with activeColor and both repeating
     * modes with normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color = activeColor;

            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the control bar's buttons and text. A color of -1 takes the text color of the toolbar
     * theme when one exists, otherwise normalColor keeps its previous value; activeColor is then
     * derived from normalColor for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // Take the color from the toolbar theme, if there is one.
            //
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                normalColor = color;
            }
        }
        else
        {
            normalColor = color;
        }

        // Example: without a toolbar theme activeColor equals normalColor, so the indicators look
        // the same in every mode.
        activeColor = normalColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null)
            title.setTextColor(normalColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(normalColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null)
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null)
            totalTime.setTextColor(normalColor);
    }

    /**
     * Plays the track at index through the service: marks it current locally, checks the adapter
     * has an item there, pushes the playlist and sends the play action with the index. Without a
     * bound service the same intent is used to bind, and the connection callback finishes the
     * setup.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The local current index moves even when nothing plays below.
            playlist.setCurrentIndex(index);
        }

        // playlistView is assigned in onCreate, before any path that reaches this method.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
 
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", index);

            startService(intent);

            // Indicate that we have no track title set yet.
            //
            trackTitleView = null;

            if (!serviceBound)
            {
                // The audio service has not been bound, so we need to bind to it.
                // After binding, we will do the rest of what we need to do in the
                // ServiceConnection.
                //
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                setupSeekBar();
            }
        }
    }

    /**
     * Enables and fills the seek bar for this playlist's track and installs the drag listener; the
     * bar is disabled when the service is absent or playing another playlist.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // Returns before the button update at the end, so the play and pause buttons keep their
        // previous state in this case.
        if ((audioService == null) || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        // Without a track the bar is only reset to zero; the listener is still installed below.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // trackTitleView is null after playTrack or onStop, which makes this the point where
            // the title is refreshed from the service.
            if (trackTitleView == null)
                setTrackTitle(audioService.getTrackTitle());

            int position = audioService.getPosition();
            String timeText = null;

            if (position != -1)
            {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                timeText = "0:00";
            }

            setCurrentTime(timeText);

            int totalTime = audioService.getDuration();
            timeText = null;

            if (totalTime != -1)
            {
                timeText = TimeFormatter.format(totalTime);
            }
            else
            {
                timeText = "0:00";
            }

            setTotalTime(timeText);

            // Starts the one-second progress poll only while the service is playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                    int progress,
                    boolean fromUser)
                {
                    // Only user drags act: the service seeks when it plays this playlist, and the
                    // time label follows the thumb either way.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        );

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Builds an OK/Cancel dialog whose two buttons share one listener, which tells them apart by
     * its which argument.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog =
            new AlertDialog.Builder(this).setMessage(message)
                   .setPositiveButton(android.R.string.ok, listener)
                   .setNegativeButton(android.R.string.cancel, listener)
                   .setOnCancelListener(cancelListener)
                   .create();

        dialog.show();
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before API 23 write-settings access is granted at install time, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the sound type and track in pendingRequestCode and pendingRequestArg and offers to
     * open the system write-settings screen with request code 50; onActivityResult continues from
     * there, and declining or cancelling clears both values.
     */
    private void requestWriteSettingsAndSetSound(int ringtoneType, int itemIndex)
    {
        // Save the parameters we need to call setMediaAsSound, and ask the user
        // for the WRITE_SETTINGS permission. Later, if we return, and the permission
        // has been granted, we will continue with the saved parameters.
        //
        pendingRequestCode = ringtoneType;
        pendingRequestArg = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's entry.
                            intent.setData(Uri.parse("package:com.dalrinor.bossanova.musikrelaksasi"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // No need to save pendingRequestCode/pendingRequestArg
                            // as we won't reach setMediaAsSound.
                            //
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // No need to save pendingRequestCode/pendingRequestArg
                    // as we won't reach setMediaAsSound.
                    //
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * Second step of setting a sound, which needs storage permission. When it is already granted,
     * type 1, 2 or 3 is mapped to the RingtoneManager constant and the sound is set; otherwise the
     * permission is requested with the type as request code, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestWriteAndSetSound(
        int ringtoneType,
        int itemIndex)
    {
        // Save the parameters we need to call setMediaAsSound, and ask the user
        // for the storage permission if needed. Once granted, setMediaAsSound
        // is called with the saved parameters.
        //
        pendingRequestCode = ringtoneType;
        pendingRequestArg = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // This branch runs only when storage permission is missing.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says an explanation is due, the user confirms first; the request
            // then reuses pendingRequestCode as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(
                                        Audio359403.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // No need to save pendingRequestCode/pendingRequestArg
                                    // as we won't reach setMediaAsSound.
                                    //
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // No need to save pendingRequestCode/pendingRequestArg
                            // as we won't reach setMediaAsSound.
                            //
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else
        {
            // Example: context group 2 arrives as ringtoneType 2 and becomes TYPE_NOTIFICATION.
            switch (ringtoneType)
            {
                case 1:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }


    /**
     * Builds the long-press menu for the row at position. Each group id names an action and each
     * item id is the position, which onContextItemSelected reads back as the track index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
            if (playlist == null)
                return;

            // An invalid position gets no menu entries at all.
            if (!playlist.isValidIndex(position))
                return;

            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the enabled flag.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The cache and player entries (11 to 19) appear where their handlers in
            // onContextItemSelected act: by what the cache holds for the track, and by whether it
            // is this playlist's current track in the player.
            if (item != null)
            {
                // Without a bound cache service CacheItem.empty() is used, so the cache-dependent
                // entries follow its state.
                CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean downloading = (cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING);
                // current is true only for this playlist's current row while the service holds
                // this playlist; audioService is non-null whenever current is true, which covers
                // the calls below.
                boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                // Example: a cacheable, non-live track that is neither kept nor queued nor
                // downloading gets both download entries; once kept, it shows delete (19) instead.
                if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.keep && !downloading)
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }

                // A queued or downloading track offers cancel instead of download.
                if (downloading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                // A track whose download failed gets the error-track variant (15).
                if (current && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                else
                    menu.add((cacheItem.state == CacheItem.CacheState.ERROR) ? 15 : 14, position, 0, R.string.audio_context_menu_play);

                // Stop appears for the current track unless the player is already stopped.
                if (current && !audioService.isStopped())
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                // Reset-position appears for the current track with a loaded track, or for any
                // track whose cache record has progress above 0.
                if ((audioService != null) && ((current && audioService.hasTrack()) || (cacheItem.progress > 0)))
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);

                // Delete appears only for a kept file.
                if (cacheItem.keep)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text for item: the title, then album, artist and year in parentheses joined by
     * commas, then the uri for a streamable item, all wrapped in the listening_to format. Example:
     * title "Rain", album "Live", year "1999" give "Rain (Live, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            nowPlayingText = item.title;

            if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasArtist)
                            nowPlayingText += ", " + artist;

                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;

                    nowPlayingText += ")";
                }

                if (item.isStreamable())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used, or an empty string when there is none.
                String uri = item.uri;

                if ((uri == null) || (uri.length() == 0))
                    uri = "";
                else
                    uri = item.uri;

                nowPlayingText = uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem src = menu.findItem(R.id.shuffle_mode);

        if (src != null)
        {
            SubMenu subMenu = src.getSubMenu();

            if (subMenu != null)
            {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                Playlist.PlaylistMode mode = getShuffleMode();
                int itemId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        src = menu.findItem(R.id.repeat_mode);

        if (src != null)
        {
            SubMenu subMenu = src.getSubMenu();

            if (subMenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh actions; a spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction, set for expandable playlists, decides whether the refresh action
        // exists at all.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startRefreshSpinner now finds refreshMenuItem and clears refreshSpinning.
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the item present its action view becomes the progress layout; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            // Start it once the menu item exists.
            refreshSpinning = true;
        }
    }

    /**
     * Clearing the action view restores the plain item, and any remembered request is dropped.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        refreshSpinning = false;
    }

    /**
     * Handles context-menu choices: sel is the track position stored as the item id, and the group
     * id picks the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int sel = item.getItemId();

        // An item id of -1 is passed to the base class.
        if (sel == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 is handled before the switch and returns true whether or not a playlist exists.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(sel);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // Stores the item and shows dialog 3; onPrepareDialog(3) starts the fetch, so
                    // reshowing the dialog after a rebuild fetches again.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:

                if (ringtoneMenuEnabled)
                {
                    // Without write-settings access the settings screen comes first; both paths
                    // lead to setMediaAsSound once access is granted.
                    if (canWriteSettings())
                        requestWriteAndSetSound(1, sel);
                    else
                        requestWriteSettingsAndSetSound(1, sel);

                    return true;
                }
                break;

            case 2:

                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestWriteAndSetSound(2, sel);
                    else
                        requestWriteSettingsAndSetSound(2, sel);

                    return true;
                }
                break;

            case 3:

                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestWriteAndSetSound(3, sel);
                    else
                        requestWriteSettingsAndSetSound(3, sel);

                    return true;
                }
                break;

            // Share builds a plain-text ACTION_SEND intent; a missing playlist or item shows a
            // toast and falls through to the final return.
            case 4:

                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(sel);

                        if (audioItem != null)
                        {
                            // The text comes from buildNowPlayingText, with the app name as
                            // fallback.
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            String toSend = (nowPlayingText.length() > 0) ?
                                nowPlayingText :
                                getString(R.string.listening_to,
                                    AppInfo.getName(this, appNameRes));

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Download, then play: the cache service receives a PendingIntent for AudioService's
            // PLAY action carrying the track index, playlist id, manager prefix, title and a
            // nested PendingIntent that reloads the playlist file.
            case 11:
            {
                // Download the track, then play it.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(sel);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // With flags 0, PendingIntent.getService returns an existing matching
                        // PendingIntent with its old extras when request code and intent match, so
                        // the IdGenerator values keep this download's extras apart from earlier
                        // ones as long as they differ.
                        int intentId = IdGenerator.next();

                        Playlist p = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent(
                            "com.dalrinor.bossanova.musikrelaksasi.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", sel);
                        autoPlayIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);

                        if (p != null)
                            autoPlayIntent.putExtra(
                                "com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_ID", p.id);

                        autoPlayIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio359403_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                            autoPlayIntent.putExtra(
                                "com.dalrinor.bossanova.musikrelaksasi.extra.TITLE", title);

                        // The nested PendingIntent wraps the manager's load intent for the
                        // playlist file.
                        Intent loadIntent = Audio359403_PlaylistManager.createLoadIntent(
                            this, "Audio359403_playlist.json");

                        // A second IdGenerator value keeps this PendingIntent separate from the
                        // outer one.
                        autoPlayIntent.putExtra(
                            "com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                            PendingIntent.getService(
                                this, intentId, autoPlayIntent, 0);

                        if (pendingIntent != null)
                        {
                            // Calls the cache service directly when bound; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(
                                    audioItem.uri,
                                    false,
                                    true,
                                    pendingIntent
                                );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra(
                                    "com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra(
                                    "com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }

                        // Reached when getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Download without playing: queueDownload when bound, otherwise a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
            {
                // Download the track only.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(sel);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra(
                            "com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI",
                            audioItem.uri);
                        downloadIntent.putExtra(
                            "com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY",
                            false);

                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the case breaks to the final
            // return.
            case 13:
            {
                // Cancel a download.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(sel);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Play from the menu; 15 is the entry added for a cache ERROR state and behaves the
            // same as 14.
            case 14:
            case 15:

                playTrack(sel);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop check again that the row is still the service's current track, since
            // playback may have moved on after the menu was built.
            case 16:

                // Pause
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(sel))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
                break;

            case 17:

                // Stop
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(sel))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
                break;

            // For the current track the player seeks to 0 and the cached progress resets; for any
            // other row only the cached progress resets.
            case 18:

                // Rewind to the start of the track.
                if ((audioService != null) && (playlist != null))
                {
                    boolean needRecyclerUpdate = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(sel))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(sel), 0);
                        }

                        needRecyclerUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // A non-current row needs the cache service, since its stored progress is
                        // all there is to reset.
                        audioCacheService.setItemProgress(playlist.getUri(sel), 0);
                        needRecyclerUpdate = true;
                    }

                    if (needRecyclerUpdate)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file directly when bound, or through a DELETE intent otherwise.
            case 19:
            {
                // Delete the cached file.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(sel);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra(
                            "com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI",
                            audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break, such as a disabled entry or a missing item, still report the selection
        // as handled.
        return true;
    }

    /**
     * Handles toolbar actions; ids left unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, so refreshPlaylistAdapter can scroll back to it
            // once the expanded playlist arrives.
            case R.id.refresh:

                savePreferences();
                requestPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle entries act but leave handled false, so the base class sees them as
            // well.
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            // Prefers the service's current title, unless it is the no_track string, plus the uri
            // for a streamable item; without a service track it builds the text from this
            // playlist's current item, and without either it falls back to the app name.
            case R.id.share:

                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();

                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    boolean isStreamable = (currentItem != null) &&
                        currentItem.isStreamable();

                    if (isStreamable)
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += currentItem.uri;
                    }
                }
                else
                {
                    // A current index of -1 means no track, so the fallback text is used.
                    if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                    {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Example: with nothing playing and no current index, the text is listening_to
                // formatted with the app name.
                String toSend = (nowPlayingText.length() > 0) ?
                                    nowPlayingText :
                                    getString(R.string.listening_to, AppInfo.getName(this, appNameRes));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(sendIntent);

                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Request 50 is the return from the write-settings screen: with access granted and a request
     * pending, the storage step follows; without access the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen.
        //
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must be set; after a rebuild they come from the saved state.
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                    requestWriteAndSetSound(pendingRequestCode, pendingRequestArg);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types stored by requestWriteAndSetSound; the track index
     * comes from pendingRequestArg.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted and counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setMediaAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setMediaAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setMediaAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, and also for codes passed to the base class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Managed dialogs: onCreateDialog runs the first time an id is shown or after removeDialog,
     * and onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Inflated without a parent since the dialog hosts it; kept so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing by OK or by cancelling both clear showingTrackInfo.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running fetch is cancelled here; the dialog is then removed so it
                        // is recreated for the next track.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 it copies the track-info fields into the dialog, showing each section only when its
     * text is non-empty; for id 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleView != null)
            {
                // An empty or missing title shows track_has_no_title.
                titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Heading, divider line and text of a section are shown or hidden together; album,
            // year, trackInfoShoutcast and description follow the same pattern.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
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

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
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

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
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

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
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

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position once laid out.
                    //
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    // Posted so the offset applies after layout; it is only done when a
                    // description exists.
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable() {
                            @Override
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
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            // Three ways to get info: a live stream runs LoadTask, an asset is read by
            // AssetInfoTask, anything else goes to RemoteInfoTask.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null)
            {
                // pendingItem is assigned again before each fetch so onSaveInstanceState can store
                // it while the fetch runs.
                if (audioItem.type.isLiveStream())
                {
                    // A live stream is fetched only when its address differs from lastFailedHtml;
                    // otherwise the dialog shows empty metadata at once.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;

                        LoadTask streamTask = new LoadTask(new AudioTrackLoadListener(this, audioItem));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // TrackMetadata.empty() makes showTrackInfo show the title alone.
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                pendingItem = audioItem;

                // Runs when tags arrive: the pending state is cleared at once and the dialog
                // switch is posted to the handler. A null info leaves every field null, so the
                // title falls back to the item's title.
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        final String title = (info != null) ? info.title : null;
                        final String album = (info != null) ? info.album : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String year = (info != null) ? info.year : null;
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // The progress dialog is removed before dialog 2 is shown.
                                    removeDialog(3);

                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                        title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened at the playlist folder joined with the uri. Example: folder
                // "f" and uri "a.mp3" give the path "f/a.mp3"; with no folder the path is "a.mp3".
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;

                    try
                    {
                        String fileName = audioItem.uri;
                        // No playlist while it loads again after a rebuild.
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                        // openFd throws IOException when the asset cannot be opened, handled
                        // below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An unreadable asset shows the dialog with the item title only.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item is fetched by its uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // after it is shown, with the "unable to get track info" toast.
            if (handler != null)
            {
                handler.post(new AudioTrackInfoErrorTask(this));
            }
        }
    }

    /**
     * A background color of -1 means none, leaving the control bar's background unchanged; the
     * foreground color goes to applyThemeColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Loads the ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio359403_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Example: yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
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
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Brings the cache in line with the playlist once both the cache service and the playlist are
     * there; onStop cancels it.
     */
    private void startCacheSync()
    {
        // Starts only with both playlist and cache service present; it is called on cache
        // connection, on the cache LOADED broadcast, and after each loaded or expanded playlist.
        if ((playlist != null) && (audioCacheService != null))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and, when the audio
     * service is present, with what it plays; the result tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio359403 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateAdapter = false;

            // Without both objects there is nothing to check, and the rows are not redrawn.
            if ((activity.playlist == null) ||
                (activity.audioCacheService == null))
            {
                if (activity.playlist != null)
                {
                }

                return new Boolean(false);
            }

            // Read once per run; with caching disabled, every kept or downloaded file counts as
            // missing.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                // For another playlist the comparison item is AudioItem.empty().
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                AudioItem audioItemCurrentlyPlaying =
                    isSamePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int count = activity.playlist.size();

                // Stops early when cancelled, leaving later entries unchanged.
                for (int index = 0; (index < count) && !isCancelled(); ++index)
                {
                    AudioItem audioItem = activity.playlist.getItem(index);

                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;

                    // matches against the service's current item marks the one row that takes live
                    // player state below.
                    boolean isPlayingCurrent =
                        audioItem.matches(audioItemCurrentlyPlaying);

                    // Entries without a cache record skip the file checks but can still take the
                    // player-state update below.
                    if (activity.audioCacheService.hasItem(uri))
                    {
                        CacheItem cacheItem =
                            activity.audioCacheService.getCacheItem(uri);

                        // A kept entry whose file is gone, or checked while caching is off, loses
                        // its keep flag.
                        if (cacheItem.keep)
                        {
                            boolean fileFound = 
                                cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                            if (!fileFound)
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                updateAdapter = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A downloaded entry becomes kept when its file exists, or NONE when
                            // it does not; the rows are redrawn either way.
                            boolean fileFound =
                                cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

                            if (fileFound)
                            {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                // Could not find the file, set the item
                                // state to NONE.
                                //
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            updateAdapter = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, a QUEUED entry is queued again, but only for a
                        // cacheable, non-live track.
                        if (autoCache && (state == CacheItem.CacheState.QUEUED))
                        {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                activity.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) ||
                                 (state == CacheItem.CacheState.STREAMING))
                        {
                            // Not the current item, so show it as stopped.
                            //
                            if (!isSamePlaylist || !isPlayingCurrent)
                            {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the current one is reset to STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updateAdapter = true;
                            }
                        }
                    }
                    
                    // The current track's record follows the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused; a stopped player leaves it as it is.
                    if (isSamePlaylist && isPlayingCurrent)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }

                            updateAdapter = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            // A player that is neither playing nor paused changes nothing here.
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            updateAdapter = true;
                        }
                    }
                }
            }
            else
            {
                // Without an audio service only the cached files can be
                // checked.
                //
                int count = activity.playlist.size();

                // Same file checks as above, without the player-state steps.
                for (int index = 0; (index < count) && !isCancelled(); ++index)
                {
                    AudioItem audioItem = activity.playlist.getItem(index);

                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;

                    if (activity.audioCacheService.hasItem(uri))
                    {
                        CacheItem cacheItem =
                            activity.audioCacheService.getCacheItem(uri);

                        if (cacheItem.keep)
                        {
                            boolean fileFound = cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                            if (!fileFound)
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                updateAdapter = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean fileFound = cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

                            if (fileFound)
                            {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            updateAdapter = true;
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object.
            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateAdapter = (Boolean)result;

            // Runs on the main thread; the rows are redrawn only when something changed and the
            // task was not cancelled.
            if (!isCancelled() && updateAdapter && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
