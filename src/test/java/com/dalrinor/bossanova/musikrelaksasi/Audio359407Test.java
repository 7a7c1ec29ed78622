package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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
        for (String tone : new String[] {"a", "c", "e"}) {
            host.addAsset("Audio359407/playlist_827291_495624_359407/tone_" + tone + ".wav",
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio359407.class, shadowOf(main).getNextStartedActivity()).setup();
        Audio359407 screen = controller.get();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
