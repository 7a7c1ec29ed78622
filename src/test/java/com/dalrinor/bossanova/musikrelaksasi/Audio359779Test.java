package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio359779 opened from the launcher, its services run by ServiceHost; the rest is as on Audio359358. */
@RunWith(RobolectricTestRunner.class)
public class Audio359779Test {
    private static final String FOLDER = "Audio359779/playlist_827291_495624_359779";
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio359779> controller;

    private static String text(View view, int id) {
        View text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : "-";
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    @Test
    public void opensFromTheLauncherPlaysAndTrackInfoShowsAnAssetsTags() throws Exception {
        for (String tone : new String[] {"a", "c"}) {
            host.addAsset(FOLDER + "/tone_" + tone + ".wav", new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "/tone_c.wav")) {
            DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Wave");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 7, 7);
        controller = Robolectric.buildActivity(Audio359779.class, shadowOf(main).getNextStartedActivity()).setup();
        Audio359779 screen = controller.get();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).createContextMenu(menu);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        screen.onContextItemSelected(menu.getItem(0));
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone C Jobim Wave - A one-second placeholder tone, C (523 Hz).", text(info, R.id.title_text) + " "
                + text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " "
                + text(info, R.id.year_text) + " " + text(info, R.id.description_text));
    }
}
