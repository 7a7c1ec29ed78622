package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.idleFor;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.select;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio359470 opened from the launcher, its services run by ServiceHost; the device plays each of
 * its two tones for 3 s. Its other jobs are written as Audio359358's are (see Audio359358Test);
 * these tests take what this screen does its own way.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359470Test {
    private static final String FOLDER = "Audio359470/playlist_827291_495624_359470";
    /**
     * Not final: the last test closes this host and opens the screen again on a fresh one.
     */
    private ServiceHost host = new ServiceHost();
    private ActivityController<Audio359470> controller;
    private Audio359470 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        for (String tone : new String[] {"a", "c"}) {
            host.addAsset(FOLDER + "/tone_" + tone + ".wav", new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        controller = host.open(Audio359470.class);
        screen = controller.get();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    // The dialog shown once the lookup that Track info started is done.
    private Dialog shownInfo() throws Exception {
        // Null when Track info started no lookup, as for a stream already known to fail. Then only
        // the looper is idled.
        if (screen.pendingTrackTask != null) {
            screen.pendingTrackTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void playsTheFirstTrackBlinksOnlyWhilePausedAndFollowsNext() throws Exception {
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));
        View time = screen.findViewById(R.id.time_current);
        // Paused, the current time starts hidden and shows again 500 ms later.
        click(R.id.pause);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Once playing, it stays shown through two 500 ms steps.
        click(R.id.play);
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone C", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTagsAndDescription() throws Exception {
        host.addTag(FOLDER + "/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
        host.addTag(FOLDER + "/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1967");
        select(screen, 1, R.string.audio_context_menu_track_info);
        View dialog = shownInfo().getWindow().getDecorView();
        // The rows are joined into one string so a single assert shows them all. Album is "-" as
        // it has no tag, and the title is the item's, Tone C.
        assertEquals("Tone C Jobim - 1967 A one-second placeholder tone, C (523 Hz).", text(dialog, R.id.title_text) + " "
                + text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text) + " "
                + text(dialog, R.id.year_text) + " " + text(dialog, R.id.description_text));
    }

    // Unlike Audio359358, this screen skips a stream whose status lookup failed for any reason,
    // also for a failure that may pass (here no server at all), until another stream fails.
    @Test
    public void aLiveStreamWhoseLookupFailedIsNotLookedUpAgain() throws Exception {
        // Reopened with a saved list that holds a live stream on a port where no server listens.
        Intent intent = screen.getIntent();
        // The screen and host are closed before the saved list is written, and a new host opens
        // the screen on it.
        controller.pause().stop().destroy();
        host.close();
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio359470.class.getName(), null);
        saved.folder = FOLDER;
        // The arrays run in parallel: uris, titles, descriptions and types. Port 1 is one where
        // nothing listens, so the lookup fails to connect.
        new Playlist.PlaylistLoader(saved.addTracks(new String[] {"tone_a.wav", "http://127.0.0.1:1/live"},
                new String[] {"Tone A", "Live"}, new String[] {"", ""}, new String[] {"audio", "live"}).build())
                .save(host.app, "Audio359470_playlist.json");
        host = new ServiceHost();
        controller = host.open(Audio359470.class, intent);
        screen = controller.get();

        select(screen, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = shownInfo();
        View info = dialog.getWindow().getDecorView();
        // The title stands alone and no status row shows.
        assertEquals("Live -", text(info, R.id.title_text) + " " + text(info, R.id.shoutcast_text));
        dialog.dismiss();
        select(screen, 1, R.string.audio_context_menu_track_info);
        // The second request starts no lookup, yet the dialog still shows from the item alone.
        assertNull(screen.pendingTrackTask);
        assertTrue(shownInfo().isShowing());
    }
}
