package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the shuffle and repeat settings and the
 * last known player state. Built by {@link PlaylistExpander}; saved and read back by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist advances: the user asked (MANUAL), or the track ended (AUTOMATIC). */
    public enum AddReason { MANUAL, AUTOMATIC }

    /** The screen's class name; the same playlist keeps it between builds. */
    public String id;
    public String title;
    /** The asset folder of the asset tracks. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex does not check the range. For any out-of-range value, getCurrentItem returns
     * null.
     */
    private int currentIndex = -1;
    /** The play order under SHUFFLE, made by shuffle(). */
    private int[] order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Whether the screen's list goes through its playlist manager (expanded from the arrays on the
     * worker thread and saved, later loaded from the saved file) rather than being built at once:
     * true when the arrays hold at least one track.
     */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        // Takes the shorter of the two arrays, so for example 3 types and 0 files gives false.
        return Math.min(ctx.getResources().getStringArray(typesResId).length,
                ctx.getResources().getStringArray(filesResId).length) > 0;
    }

    /** Called before the playlists are compared; there is nothing to record. */
    public static void logState() {
    }

    public int size() {
        return items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.areSame, not by identity; the first match wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive match; a null uri finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist (the same id), though maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, even when they are one object.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE. The current track comes
     * first, so that every other track follows it once. The list order does not change.
     */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates shuffle, so every order is equally likely.
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Swaps the current track to the front, for example [2,0,3,1] with current 3 becomes
        // [3,0,2,1]. With currentIndex -1 nothing matches and the order stays random.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next track in play order (list order, or the shuffled order under SHUFFLE).
     * With no current track it moves to the first one. At the last track ALL_TRACKS wraps to the
     * first, OFF stops. Under ONE_TRACK an AUTOMATIC advance stays on the current track and a
     * MANUAL one moves as under ALL_TRACKS.
     *
     * @return false when there is no track to move to (empty list, or the end under OFF); the
     *         current index is then left as it was
     */
    public boolean advance(AddReason reason) {
        // This needs a valid current track; with none, even an AUTOMATIC advance under ONE_TRACK
        // moves to the first track.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AddReason.AUTOMATIC) && isValidIndex(currentIndex)) {
            return true;
        }
        return moveBy(1);
    }

    /**
     * Moves to the previous track in play order, by the same rules as {@link #advance}: at the first
     * track OFF stops (returns false) and the repeat modes wrap to the last.
     */
    public boolean previous() {
        return moveBy(-1);
    }

    private boolean moveBy(int step) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = -1;
        // There is no break, but an index occurs only once in the order, so at most one entry
        // matches.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
            }
        }
        // With no current track, both directions land on the first entry of the play order.
        position = (position == -1) ? 0 : position + step;
        if ((position < 0) || (position >= playOrder.length)) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wraps both ways, for example with 5 tracks, position -1 becomes 4 and position 5
            // becomes 0. Manual moves under ONE_TRACK also wrap here.
            position = (position + playOrder.length) % playOrder.length;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == PlaylistMode.SHUFFLE) {
            // Shuffles again when the track count has changed, so an old order never points past
            // the list.
            if ((order == null) || (order.length != items.size())) {
                shuffle();
            }
            return order;
        }
        // Under SEQUENTIAL, a new order is built on each call: simply the list order.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Builds a playlist: the screens build an empty one (id, folder, source and modes) and hand it
     * to their manager, which builds it again with the tracks of the four resource arrays.
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context ctx) {
            // The context is not used; this gives an expander with no id and no title.
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            return addTracks(ctx.getResources().getStringArray(filesResId),
                    ctx.getResources().getStringArray(titlesResId),
                    ctx.getResources().getStringArray(descriptionsResId),
                    ctx.getResources().getStringArray(trackTypesResId));
        }

        /** One track per file; it stops early when cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // Files sets the count; titles, descriptions and trackTypes must be at least as long,
            // or an ArrayIndexOutOfBoundsException is thrown. A cancel from another thread is seen
            // through the volatile state and stops between tracks.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Leaves CANCELLED as it is, so a cancel that came during the loop stands.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied into the playlist's own list, so later addTracks calls do not
            // change a built playlist. The built playlist has no current track and the state
            // Stopped.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's private storage. A manager cancels it by
     * setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, because a manager may cancel from another thread while load or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (its modification time), in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; readPlaylist then gives its playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Stays false when reading or parsing throws, so finish marks the state FAILED.
            boolean done = false;
            try (InputStream in = ctx.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // lastModified() gives 0 if the file is gone by then.
                timestamp = ctx.getFileStreamPath(filename).lastModified();
                done = true;
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type for a file that cannot be
                // read.
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        /**
         * Call only after load has returned normally; before that, json is null.
         */
        public Playlist readPlaylist(Context ctx) throws IOException {
            try {
                // A missing id, title or folder becomes null rather than an error. Source, the
                // modes, items, and each track's uri and type are required.
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.folder = json.optString("folder", null);
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), track.getString("type")));
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            boolean done = false;
            // MODE_PRIVATE overwrites any earlier file of that name.
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // type is saved as item.type.word() and given back to the AudioItem
                    // constructor as that string on load.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.word()));
                }
                // org.json drops a key whose value is null, and load reads it back as null. The
                // current index, shuffle order and player state are not saved, so a loaded
                // playlist starts with no current track, stopped.
                JSONObject file = new JSONObject().put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", tracks);
                out.write(file.toString().getBytes("UTF-8"));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        /** A cancel that came meanwhile stands. */
        private void finish(boolean done) {
            if (state == LoaderState.RUNNING) {
                state = done ? LoaderState.FINISHED : LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
