package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359470TrackInfoFallback
    implements Runnable
{

    final Audio359470 this$0;
    final AudioItem val$item;

    Audio359470TrackInfoFallback(Audio359470 audio359407, AudioItem audioitem)
    {
        this$0 = audio359407;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info is available: only the item's title and description are
        // shown.
        this$0.removeDialog(3);
        this$0.pendingTrackTask = null;
        // pendingTrack is cleared here, before the fields are filled.
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
