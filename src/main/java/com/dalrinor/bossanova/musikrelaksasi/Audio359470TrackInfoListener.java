package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359470TrackInfoListener
    implements TrackInfoListener
{

    final Audio359470 this$0;
    final AudioItem val$item;

    Audio359470TrackInfoListener(Audio359470 audio359407, AudioItem audioitem)
    {
        this$0 = audio359407;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes dialog 3 before dialog 2 is shown with the new details.
        this$0.removeDialog(3);
        this$0.pendingTrackTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blank rather than left from the previous
        // track.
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
        // Always cleared here; only the item's title and description are shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Fields must be set before dialog 2 is shown below.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}
