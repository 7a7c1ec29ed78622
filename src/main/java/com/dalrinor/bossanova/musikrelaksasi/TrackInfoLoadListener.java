/*
 * Listener that receives a TrackInfo result for an item, closes dialog 3 on Audio359560 and opens
 * info dialog 2. The title and description always come from the item, while the artist, album and
 * year come from the TrackInfo.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio359560 outer;
    private final AudioItem item;

    TrackInfoLoadListener(Audio359560 audio359560, AudioItem item) {
        outer = audio359560;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // A null result is treated like a lookup with nothing found: the three fields become empty
        // strings, and the dialog still opens.
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // A fresh info dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
