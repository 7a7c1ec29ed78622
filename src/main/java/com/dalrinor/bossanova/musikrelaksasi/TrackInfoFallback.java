/*
 * Runnable that replaces dialog 3 on Audio359560 with info dialog 2, built only from the item's
 * own title and description. It blanks the artist, album, year and shoutcast fields, and clears
 * the pending task and item so that no later result is applied to them.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackInfoFallback implements Runnable {
    final Audio359560 outer;
    private final AudioItem item;

    TrackInfoFallback(Audio359560 audio359560, AudioItem item) {
        outer = audio359560;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // A fresh info dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
