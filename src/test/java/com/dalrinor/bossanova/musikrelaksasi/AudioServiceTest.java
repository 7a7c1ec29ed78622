/*
 * Drives AudioService with the start intents the screens send and records each local broadcast as
 * its action suffix plus one extra. setUp registers tones a and e at 1000 ms each and builds the
 * Audio359358 playlist from its resource arrays. It then hands that playlist to the service; tests
 * that reach tone_c register it themselves. send starts the service, then runs the host so the
 * intent is handled before any assertion. idleFor advances the clock so tracks can end.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.idleFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules AudioService plays by, driven by the intents the screens send it. Each tone lasts 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FOLDER = "Audio359358/playlist_827291_495624_359358";
    private static final String EXTRA = "com.dalrinor.bossanova.musikrelaksasi.extra.";
    private final ServiceHost host = new ServiceHost();
    private final AudioService service = host.audio.get();
    /**
     * Entries look like "STATE_CHANGED Playing", or "NOW_PLAYING_TEXT_CHANGED " with a trailing
     * space when the text is empty.
     */
    private final List<String> heard = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An action with none of the four extras is recorded with no suffix; if several
                // were present, the last key in this list would win.
                String extra = "";
                for (String key : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(EXTRA + key)) {
                        extra = " " + intent.getExtras().get(EXTRA + key);
                    }
                }
                // Strips everything up to the last dot, so ".broadcast.STATE_CHANGED" becomes
                // "STATE_CHANGED".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + extra);
            }
        }, filter);
        for (String tone : new String[] {"a", "e"}) {
            host.addAsset(FOLDER + "/tone_" + tone + ".wav", new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app).withResources(host.app,
                R.array.Audio359358_track_files, R.array.Audio359358_track_titles, R.array.Audio359358_track_descriptions,
                R.array.Audio359358_track_types);
        // The folder must match the prefix the assets were registered under, or the tracks would
        // not be found.
        builder.id = Audio359358.class.getName();
        builder.folder = FOLDER;
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    private void send(String action, Intent extras) throws Exception {
        // new Intent(extras) copies the extras; the action and target class are set on the copy.
        host.app.startService(new Intent(extras).setAction(action).setClass(host.app, AudioService.class));
        host.run();
    }

    private void play(int index) throws Exception {
        send(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", index));
    }

    /** The track playing after each of count track ends, from track index on. */
    private List<String> afterEnds(Playlist.RepeatMode repeat, int index, int count) throws Exception {
        // Set before play, so the first track end already follows this mode.
        playlist.repeatMode = repeat;
        play(index);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // 1000 ms is one tone's length, so each step lets exactly one track end before the
            // title or "stopped" is recorded.
            idleFor(1000);
            titles.add(service.isStopped() ? "stopped" : service.getCurrentItem().title);
        }
        return titles;
    }

    // Which track comes next is Playlist's rule (PlaylistTest); the service moves on as a track
    // ends (not as a tap: ONE_TRACK plays the track again) and stops when there is none.
    @Test
    public void atATracksEndItPlaysTheNextOrStops() throws Exception {
        // Index 1 is Tone C, which setUp does not register.
        host.addAsset(FOLDER + "/tone_c.wav", new ShadowMediaPlayer.MediaInfo(1000, 0));
        // OFF from index 1: after 1 s, Tone E at index 2 plays; after another 1 s there is no next
        // track, so playback stops.
        assertEquals(asList("Tone E", "stopped"), afterEnds(Playlist.RepeatMode.OFF, 1, 2));
        // ONE_TRACK replays Tone C at each end.
        assertEquals(asList("Tone C", "Tone C"), afterEnds(Playlist.RepeatMode.ONE_TRACK, 1, 2));
    }

    @Test
    public void itBroadcastsEachChange() throws Exception {
        // Index 2 is Tone E; the expected list below shows prepare, track change, text and
        // Playing, in that order, before the pause.
        play(2);
        send(service.getPauseAction(), new Intent());
        service.seekTo(500);
        send(service.getStopAction(), new Intent());
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone E", "STATE_CHANGED Playing",
                "STATE_CHANGED Paused", "POSITION_CHANGED 500", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), heard);
        // With nothing playing, the title falls back to the no_track string.
        assertEquals(host.app.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void aTrackThatFailsToPlayStopsWithAnError() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error is scheduled at 500 ms, and idleFor(500) reaches it before the track would end
        // at 1000 ms.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.addAsset(FOLDER + "/tone_c.wav", failing);
        play(1);
        idleFor(500);
        assertTrue(service.isStopped());
        // Only the last three broadcasts are checked; the ones before come from starting playback.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Tone C"),
                heard.subList(heard.size() - 3, heard.size()));
    }

    @Test
    public void aRemoteTrackStreamsUntilTheCacheHasItsFile() throws Exception {
        String url = "http://127.0.0.1/tone.mp3";
        String file = "/cache/tone.mp3";
        // Both the URL and the local path are registered as sources, so either can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("remote", null);
        service.setPlaylist(builder.addTracks(new String[] {url}, new String[] {"Remote"}, new String[] {""},
                new String[] {"audio"}).build());
        play(0);
        assertTrue(service.isPlaying() && service.isStreaming());

        // The map records a local file for the URL with its flag set; stored as "audio_cache.dat",
        // it should make the second play use the file.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(url, file);
        cache.setFlag(url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        play(0);
        // Cleared right after the play, because the static map would otherwise reach later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
        // The playlist is saved to a file through the manager; the service then drops it, so only
        // the load intent carried by the play can bring it back.
        Audio359358_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(new Intent("com.dalrinor.bossanova.musikrelaksasi.Audio359358.PlaylistManager.action.SAVE")
                .setClass(host.app, Audio359358_PlaylistManager.class)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.PlaylistManager.extra.FILENAME", "Audio359358_playlist.json"));
        service.setPlaylist(null);
        send(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0,
                        Audio359358_PlaylistManager.createLoadIntent(host.app, "Audio359358_playlist.json"), 0)));
        // Playback of index 2, Tone E, is expected only after the playlist with the same id is
        // loaded.
        assertEquals(playlist.id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
    }
}
