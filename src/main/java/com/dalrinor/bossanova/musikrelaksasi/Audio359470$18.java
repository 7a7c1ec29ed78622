package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359470$18
    implements Runnable
{

    final Audio359470 this$0;
    final AudioItem val$item;

    Audio359470$18(Audio359470 audio359407, AudioItem audioitem)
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
        this$0.resetTrackInfo();
        // Runs before the fields are filled, so the views are refreshed from the reset values.
        this$0.updateTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
