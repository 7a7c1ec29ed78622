/*
 * Pins down the Playlist rules for moving next and previous under each repeat mode, for shuffle
 * order, for index bounds and the empty list, and for comparing playlists and items. Lists are
 * built by the playlist helper, which names tracks track0.wav, track1.wav and so on, with uri,
 * title and description all equal. The tests also check items parcelled and read back.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Playlist rules that next / previous, shuffle, repeat and the list sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each track's uri, title and description are the same file name, and every type is "audio".
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "audio";
        }
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(files, files, files, types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void advanceUnderEachRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // A fresh list has no current track, so the first advance lands on index 0.
        assertTrue(off.advance(Playlist.AddReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // Under OFF, the last track neither wraps nor advances on a tap.
        assertFalse(off.advance(Playlist.AddReason.AUTOMATIC));
        assertFalse(off.advance(Playlist.AddReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        assertTrue(all.advance(Playlist.AddReason.AUTOMATIC));
        assertEquals(2, all.getCurrentIndex());
        // ALL_TRACKS wraps from 2 to 0.
        assertTrue(all.advance(Playlist.AddReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK stays on 2 when a track ends, but a tap moves on and wraps to 0.
        assertTrue(one.advance(Playlist.AddReason.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AddReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void previousUnderEachRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        assertTrue(off.previous());
        assertEquals(0, off.getCurrentIndex());
        // Under OFF, previous at index 0 fails and the index stays 0.
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK); // wraps as ALL_TRACKS does, with no replay
        one.setCurrentIndex(0);
        assertTrue(one.previous());
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceAfterTheCurrentOneAndKeepsTheListOrder() {
        Playlist playlist = playlist(8, Playlist.RepeatMode.OFF);
        // Shuffling from index 5: the next seven automatic advances must visit the other seven
        // indices, each exactly once.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(5);
        int[] order = new int[8];
        for (int i = 1; i < 8; i++) {
            assertTrue(playlist.advance(Playlist.AddReason.AUTOMATIC));
            order[i] = playlist.getCurrentIndex();
            assertTrue(played.add(order[i]));
        }
        // Under OFF, the end of the shuffled order stops playback.
        assertFalse(playlist.advance(Playlist.AddReason.AUTOMATIC));
        // previous follows the shuffled order back to order[6], not list index 6.
        assertTrue(playlist.previous());
        assertEquals(order[6], playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(order[7]);
        assertTrue(playlist.advance(Playlist.AddReason.AUTOMATIC));
        // Under ALL_TRACKS, the end of the shuffled order wraps to 5, where the order began.
        assertEquals(5, playlist.getCurrentIndex());
        for (int i = 0; i < 8; i++) {
            // The items themselves keep their list order; only the play order is shuffled.
            assertEquals("track" + i + ".wav", playlist.getItem(i).uri);
        }
    }

    @Test
    public void indexBoundsAndAnEmptyList() {
        Playlist playlist = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        // No current item before any move, even with two tracks.
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(2));
        assertNull(playlist.getItem(2));
        // Out-of-range indices give null or false rather than throwing.
        assertNull(playlist.getUri(-1));
        assertEquals(-1, playlist.indexOfUri("missing.wav"));
        assertEquals(1, playlist.indexOfUri("track1.wav"));

        Playlist empty = playlist(0, Playlist.RepeatMode.ALL_TRACKS);
        assertFalse(empty.advance(Playlist.AddReason.MANUAL));
        assertFalse(empty.previous());
        // An empty list cannot move, and its index stays -1.
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void sameListAndSameTrack() {
        Playlist playlist = playlist(2, Playlist.RepeatMode.OFF);
        // Two lists built with the same id count as the same playlist even though their sizes
        // differ.
        assertTrue(playlist.isSamePlaylist(playlist(1, Playlist.RepeatMode.OFF)));
        assertFalse(playlist.isSamePlaylist(null));

        AudioItem remote = new AudioItem("http://127.0.0.1/live", "t", "d", "live");
        // Type "live" with an http URL: a live stream that can be cached and streamed, and not an
        // asset; the local track is an asset and not cacheable.
        assertTrue(remote.type.isLiveStream() && remote.isCacheable() && remote.isStreamable() && !remote.isAsset());
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isCacheable());

        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(remote, copy) && copy.type.isLiveStream());
        assertFalse(AudioItem.areSame(null, copy) || copy.matches(AudioItem.empty()));
        // The copy matches no track in the list, so indexOf gives -1.
        assertEquals(-1, playlist.indexOf(copy));
    }
}
