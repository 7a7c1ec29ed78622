/*
 * Fills audio's track-info fields from item alone, blanking artist, album, year and shoutcast,
 * then clears the pending task and item. Dialog 3 is removed before dialog 2 is shown.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class EmptyTrackInfoTask implements Runnable {
    final Audio359536 audio;
    final AudioItem item;

    EmptyTrackInfoTask(Audio359536 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearPendingTask();
        audio.clearPendingItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
