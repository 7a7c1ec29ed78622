package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Shows dialog 2 with only the item's own title and description. All other info fields are
 * cleared.
 */
final class TrackResetTask implements Runnable
{
    final Audio359358 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Unlike TrackInfoCallback, access$5500 here runs before the fields are filled.
        this$0.removeDialog(3);
        Audio359358.access$5300(this$0);
        Audio359358.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio359358.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    TrackResetTask(Audio359358 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
