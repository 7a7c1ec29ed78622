package com.dalrinor.bossanova.musikrelaksasi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the audio screens' playlists with a MediaPlayer. The screens start it with the actions it
 * hands out (PLAY with TRACK_INDEX, pause, stop, previous, next) and bind to it; it tells them of
 * changes through local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR). While playing it shows a notification that reopens the playing screen.
 * At a track's end it moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.dalrinor.bossanova.musikrelaksasi.audio.action.";
    private static final String EXTRA = "com.dalrinor.bossanova.musikrelaksasi.extra.";
    private static final String BROADCAST = "com.dalrinor.bossanova.musikrelaksasi.broadcast.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks; null while none runs. */
    private static volatile AudioService instance;

    /** The screens' retry counter; they clear it when they hand over a playlist, so it starts fresh. */
    public int startIndex;

    /**
     * Main-thread handler. onPlaylistLoaded posts through it, so autoStart and playback change
     * only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    // Read by the screens' cache sync off the main thread.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean streaming;
    /** The id of the playlist the current track comes from. */
    private String playingId;
    private String trackTitle;
    /** A PLAY for a playlist the service does not hold waits for its load, then plays this track. */
    private boolean autoStart;
    private String autoStartId;
    private int autoStartIndex;

    /**
     * Called by the playlist managers on their worker thread when a saved playlist was loaded,
     * before they broadcast it. Safe with no service running.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            // Posted because the managers call from their worker thread. The id check lets only
            // the awaited playlist start, and clearing autoStart first makes it start once.
            service.handler.post(() -> {
                if (service.autoStart && (loaded.id != null) && loaded.id.equals(service.autoStartId)) {
                    service.autoStart = false;
                    service.setPlaylist(loaded);
                    service.play(service.autoStartIndex);
                }
            });
        }
    }

    /**
     * Called by the playlist managers with the expanded playlist, before they broadcast it.
     * Nothing to do: the screen hands it over itself.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so a later onPlaylistLoaded finds no service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    /** The screens bind with a START action and also with their PLAY intent; the bind itself does nothing. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Defaults to -1. play() treats any out-of-range index as the current track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // After a download the cache service sends this when no screen may be open; the
            // playlist is loaded by its manager first and comes back through onPlaylistLoaded.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // A PLAY for a playlist the service does not hold is parked until onPlaylistLoaded
                // brings it. Meanwhile getTrackTitle shows the title passed with it.
                autoStart = true;
                autoStartId = playlistId;
                autoStartIndex = index;
                trackTitle = intent.getStringExtra(EXTRA + "TITLE");
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent never brings the playlist, so nothing waits for it.
                    autoStart = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; in Preparing the player has not started.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                // false keeps the notification but takes the service out of the foreground.
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                start(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AddReason.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        }
        // The service is not restarted after being killed; a new PLAY starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the current track (else the first) for an index outside the
     * list. The paused track of the same playlist resumes where it was.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Index 7 in a 5-track list plays the current track, or track 0 when the current index
            // is -1.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Only the same uri from the same playlist resumes while paused. Anything else starts the
        // track from the beginning.
        if ((state == PlayerState.Paused) && item.matches(currentItem) && TextUtils.equals(playlist.id, playingId)) {
            playing();
        } else {
            start(item);
        }
    }

    /**
     * An asset plays from assets/folder/uri; a remote track from its file once the cache has it
     * downloaded, else from its URL as a stream.
     */
    private void start(AudioItem item) {
        // The old player is released first, so only one MediaPlayer exists. playlist must not be
        // null here.
        releasePlayer();
        currentItem = item;
        playingId = playlist.id;
        trackTitle = item.title;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", trackTitle));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An empty folder opens the uri at the asset root.
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // AudioCacheUpdater sets keep when a download finishes. Without it, or with no
                // registered cache map, the URL is streamed.
                if ((cache != null) && cache.getItem(item.uri).keep) {
                    player.setDataSource(cache.getFilePath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A bad source ends like a playback error: the service stops and broadcasts ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        trackTitle = null;
        setState(PlayerState.Stopped);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        stopForeground(true);
        // stopSelf ends the service, and onDestroy then clears instance.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playing();
    }

    /** Starts the player and shows the notification, which reopens the playing screen. */
    private void playing() {
        // Also resumes a paused track without preparing it again.
        player.start();
        setState(PlayerState.Playing);
        // The playing playlist's id is used as the class name of the screen to reopen.
        Intent open = new Intent().setClassName(this, playingId).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, updated to the latest
        // screen and track.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /** ONE_TRACK plays the track again; at the end of the list OFF stops and ALL_TRACKS wraps. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode. False from advance means nothing more
        // to play.
        if ((playlist != null) && playlist.advance(Playlist.AddReason.AUTOMATIC)) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is built before stop() clears trackTitle.
        String message = getString(R.string.error_unable_to_play, trackTitle);
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the last state, so a screen holding the playlist sees it too.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** May be null. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False cancels a PLAY that waits for its playlist to load. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** The now-playing text: the track's title, or the no-track text when idle. */
    public String getTrackTitle() {
        return (trackTitle != null) ? trackTitle : getString(R.string.no_track);
    }

    /** Milliseconds, -1 without a prepared track. */
    public int getPosition() {
        // Preparing counts as no track, since position and duration are not defined before
        // onPrepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    /** The current track plays from the network rather than from an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // Only a prepared track is seeked; otherwise no POSITION_CHANGED is sent.
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
