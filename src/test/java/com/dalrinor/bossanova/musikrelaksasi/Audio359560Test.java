/*
 * Opens Audio359560 from the launcher with two asset tones and checks that the first tone plays
 * and that Next moves to the second while playback goes on. host.run after the click lets the
 * service act on it before the state and the title are read.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.text;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio359560 opened from the launcher, its services run by ServiceHost; the device plays each tone for 3 s. */
@RunWith(RobolectricTestRunner.class)
public class Audio359560Test {
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio359560> controller;

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    @Test
    public void opensFromTheLauncherPlaysTheFirstTrackAndFollowsNext() throws Exception {
        // Only tones a and c are registered, each 3000 ms long with no preparation delay.
        for (String tone : new String[] {"a", "c"}) {
            host.addAsset("Audio359560/playlist_827291_495624_359560/tone_" + tone + ".wav",
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        controller = host.open(Audio359560.class);
        Audio359560 screen = controller.get();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));

        // The title moves from "Tone A" to "Tone C" only after the service has acted on the click.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone C", text(screen.getWindow().getDecorView(), R.id.track_title));
    }
}
