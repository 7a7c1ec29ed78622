/*
 * Callback that fills audio's track-info fields from item and the received info, then removes
 * dialog 3 and shows dialog 2.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio359536 audio;
	final AudioItem item;

    TrackInfoReadyListener(Audio359536 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearPendingTask();
        audio.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Unlike EmptyTrackInfoTask, the pending item is cleared only after all fields are set.
        audio.clearPendingItem();
        audio.showDialog(2);
    }
}
