/*
 * Opens Audio359536 from the launcher with three asset tones, then shows Track info for the second
 * tone, which has artist and album tags but no year. After the dialog shows, the test checks the
 * rows, that the saved scroll offset is back to zero, and that the screen has cleared its pending
 * lookup and pending item. pendingTask.get waits for the background work, and idling the main
 * looper then delivers the result.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.select;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio359536 opened from the launcher, its services run by ServiceHost; the rest is as on Audio359358. */
@RunWith(RobolectricTestRunner.class)
public class Audio359536Test {
    private static final String FOLDER = "Audio359536/playlist_827291_495624_359536";
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio359536> controller;

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    @Test
    public void playsTheFirstTrackAndTrackInfoOnAnAssetShowsItsTags() throws Exception {
        for (String tone : new String[] {"a", "c", "e"}) {
            host.addAsset(FOLDER + "/tone_" + tone + ".wav", new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // No year tag is added, so the year row reads "-".
        host.addTag(FOLDER + "/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
        host.addTag(FOLDER + "/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Wave");
        controller = host.open(Audio359536.class);
        Audio359536 screen = controller.get();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));

        // A non-zero offset, so the assert below can show that showing new info resets it to 0.
        screen.trackInfoScrollY = 40;
        select(screen, 1, R.string.audio_context_menu_track_info);
        // Blocks up to 10 s for the lookup; the idle below then runs its result on the main
        // thread.
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Tone C Jobim Wave - A one-second placeholder tone, C (523 Hz).", text(info, R.id.title_text) + " "
                + text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " "
                + text(info, R.id.year_text) + " " + text(info, R.id.description_text));
        assertEquals(0, screen.trackInfoScrollY);
        // Both pending fields are cleared once the info dialog is shown.
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
    }
}
