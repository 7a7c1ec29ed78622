/*
 * Exercises Audio359358 through its views, options menu and notification, checking the
 * AudioService state from the host along with the text and visibility of the controls. Setup
 * registers three tone assets of 3 s each with the player and opens the screen, which starts the
 * first track. The helpers click a view or menu item and then run the host, so the service's
 * answer reaches the screen before the assertions. After each test the screen and host are closed;
 * the tests that reopen the screen use the same intent to check what survives.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.idleFor;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.select;
import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio359358 as a user drives it, opened from the launcher; its services run by ServiceHost. The
 * device plays each of its three tones for 3 s. Opening the screen plays the first track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359358Test {
    /**
     * Not final: the shuffle test replaces it with a new host before reopening the screen.
     */
    private ServiceHost host = new ServiceHost();
    private ActivityController<Audio359358> controller;
    private Audio359358 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        for (String tone : new String[] {"a", "c", "e"}) {
            // Each asset gets a length of 3000 ms, which the seek bar's max and the 0:03 total
            // time below follow.
            host.addAsset("Audio359358/playlist_827291_495624_359358/tone_" + tone + ".wav",
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        controller = host.open(Audio359358.class);
        screen = controller.get();
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy(); // no receiver outlives the test
        host.close();
    }

    private void open(Intent intent) throws Exception {
        controller = host.open(Audio359358.class, intent);
        screen = controller.get();
    }

    /**
     * Takes a child of the recycler by position; the tests use that position as the track index.
     */
    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * Clicks, then runs the host so the service's state change is back on the screen before
     * anything is asserted.
     */
    private void click(View view) throws Exception {
        view.performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private AudioService service() {
        return host.audio.get();
    }

    /**
     * Playing shows the title in the control bar and swaps the play button for pause.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void listsItsTracksAndPlaysTheFirst() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone C", text(row(1), R.id.row_title));
        assertPlaying("Tone A");
    }

    @Test
    public void aRowTapPlaysThatTrackAndTheControlsFollowIt() throws Exception {
        click(row(2));
        assertPlaying("Tone E");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The max is the track length in ms, and 3000 ms formats as 0:03.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
        idleFor(1000);
        // After 1000 ms the progress follows the service's position within 100 ms, and 1000 ms
        // formats as 0:01.
        assertEquals(service().getPosition(), seekBar.getProgress(), 100); // the clock moves on by frames
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void stopFromTheMenuThenPlayStartsTheCurrentTrack() throws Exception {
        // Stop shows the no-track text and the play button; play then starts the current track,
        // Tone A, again.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        assertPlaying("Tone A");
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItWas() throws Exception {
        idleFor(1000);
        click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int position = service().getPosition();
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: invisible, then visible, then invisible again at
        // 500 ms steps; after play it stays visible.
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(screen.findViewById(R.id.play));
        assertPlaying("Tone A");
        // Resuming keeps the position within 100 ms of where the pause left it.
        assertEquals(position, service().getPosition(), 100);
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        click(screen.findViewById(R.id.next));
        assertPlaying("Tone C");
        click(screen.findViewById(R.id.prev));
        assertPlaying("Tone A");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and 2000 ms; the service
        // seeks there, and the bar and the 0:02 text follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service().getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRememberedOnTheNextOpen() throws Exception {
        // The shuffle indicator turns shuffle on with a toast and the repeat indicator sets
        // ONE_TRACK; the menu then sets repeat all and shuffle off, the values the reopened screen
        // must show.
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getShuffleMode());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);

        // A new host with the same intent reopens the screen with a new service, so the modes must
        // come from saved state.
        Intent intent = screen.getIntent();
        controller.pause().stop().destroy();
        host.close();
        host = new ServiceHost();
        open(intent);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getShuffleMode());
        Menu options = shadowOf(screen).getOptionsMenu();
        // The menu's check marks are set in onPrepareOptionsMenu, so it is called before they are
        // read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromARowsContextMenuAndFromTheMenu() throws Exception {
        // Row 2 is Tone E, so sharing it sends that title; the options menu shares the playing
        // track, Tone A.
        select(screen, 2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToTheCurrentTrackAnswersWithItsToast() throws Exception {
        menu(R.id.goto_current_track);
        // While the first track plays, this menu item answers with the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRebuildsTheListAndKeepsThePlayingTrack() throws Exception {
        click(row(1));
        Playlist before = service().getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // During the refresh the menu item carries an action view, and it is gone once the host
        // has run the rebuild.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        Playlist rebuilt = service().getPlaylist();
        // The rebuilt playlist is a new object with the same three tracks, still at index 1, the
        // row tapped above.
        assertNotSame(before, rebuilt);
        assertEquals(3, rebuilt.size());
        assertEquals(1, rebuilt.getCurrentIndex());
        assertEquals("Tone C", text(row(1), R.id.row_title));
    }

    @Test
    public void theNotificationReopensThePlayingScreen() throws Exception {
        // The foreground notification's content intent names this screen and carries
        // fromNotification set to true.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio359358.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));

        controller.pause().stop().destroy();
        // The screen is destroyed and 2 s pass while the service keeps playing, so the reopened
        // screen shows Tone A at 2000 ms or later.
        idleFor(2000);
        open(intent);
        assertPlaying("Tone A");
        assertTrue(service().getPosition() >= 2000);
    }
}
