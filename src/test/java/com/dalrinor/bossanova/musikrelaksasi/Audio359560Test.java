package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        for (String tone : new String[] {"a", "c"}) {
            host.addAsset("Audio359560/playlist_827291_495624_359560/tone_" + tone + ".wav",
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 5, 5);
        controller = Robolectric.buildActivity(Audio359560.class, shadowOf(main).getNextStartedActivity()).setup();
        Audio359560 screen = controller.get();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
