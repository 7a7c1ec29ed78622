package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Shows dialog 2 with only the item's title and description. The other info fields are cleared.
 */
final class AudioTrackResetTask implements Runnable
{
    final Audio359403 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio359403.access$5300(this$0);
        // Unlike AudioTrackInfoCallback, access$5500 here runs before the fields are filled.
        Audio359403.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio359403.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    AudioTrackResetTask(Audio359403 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
