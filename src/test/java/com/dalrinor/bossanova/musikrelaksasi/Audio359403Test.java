package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio359403 opened from the launcher, its services run by ServiceHost; then what it does unlike
 * Audio359358.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359403Test {
    private static final String FOLDER = "Audio359403/playlist_827291_495624_359403/";
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio359403> controller;
    private Audio359403 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        for (String tone : new String[] {"a", "c"}) {
            host.addAsset(FOLDER + "tone_" + tone + ".wav", new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio359403.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playsTheFirstTrackAndNextPlaysTheSecond() throws Exception {
        assertPlaying("Tone A");
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertPlaying("Tone C");
    }

    @Test
    public void trackInfoTitlesAnAssetTrackByItsTitleTag() throws Exception {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "tone_c.wav")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Wave");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle());
        screen.onContextItemSelected(info);
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
        assertEquals("Wave", text(dialog, R.id.title_text));
        assertEquals("Jobim", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A one-second placeholder tone, C (523 Hz).", text(dialog, R.id.description_text));
    }
}
