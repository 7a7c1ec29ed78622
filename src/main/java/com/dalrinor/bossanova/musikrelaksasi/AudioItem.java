package com.dalrinor.bossanova.musikrelaksasi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is either an http(s) URL (a remote track) or a file name in the
 * playlist's asset folder (an asset track, opened as folder + "/" + uri).
 */
public class AudioItem implements Parcelable {

    /**
     * The words of R.array.AudioNNN_track_types: "audio" for an on-demand file, "live" for a live
     * stream. Any other word counts as "audio".
     */
    public enum TrackType {
        AUDIO, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType of(String word) {
            // Null, or any word but "live", gives AUDIO.
            return "live".equals(word) ? LIVE : AUDIO;
        }

        String word() {
            // Locale.US turns LIVE into "live" on every device locale, so of() reads it back.
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Its uri "" is not http(s), so it counts as an asset track.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "audio");

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = TrackType.of(trackType);
    }

    /** The shared "no item" that matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Like {@link #matches}, but either item may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null. A null b also gives false through matches.
        return (a != null) && a.matches(b);
    }

    /** The same track: the same uri. */
    public boolean matches(AudioItem other) {
        // A null uri matches nothing, not even another null uri.
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return !isRemote();
    }

    /** A remote track, which the cache service can download. */
    public boolean isCacheable() {
        return isRemote();
    }

    /** A remote track, whose URL goes with its title into shared and now-playing text. */
    public boolean isStreamable() {
        return isRemote();
    }

    private boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel: the four constructor values first, then artist,
        // album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.word());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
