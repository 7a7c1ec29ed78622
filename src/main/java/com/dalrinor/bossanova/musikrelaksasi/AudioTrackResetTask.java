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
        this$0.pendingTask = null;
        // Unlike AudioTrackInfoCallback, pendingItem is cleared here before the fields are filled.
        this$0.pendingItem = null;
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

    AudioTrackResetTask(Audio359403 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
