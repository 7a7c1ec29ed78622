package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio359583 opened from the launcher, its services run by ServiceHost; the device plays each tone for 3 s. */
@RunWith(RobolectricTestRunner.class)
public class Audio359583Test {
    private static final String FOLDER = "Audio359583/playlist_827291_495624_359583";
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio359583> controller;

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
    public void opensFromTheLauncherPlaysAndShowsAnAssetsTagsAsTrackInfo() throws Exception {
        for (String tone : new String[] {"a", "c", "e"}) {
            host.addAsset(FOLDER + "/tone_" + tone + ".wav", new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "/tone_c.wav")) {
            DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jobim");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Wave");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1967");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 6, 6);
        controller = Robolectric.buildActivity(Audio359583.class, shadowOf(main).getNextStartedActivity()).setup();
        Audio359583 screen = controller.get();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getPlayerState());
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle());
        screen.onContextItemSelected(info);
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone C Jobim Wave 1967 - A one-second placeholder tone, C (523 Hz).", text(dialog, R.id.title_text)
                + " " + text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text) + " "
                + text(dialog, R.id.year_text) + " " + text(dialog, R.id.shoutcast_text) + " "
                + text(dialog, R.id.description_text));
    }
}
