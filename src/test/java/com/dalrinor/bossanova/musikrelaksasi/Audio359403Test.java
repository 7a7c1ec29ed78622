/*
 * Opens Audio359403 from the launcher with two asset tones registered, then checks playback, the
 * Next button and the Track info dialog. Unlike Audio359358, this screen titles an asset by its
 * title tag. assertPlaying checks both the audio service's state and the title the screen shows,
 * and each test first needs the Before method to have opened the screen.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.select;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
 * Audio359403 opened from the launcher, its services run by ServiceHost; then what it does unlike
 * Audio359358.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359403Test {
    /**
     * Ends with a slash, so each tone's file name is appended with no separator.
     */
    private static final String FOLDER = "Audio359403/playlist_827291_495624_359403/";
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio359403> controller;
    private Audio359403 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        for (String tone : new String[] {"a", "c"}) {
            host.addAsset(FOLDER + "tone_" + tone + ".wav", new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        controller = host.open(Audio359403.class);
        screen = controller.get();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    /**
     * Checks the service and the screen together, so a title change without playback, or playback
     * without a title change, fails.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playsTheFirstTrackAndNextPlaysTheSecond() throws Exception {
        assertPlaying("Tone A");
        // host.run lets the service handle the Next click before the new title is checked.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertPlaying("Tone C");
    }

    @Test
    public void trackInfoTitlesAnAssetTrackByItsTitleTag() throws Exception {
        // The title tag takes the place of the playlist item's title "Tone C" in the dialog.
        host.addTag(FOLDER + "tone_c.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Wave");
        host.addTag(FOLDER + "tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
        select(screen, 1, R.string.audio_context_menu_track_info);
        // Waits up to 10 s for the background lookup, then the idle below delivers its result and
        // shows the dialog.
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
        assertEquals("Wave", text(dialog, R.id.title_text));
        assertEquals("Jobim", text(dialog, R.id.artist_text));
        // With no album tag, the album row is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A one-second placeholder tone, C (523 Hz).", text(dialog, R.id.description_text));
    }
}
