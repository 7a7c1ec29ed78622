/*
 * Opens Audio359407 from the launcher with three asset tones registered and checks that the first
 * tone plays, that Next moves to the second tone, and that playback goes on. host.run after the
 * click lets the service act on it before the state and the title are read.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio359407 opened from the launcher, its services run by ServiceHost; the rest is as on Audio359358. */
@RunWith(RobolectricTestRunner.class)
public class Audio359407Test {
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio359407> controller;

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    @Test
    public void opensFromTheLauncherPlaysTheFirstTrackAndNextPlaysTheSecond() throws Exception {
        // Each tone gets a shadow player entry of 3000 ms with no preparation delay.
        for (String tone : new String[] {"a", "c", "e"}) {
            host.addAsset("Audio359407/playlist_827291_495624_359407/tone_" + tone + ".wav",
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        controller = host.open(Audio359407.class);
        Audio359407 screen = controller.get();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone C", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The pause button is shown only while the screen treats playback as running.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
