/*
 * Checks that MainActivity lists eight screens and starts the one tapped, then that each screen in
 * SCREENS, reopened while its second track plays, leaves that track playing. openAndConnectLate
 * opens a screen through the host, then connects the first new bound connection to the host's
 * AudioService by hand. Each screen gets its own host, which is closed at the end of its pass.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheEightScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is read as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio359358_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Audio359779_activity_title), list.getAdapter().getItem(7));

        // Position 4 is expected to launch Audio359536.
        list.performItemClick(null, 4, 4);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dalrinor.bossanova.musikrelaksasi.Audio359536", started.getComponent().getClassName());
    }

    /** Opens the screen from the launcher; the system connects the playback service after the list loaded. */
    private static ActivityController<? extends Activity> openAndConnectLate(ServiceHost host, Class<? extends Activity> screen)
            throws Exception {
        // Counted before opening, so the connection at index first is the one this screen creates.
        int first = shadowOf(host.app).getBoundServiceConnections().size();
        ActivityController<? extends Activity> controller = host.open(screen);
        shadowOf(host.app).getBoundServiceConnections().get(first) // the screen binds it first
                .onServiceConnected(new ComponentName(host.app, AudioService.class), host.audio.get().onBind(null));
        host.run();
        return controller;
    }

    @Test
    public void aScreenOpenedAgainWhileItsSecondTrackPlaysLeavesItPlaying() throws Exception {
        for (String name : MainActivity.SCREENS) {
            ServiceHost host = new ServiceHost();
            // Makes binding fail for intents with this action, so only the screen's other binding
            // connects.
            shadowOf(host.app).declareActionUnbindable("com.dalrinor.bossanova.musikrelaksasi.audio.action.START");
            for (String tone : new String[] {"a", "c"}) {
                // name.substring(5) drops the first five characters, e.g. "Audio359779" gives
                // "Audio359779/playlist_827291_495624_359779/tone_a.wav".
                host.addAsset(name + "/playlist_827291_495624_" + name.substring(5) + "/tone_" + tone + ".wav",
                        new ShadowMediaPlayer.MediaInfo(3000, 0));
            }
            // The screen class is loaded from the package by its name in SCREENS.
            Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = openAndConnectLate(host, screen);
            assertEquals(name, 0, host.audio.get().getPlaylist().getCurrentIndex());
            // Moves to index 1; after the reopen, that index is expected to still be current and
            // playing.
            controller.get().findViewById(R.id.next).performClick();
            host.run();
            controller.pause().stop().destroy();

            controller = openAndConnectLate(host, screen);
            assertEquals(name, AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
            assertEquals(name, 1, host.audio.get().getPlaylist().getCurrentIndex());
            controller.pause().stop().destroy();
            host.close();
        }
    }
}
