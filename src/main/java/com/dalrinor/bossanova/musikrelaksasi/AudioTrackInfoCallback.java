package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Fills the track-info fields of Audio359403 for one item and then shows dialog 2.
 */
final class AudioTrackInfoCallback implements TrackInfoListener
{
    final Audio359403 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        // When no info is available, empty strings replace the artist, album and year, so no
        // values from an earlier track remain.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    AudioTrackInfoCallback(Audio359403 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
