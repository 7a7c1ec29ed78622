/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, playing through a bound AudioService and downloading through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio359779_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * undoes this and saves the playlist. syncServicePlaylist and the service connection reconcile the
 * activity's playlist with the service's, and player broadcasts count only while
 * isPlayingThisPlaylist holds. Row context menus add system sound, share, cache, player and track
 * info actions.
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
 * Listens to the control buttons through onClick, and to list rows through the two PlaylistAdapter
 * callbacks: onItemClick for a tap and onCreateItemContextMenu for a long press.
 * onContextItemSelected then acts on the chosen entry.
 */
public class Audio359779 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys under which onSaveInstanceState stores lastBadHtml and the pending track-info
     * item; onCreate reads both back.
     */
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Ids for the managed dialogs. showDialog creates a dialog once through onCreateDialog and
     * runs onPrepareDialog before each display. removeDialog discards it, so the next showDialog
     * builds it again.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Sent as the PLAYER_TYPE extra on the play and start intents to AudioService.
     */
    private static final int PLAYER_TYPE_LOCAL = 0;

    /**
     * Each context-menu entry carries one of these as its group to pick the action, and the row
     * index as its item id. onContextItemSelected therefore needs no other state to know which
     * track was chosen. The track info group is handled outside the switch there, and unlisted
     * groups go to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ERROR_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_EJECT_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

    /**
     * Registered in onStart for nine cache actions, but reacts to the LOADED broadcast alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache index that is loaded after the service connected is synced as well.
            if ("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // startCacheSync does nothing until both the playlist and the bound cache service
                // exist. A cache that loads early is therefore synced later, from the connection
                // callback or a playlist broadcast.
                startCacheSync();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the load, expand and save requests this activity sends to
     * Audio359779_PlaylistManager. The new playlist is not carried in the intent; it is read from
     * the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old activity playlist. It is true when the service has no
                // playlist or already holds this one, and in that case the loaded copy is handed
                // to the service below.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from the preferences first, so the loaded playlist takes the
                // user's current shuffle and repeat settings rather than whatever it was saved
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio359779_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Pushed to the service before the list is redrawn, so the service's current
                    // track index is carried into the new copy and the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now holding the current modes, is written back to the
                    // same json file through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Rebinding updates the seek bar range, position and buttons for the new
                    // playlist object. It disables the seek bar when the service plays something
                    // else.
                    bindPlayerControls();

                    // A player paused on this playlist gets its blinking elapsed-time label
                    // restarted, as the Paused state broadcast would do.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        if ((playerState == AudioService.PlayerState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved file, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for a loaded playlist. No save request follows, because the expand
                // intent asked the manager to save after expanding.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio359779_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, ending the refresh spinner started by
                // expandPlaylist.
                hideRefreshItem();
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved.
            } else if ("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; Enum.valueOf throws IllegalArgumentException
                // for a name that PlaylistStatus lacks. Of the errors, only an expand failure
                // changes the screen, by stopping the refresh spinner.
                String statusText = intent.getStringExtra(
                        "com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's state, position, now-playing text and errors onto the controls and the
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only react while the service is playing this activity's playlist.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED".equals(action)) {
                    String currentStateExtra = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.STATE");
                    intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the STATE extra is absent and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlayerState currentState = AudioService.PlayerState.valueOf(currentStateExtra);
                    switch (currentState) {
                        // A new track starts: the pause button shows, and the seek bar and elapsed
                        // time go back to zero. The blink from a pause is stopped and the label
                        // forced visible, since a stopped blink could leave it hidden.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Rebinding sets the seek bar's maximum to the new track's duration
                            // and starts the once-a-second progress updates.
                            bindPlayerControls();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The blinking elapsed-time label marks a pause; Preparing, Playing and
                        // Stopped stop it again.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop clears the seekBar field, so a Stopped broadcast after a
                            // restart looks the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A real title left from the last track is blanked, while the no_track
                            // placeholder is kept. statusText holds whatever setTrackTitle last
                            // showed.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so the adapter can mark the
                    // playing track. recyclerView is set in onCreate, before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position extra that is not present reads as 0, moving the seek bar to
                        // the start.
                        int currentPosition = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to the no_track placeholder. When the player is
                    // stopped and a real title is on screen, the new text is blanked instead.
                    // Example: with statusText "Rain" and the player Stopped, an incoming "Waves"
                    // leaves the title empty.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on track change.
                } else if ("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR".equals(action)) {
                    // An error message takes the title's place; a broadcast without one leaves the
                    // title as it was.
                    String errorMessage = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    static private final String KEY_EVENT_ID = "Audio";
    /**
     * "Audio".toLowerCase() gives "audio", so KEY_EVENT ends up as "audio_event".
     */
    static private final String KEY_EVENT_PREFIX = KEY_EVENT_ID.toLowerCase() + "_";
    static private final String KEY_EVENT = KEY_EVENT_PREFIX + "event";

    static private boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    static private AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for buttons and texts, and for the shuffle and repeat indicators when their mode is on.
     * applyThemeColors sets it from the theme or the swatch.
     */
    private int normalColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from normalColor.
     */
    private int activeColor;
    /**
     * Last text given to setTrackTitle, kept across rebuilds. The receiver compares it with
     * no_track to decide whether a stopped player's title is blanked.
     */
    private String statusText;

    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop. That is what keeps a second onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Both service references come from the binder in the connection callbacks. Code that uses
     * them checks for null because the bind completes later.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True from the bindService call until onStop, so onStart does not bind twice while
     * onServiceConnected is still outstanding.
     */
    private boolean serviceBinding;
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; playTrack binds again
     * while it is false.
     */
    private boolean serviceBound;
    /**
     * Holds the return of bindService and is then set by the connection callbacks; onStop unbinds
     * when it is true.
     */
    private boolean cacheBound;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private CacheStatusListener listener;
    private LocalBroadcastManager broadcastManager;


    /**
     * Switches for the row context-menu entries and the options-menu share item; the constructor
     * sets all five to true. The ringtone entry also needs hasPhone.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * Views cached on first use through findViewById. onStop nulls seekBar and titleView, so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * View of the track info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog and its scroll offset. They survive a rebuild through the
     * instance state, and a null or empty string hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A system-sound request waiting for permission: code 1 is ringtone, 2 notification and 3
     * alarm, stored with the row index. A -1 in either field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * The track whose info is being fetched. onPrepareDialog reads it to start the lookup, and it
     * is saved so a rebuild can resume.
     */
    AudioItem pendingItem;

    /**
     * True while the info dialog should be up; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    AsyncTask<?, ?, ?> pendingTask;
    /**
     * A string stored by TrackLookupListener.onLookupError; hasNewHtml skips the stream lookup for
     * a stream whose URI equals it. Declared volatile, so a write from the lookup callback is seen
     * by any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast;

    /**
     * Set in onCreate for a fresh launch not opened from the notification. refreshList or the
     * connection callback then tries track 0 once.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It wins over
     * autoPlayPending and is reset to -1 after one try.
     */
    private int autoPlayTrack;
    private int rotation;
    /**
     * Set true when the activity is retained across a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    /**
     * The playlist shown. After the connection callback adopts the service's object, this may be
     * that same instance, so a change made to it by either side is seen by both.
     */
    private Playlist playlist;
    private PlayerType playerType;

    /**
     * The options-menu refresh item; it holds a progress action view while the playlist manager is
     * expanding.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. Expandable playlists go
     * through the manager and are saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Resource id of the app name, -1 until onCreate looks it up; used in the share text
     * fallbacks.
     */
    int appNameRes;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    private Blinker blinker;
    private boolean textBlinkOn;
    private final Handler handler;
    private Runnable progressRunnable;
    /**
     * Latest cache sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Sentinels of -1 mark an empty pending request, no autoplay track, an unknown rotation and an
     * app name not yet looked up.
     */
    public Audio359779() {
        super();
        appNameRes = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;

        toast = null;

        // Both tints start at the same fixed value and are replaced in applyThemeColors.
        normalColor = -536870913;
        activeColor = -536870913;

        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;

        textBlinkOn = false;
        // A Handler built without a Looper uses the constructing thread's Looper. For an activity
        // that is the main thread, so runnables posted to it run on the UI thread.
        handler = new Handler();

        autoPlayTrack = -1;
        rotation = -1;

        // Each tick flips the elapsed-time label between visible and invisible; this is the blink
        // shown while playback is paused.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // The label's visibility flips on each tick, so one full on-and-off blink takes
                // two ticks. The flag is left alone while the view is not found.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    textBlinkOn = !textBlinkOn;
                }
            }
        });
        // Updates the seek bar and elapsed time once a second while playing
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        // A position of -1 from the service is shown as 0:00.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        // The runnable reposts itself only while the service is playing, so the
                        // chain ends on pause or stop; bindPlayerControls starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track: the title, then album, artist and year in brackets
     * separated by ", ", then the URI when the item is streamable. With no title, the URI alone is
     * used. Example: title "Rain" and artist "Trio", with no album or year, give "Rain (Trio)".
     * The result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String rawTitle = item.title;
            if ((rawTitle != null) && (rawTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket is added only when one of the three is present, so a title alone
                // stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    rawTitle += " (";
                    if (hasAlbum) {
                        rawTitle += album;
                        if (hasArtist) {
                            rawTitle += ", " + artist;
                        }
                        if (hasYear) {
                            rawTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        rawTitle += artist;
                        if (hasYear) {
                            rawTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        rawTitle += year;
                    }
                    rawTitle += ")";
                }
                nowPlaying = rawTitle;
                // Streamable tracks carry their URI so the recipient can open the stream.
                if (item.isStreamable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if ( (uri != null) && (uri.length() > 0) ) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE if it is not granted. A rationale
     * dialog comes first when the platform asks for one; otherwise the request goes straight out.
     * The answer arrives in onRequestPermissionsResult, which uses pendingTrackIndex. When the
     * permission is already held, the sound is set at once and the pending state cleared.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio359779.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the pending request, so
                                        // onActivityResult cannot resume it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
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
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the same
            // mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load this screen's json playlist, passing a maximum age in milliseconds.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the playlist and
     * PLAYLIST_NOT_LOADED by expanding it.
     */
    private void loadPlaylist(long maxAge_ms) {
        Intent loadIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.LOAD",
                null,
                this,
                Audio359779_PlaylistManager.class);
        loadIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
                "Audio359779_playlist.json");
        loadIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_ms);
        startService(loadIntent);
    }

    /**
     * Called with a stream's metadata when a live-stream lookup ends, or with
     * TrackMetadata.empty() when the lookup is skipped. The pending task and item are cleared at
     * once. The dialog work is posted to the UI handler, so it runs on the main thread whichever
     * thread called.
     */
    void completeTrackLookup(final AudioItem item, final TrackMetadata data) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The empty case is detected by reference against TrackMetadata.empty(). A
                    // current song is added after a blank line: "Radio" with song "Waves" gives
                    // "Radio", two line separators, then "Waves".
                    if ((data != null) && (data != TrackMetadata.empty())) {
                        String newLineChars = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLineChars + newLineChars + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream status section has five lines: online state, current and
                        // unique listeners, peak, maximum and bitrate. They are joined with the
                        // platform line separator.
                        trackInfoShoutcast = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLineChars +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newLineChars +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + newLineChars +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + newLineChars +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared because the stream lookup supplies none
                    // of them, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog was removed above, so the info dialog takes its place.
                    // showingTrackInfo lets onPrepareDialog fill the view.
                    showDialog(DIALOG_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    void clearPendingTask() {
        pendingTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * The shuffle icon is tinted normalColor when shuffle is on, and activeColor when it is off or
     * the mode is unknown. A null mode throws from the switch.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service playlist, shuffling each when the
     * mode is SHUFFLE. The service playlist is shuffled only when it is a different object, so a
     * shared instance is not shuffled twice. The mode is then stored as PLAYLIST_MODE, and a toast
     * is shown for a non-empty message.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.PlaylistMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the mode before returning; getShuffleMode and onPrepareOptionsMenu
                // read it from here.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in normalColor,
     * and ALL_TRACKS the plain icon in normalColor. Unknown values look like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the activity playlist. REPEAT_MODE is then stored, so
     * getRepeatMode returns it afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Dismissing with back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isActive is true and the
     * service plays this playlist. Example: isActive true while the service plays another playlist
     * still shows play.
     */
    private void updatePlayButtons(boolean isActive) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive && isPlayingThisPlaylist()) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive && isPlayingThisPlaylist()) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise it checks
     * whether a file exists at the path the cache service gives for it.
     */
    private boolean cacheFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Explains the request in a dialog, then opens the system screen that grants WRITE_SETTINGS to
     * this package, with request code 50. onActivityResult checks the outcome and moves on to the
     * storage permission.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalrinor.bossanova.musikrelaksasi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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

    /**
     * Hands newPlaylist to the service while keeping the service's playback position. If the
     * service already holds a different object, that object must describe the same playlist;
     * otherwise the method returns and the service keeps its own. The current track index is
     * carried over, the player state copied and startIndex reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service's object is the activity's field, the index is already shared
                // and nothing needs carrying.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // When isValidIndex rejects the index, newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * From API level 23, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; lower levels need nothing here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Null or empty messages are ignored. One Toast is created lazily and reused, with its text
     * replaced for each message.
     */
    private void showToast(String message) {
        if ( (message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A device reports itself as phoneless through PHONE_TYPE_NONE; a null TelephonyManager is
     * treated as a phone. The result hides the ringtone entry and refuses to set a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A themeAttr of -1 means normalColor is derived from the toolbar theme's text colour; any
     * other value is used as the colour itself. activeColor is the theme's inactive variant of
     * normalColor, or normalColor when no toolbar theme is set. Both tints are then applied to the
     * controls found in the layout.
     */
    private void applyThemeColors(int themeAttr) {
        if (themeAttr == -1) {
            int activityThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, normalColor keeps its previous value.
            if (activityThemeAttr != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activityThemeAttr));
            }
        } else {
            normalColor = themeAttr;
        }
        activeColor = normalColor;
        int activityThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (activityThemeAttr != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, activityThemeAttr), normalColor);
        }
        ImageView btn_play = (ImageView) findViewById(R.id.play);
        if (btn_play != null) {
            btn_play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btn_pause = (ImageView) findViewById(R.id.pause);
        if (btn_pause != null) {
            btn_pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(normalColor);
        }
        TextView time_view = (TextView) findViewById(R.id.time_current);
        if (time_view != null) {
            time_view.setTextColor(normalColor);
        }
        ImageView btn_prev = (ImageView) findViewById(R.id.prev);
        if (btn_prev != null) {
            btn_prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btn_next = (ImageView) findViewById(R.id.next);
        if (btn_next != null) {
            btn_next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total_view = (TextView) findViewById(R.id.time_total);
        if (total_view != null) {
            total_view.setTextColor(normalColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and the indexed item
     * exist, that the item is not a live stream, and that a ringtone is set only on a device with
     * a phone. The first failed check shows a toast. Otherwise SetRingtoneService is started with
     * the item, the playlist's folder and the RingtoneManager type.
     */
    private void setAsSystemSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) :
                    null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks index as current in the activity playlist, hands that playlist to the service and
     * sends it a play intent for the track. Nothing is sent while the service is unbound, though
     * the index still moves. titleView is cleared so the next bindPlayerControls reloads the title
     * from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter. refreshList keeps the adapter on the same playlist,
        // so the index means the same row.
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Autostart is turned off before the explicit play request.
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                // If the bind is not done yet, binding here leads to onServiceConnected, which
                // rebinds the controls; otherwise they are rebound now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlayerControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    static private String getEventKey() {
        return KEY_EVENT;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other type.
     */
    private String getSoundTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * statusText is updated even when the title view is not found, so the text can be restored
     * after a rebuild.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Seeds the manager with an empty playlist describing this screen: its asset folder, automatic
     * source, the current modes, and the class name as id. The intent names the four resource
     * arrays, the json file and SAVE_AFTER_EXPANDING true. PlaylistManagerReceiver handles the
     * PLAYLIST_EXPANDED or ERROR answer, and the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio359779_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio359779/playlist_827291_495624_359779";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist expanderList = builder.build();
        Audio359779_PlaylistManager.setCurrentPlaylist(expanderList);
        expandIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio359779_track_files);
        expandIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio359779_track_titles);
        expandIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio359779_track_descriptions);
        expandIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio359779_track_types);
        expandIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
                "Audio359779_playlist.json");
        expandIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list, restores the scroll position and runs a pending autoplay.
     * The adapter is created on the first call and given the new playlist after that. Autoplay
     * needs the service; without it the flags stay set and onServiceConnected handles them.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter ada = recyclerView.getAdapter();
        if (ada == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio359779);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)ada;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState; a first visit
            // scrolls to 0.
            int oldIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // An explicit track from the launching intent takes priority over the default autoplay
            // of track 0; both play only when the service is stopped, or paused on a different
            // playlist.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is tried once, even when the service's state blocks playback.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the getPreferences
     * file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalrinor.bossanova.musikrelaksasi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, with OFF as default; Enum.valueOf throws for a stored name that
     * RepeatMode lacks. The playlist, service and OFF fallbacks apply only when the preferences
     * come back null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first completely visible row for refreshList to scroll back to. When no row is
     * completely visible the index is -1 and 0 is saved instead. The playlist's player state and
     * current index are saved too. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if ((layoutManager != null)) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with this one,
     * whether or not it is the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before the menu exists there is no item to animate, so the request is kept in
     * progressWhenReady and applied in onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, and disables it and returns unless the service
     * plays this playlist. With a track loaded, it sets the maximum to the duration and shows
     * position and total time, with -1 shown as 0:00. It starts the once-a-second updates while
     * playing, then installs the drag listener and sets the play and pause buttons.
     */
    private void bindPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is pulled from the service only when titleView is null, which
                // playTrack and onStop arrange.
                if (titleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                String timeText = null;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int totalDuration = audioService.getDuration();
                timeText = null;
                if (totalDuration != -1) {
                    timeText = TimeFormatter.format(totalDuration);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBarRaw, int progress, boolean fromUser) {
                    // Only user drags seek; progress set in code reports fromUser false and is
                    // ignored. The time label follows the thumb even when the service has moved to
                    // another playlist.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }
    }

    /**
     * The intent names only the file. The playlist itself reaches the manager through its static
     * current-playlist slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.action.SAVE",
                null,
                this,
                Audio359779_PlaylistManager.class);
        saveIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME",
                "Audio359779_playlist.json");
        Audio359779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Play hands the service this playlist and plays its current index, or 0 without a playlist.
     * Previous and next go through the service when it plays this playlist; otherwise they only
     * move this playlist's cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row; every entry carries the row index as its item id and
     * its action as the group. Example: the current track of this playlist, while playing, gets
     * Pause, Stop and Reset position next to the sharing and sound entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // A row outside the playlist gets no menu at all.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The cache and player entries appear where their handlers in onContextItemSelected act:
        // by what the cache holds for the track, and by whether it is this playlist's current
        // track in the player.
        if (item != null) {
            // Without the cache service CacheItem.empty() is used, so the menu is built as for a
            // track the cache knows nothing about.
            CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
            boolean downloading = (cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING);
            // current means this playlist is in the service and the row is its current index.
            boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.keep && !downloading) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            if (current && audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_GROUP_PAUSE_TRACK, index, Menu.NONE, R.string.audio_context_menu_pause);
            } else {
                // A track whose download failed gets the error-track variant.
                menu.add((cacheItem.state == CacheItem.CacheState.ERROR) ? CONTEXT_MENU_GROUP_PLAY_ERROR_TRACK : CONTEXT_MENU_GROUP_PLAY_TRACK,
                        index, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (current && !audioService.isStopped()) {
                menu.add(CONTEXT_MENU_GROUP_STOP_TRACK, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // With the service bound, Reset position is offered for the current track when a track
            // is loaded, or for any track whose cache entry records progress.
            if ((audioService != null) && ((current && audioService.hasTrack()) || (cacheItem.progress > 0))) {
                menu.add(CONTEXT_MENU_GROUP_EJECT_TRACK, index, Menu.NONE, R.string.audio_context_menu_reset_position);
            }
            // A track kept in the cache can be deleted from it.
            if (cacheItem.keep) {
                menu.add(CONTEXT_MENU_GROUP_DELETE_TRACK, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359779_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parentChecker whether the parent is reachable under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the WRITE_SETTINGS screen opened by
     * requestSettingsPermission. If writing is now allowed and a request is pending, the flow
     * continues to the storage permission step; otherwise the request is dropped. Every result is
     * still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row index set by onCreateItemContextMenu, and the group is the action. A
     * handled group returns true even after a break from the switch when its conditions fail, so
     * only unknown groups and NO_POSITION reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            if (groupId != CONTEXT_MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case CONTEXT_MENU_GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            // Setting a system sound needs WRITE_SETTINGS and storage permission.
                            // The settings screen comes first when writing is not yet allowed, and
                            // onActivityResult then moves on to storage.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, index);
                            } else {
                                requestSettingsPermission(1, index);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, index);
                            } else {
                                requestSettingsPermission(2, index);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                            } else {
                                requestSettingsPermission(3, index);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_SHARE_TRACK:
                        if (shareEnabled) {
                            int errorMessageIndex;
                            Intent sharingIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareBody;
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    if (nowPlaying.length() != 0) {
                                        shareBody = nowPlaying;
                                    } else {
                                        shareBody = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                                    }
                                    sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                } else {
                                    errorMessageIndex = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorMessageIndex, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorMessageIndex = R.string.error_no_playlist;
                                Toast.makeText(this, errorMessageIndex, Toast.LENGTH_LONG).show();
                            }
                            if (sharingIntent != null) {
                                startActivity(sharingIntent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // IdGenerator.next() supplies the request codes. The system treats
                                // PendingIntents with equal intents and the same request code as
                                // one, so distinct codes keep separate downloads' autoplay intents
                                // apart.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;
                                // The play intent holds what AudioService gets once the download
                                // finishes: the row index, player type, playlist id, the manager's
                                // action prefix, and the title when present. It also carries a
                                // PendingIntent that loads this playlist's json file.
                                Intent playIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                                if (playlist != null) {
                                    playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio359779_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio359779_PlaylistManager.createLoadIntent(this,
                                        "Audio359779_playlist.json");
                                playIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the download and autoplay intent
                                    // directly. Otherwise the cache service is started with a
                                    // DOWNLOAD action carrying the URI and AUTOPLAY true.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Queues the download through the bound service, or starts the
                                // cache service with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    case CONTEXT_MENU_GROUP_PLAY_ERROR_TRACK:
                        playTrack(index);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                        // Pause and stop re-check that the row is still the current track of this
                        // playlist in the service, since the menu was built earlier.
                        if ((audioService != null) &&
                                (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_STOP_TRACK:
                        if ((audioService != null) &&
                                (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    case CONTEXT_MENU_GROUP_EJECT_TRACK:
                        // For the current track, the service seeks to 0 and the cache progress is
                        // reset. For another track, only the cache progress is reset, which needs
                        // the bound cache service. The list is redrawn when something changed.
                        if ((audioService != null) && (playlist != null)) {
                            boolean itemRevived = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                                itemRevived = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                    itemRevived = true;
                                }
                            }
                            if (itemRevived) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Deleting goes through the bound cache service, or starts it with a DELETE
                    // action for the URI.
                    case CONTEXT_MENU_GROUP_DELETE_TRACK:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCacheFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info stores the row's item as pendingItem before showDialog, because
                // onPrepareDialog reads it to pick and start the lookup. With no playlist or no
                // item, nothing is shown, yet the method still returns true.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates both ServiceConnections before onStart binds them, wires the controls, restores
     * saved state, then obtains the playlist. When the playlist manager is idle, an expandable
     * playlist is loaded from its json file and any other playlist is built from resources at
     * once. When the manager is busy, its answer arrives through PlaylistManagerReceiver once
     * onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359779_activity_title);

        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceRef.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

                // Controls are rebound now that the service is known, which enables the seek bar
                // when it plays this playlist.
                bindPlayerControls();

                // Restarts the pause blink for a service found paused at connection time.
                if (audioService.getPlayerState()
                        == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Sync service playlist to activity playlist
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with a missing or empty playlist is given this one, so play
                    // requests have something to play.
                    if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                        // Give the service this playlist if it has none
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's object is adopted, so both sides share one instance and a
                        // change either side makes is seen by the list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Autoplay waits until the service is bound, because playTrack does nothing
                    // without it. As in refreshList, it plays only when the service is stopped, or
                    // paused on a different playlist.
                    final boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // Selects audio_cache.dat as the active cache index and passes this screen's own
                // cache file to mergeAndDeleteCache. It then syncs the playlist against the cache.
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Audio359779_cache.dat");
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // A lost cache connection also drops the status listener.
                cacheBound = false;
                listener = null;
            }
        };

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ViewStub's own id on the inflated layout so
            // findViewById(R.id.music_controls) still finds it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the value lives only as long as this instance.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameResId(this);
        }

        // Set when a track-info request was pending at save time, so the load below passes a
        // maximum age of 0 instead of 86400000 ms.
        boolean keepInfo = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                keepInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only for a fresh start that did not come from the notification. A rebuild,
        // or a return from the notification, keeps the current playback.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        if (!Audio359779_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359779_track_types, R.array.Audio359779_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start gives a maximum age of 86400000 ms, which is 24 hours. A
                // rebuild while the info dialog is open or being fetched gives 0.
                loadPlaylist(showingTrackInfo || keepInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio359779/playlist_827291_495624_359779";
                builder = builder.withResources(
                        this,
                        R.array.Audio359779_track_files,
                        R.array.Audio359779_track_titles,
                        R.array.Audio359779_track_descriptions,
                        R.array.Audio359779_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // A non-expandable playlist is complete at once, so the list is filled without a
                // manager round trip.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // During a manager job only a fresh start recomputes expandability; a rebuild keeps
            // the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio359779_track_types, R.array.Audio359779_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio359779_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. Closing it by OK or cancel clears showingTrackInfo.
     * The progress dialog is indeterminate, and cancelling it cancels the running lookup and
     * discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // With no task running, cancelling leaves pendingItem and the dialog as
                        // they are.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed. The refresh item is
     * kept only when refreshNeeded is set, and a spinner requested earlier is applied to it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        MenuItem shareItem = null;
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running metadata task is cancelled and the references are dropped; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's track title, skipping the no_track placeholder,
     * plus the URI for a streamable item. Without a loaded track it uses the playlist's current
     * item, and with neither it uses the app name. Refresh saves the scroll position before
     * expanding again.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent sharingIntent;
        String shareBody = "";
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.share:
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStreamable()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareBody = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }
                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries set the mode but still pass the selection on to the
                // superclass.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are consumed only when a playlist exists; otherwise the
                // superclass gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved every time the screen leaves the front, so
        // refreshList can restore them.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For the info dialog, the artist, album, year, stream status and description sections each
     * show their heading, rule and text when the string is non-empty. Otherwise all three are
     * hidden. When the description shows, its scroll offset is restored in a posted runnable,
     * after the dialog has laid out its text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows track_has_no_title.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeaderLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeaderLine != null) {
                        descriptionHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionHeaderLine != null) {
                        descriptionHeaderLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog starts the metadata load each time it is prepared. Live streams
            // fetch stream info unless the URL is lastBadHtml; assets and other files are read
            // through AssetInfoTask or RemoteInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Example: a stream whose URI equals lastBadHtml skips the lookup.
                // completeTrackLookup then receives empty metadata and shows the dialog with the
                // title and description only.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackLookupListener callback = new TrackLookupListener(this, item);
                        LoadTask task = new LoadTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        completeTrackLookup(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoadedListener audioDownloadCallback = new TrackInfoLoadedListener(this, item);
                    // Asset paths are prefixed with the playlist folder: folder "F" and file
                    // "a.mp3" open "F/a.mp3". With an empty folder, the file name is used alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(audioDownloadCallback);
                        pendingTask = task;
                        try {
                            String filePath = item.uri;
                            // No playlist while it loads again after a rebuild.
                            String assetDirectory = (playlist != null) ? playlist.folder : null;
                            if ((assetDirectory != null) && !"".equals(assetDirectory)) {
                                filePath = assetDirectory + "/" + filePath;
                            }
                            // openFd throws IOException when the asset cannot be found or is
                            // stored compressed. The catch clears the pending state and posts
                            // ShowTrackInfoRunnable for the item.
                            AssetFileDescriptor audioAsset = getAssets().openFd(filePath);
                            task.execute(audioAsset);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                        return;
                    } else {
                        // Other tracks are read by RemoteInfoTask from their URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(audioDownloadCallback);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                        return;
                    }
                }
            } else {
                // Without a pending item, TrackInfoErrorRunnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. An unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // Repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                MenuItem checkedItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestStoragePermission. A granted first result
     * sets the sound for pendingTrackIndex, and an empty result array from a cancelled request
     * counts as denied. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, AdHelper.reload is called and the playlist is refreshed
     * by the manager's last status. EXPANDED expands again, SAVED reloads a file up to 86400000 ms
     * old, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus status = Audio359779_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A sound request waiting for the WRITE_SETTINGS screen goes on after a rebuild.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        // The info item is saved only while a lookup is pending; onCreate then treats the track
        // info as kept.
        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position of an open info dialog is read from its view, so the rebuild
        // can scroll back.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate puts this text back into the title view.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is done or under way, binds the cache
     * service, and registers the four receivers with the local broadcast manager. Controls are
     * bound last. While the service is not yet connected the seek bar stays disabled, until
     * onServiceConnected rebinds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalrinor.bossanova.musikrelaksasi.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.Audio359779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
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
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        bindPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving or expanding.
            if (!Audio359779_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cache background thread
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart, also when the bind has not completed yet
        // or the service disconnected.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so the next start finds them again, and the spinner is taken off the
        // refresh item.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 leaves the controls bar as it is. The foreground goes to
        // applyThemeColors, where -1 means the colour is derived from the theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache in line with the playlist once both the cache service and the playlist are
     * there; onStop cancels it.
     */
    private void startCacheSync() {
        if ((playlist != null) && (audioCacheService != null)) {
            // doInBackground runs off the UI thread, and onPostExecute runs back on it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player on a background thread, then
     * redraws the list if anything changed. Kept entries lose the keep flag when caching is off or
     * their file is gone. Downloaded entries that are not kept become kept when caching is on and
     * the file exists; otherwise they reset to NONE. With the service bound, queued downloads
     * restart under auto download, stale PLAYING or STREAMING marks become STOPPED, and the
     * current track follows the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio359779 audio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean adapterDirty = false;
            // Example: caching has been turned off and a kept track still has its file. keepCache
            // is false, so setItemFlag clears keep and the list is marked dirty.
            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (audio.audioService != null) {
                    boolean isPlayingThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and isPlayingThisPlaylist is false, so the marking at the end of the loop is
                    // skipped.
                    currentItem = isPlayingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int songCount = audio.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel from onStop ends
                    // it between items.
                    for (int i = 0; (i < songCount) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (audio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                            if (cacheItem.keep) {
                                if (!(keepCache && audio.cacheFileExists(cacheItem.fileName))) {
                                    audio.audioCacheService.setItemFlag(url, false);
                                    adapterDirty = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    adapterDirty = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Restart a queued download
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    audio.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isPlayingThisPlaylist || !isCurrentItem)) {
                                audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                adapterDirty = true;
                            }
                        }
                        // The current track's mark follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and left alone when stopped.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                adapterDirty = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                adapterDirty = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the keep-flag rules run, and no playback marks
                    // change.
                    int songCount = audio.playlist.size();
                    for (int i = 0; (i < songCount) && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (audio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                            if (cacheItem.keep) {
                                if (!(keepCache && audio.cacheFileExists(cacheItem.fileName))) {
                                    audio.audioCacheService.setItemFlag(url, false);
                                    adapterDirty = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    adapterDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }
            return new Boolean(adapterDirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task, or a pass that changed nothing, leaves the list alone.
            boolean adapterDirty = (Boolean)result;
            if (!isCancelled() && adapterDirty && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bridges LoadTask's callbacks to the activity for one stream item.
     */
    static final class TrackLookupListener implements LoadTask.LookupListener {
        final Audio359779 owner;
        final AudioItem item;

        TrackLookupListener(Audio359779 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackFound(TrackMetadata metadata)
        {
            owner.completeTrackLookup(item, metadata);
        }

        /**
         * For states -3 and -1, badHtml is stored as lastBadHtml, and hasNewHtml then skips the
         * lookup for a stream URI equal to it. Other states leave it unchanged.
         */
        @Override
        public final void onLookupError(String badHtml, int state)
        {
            switch (state)
            {
                case -3:
                case -1:
                    owner.lastBadHtml = badHtml;
                    break;
            }
        }

    }
}
