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
        audio.resetShoutcast();
        // Here the options are saved before the fields and showingTrackInfo are set, unlike
        // TrackInfoReadyListener, so the saved state is the one from before this run.
        audio.saveOptions();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyStationMetadata();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
