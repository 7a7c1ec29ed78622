package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Forwards track-load results for one item to Audio359403.
 */
final class AudioTrackLoadListener implements LoadTask.LookupListener
{
    final Audio359403 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackFound(TrackMetadata metadata)
    {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onLookupError(String s, int i)
    {
        // Only error codes -3 and -1 record the returned text in lastFailedHtml. Other codes are
        // ignored.
        switch(i)
        {
        case -3:
        case -1:
            this$0.lastFailedHtml = s;
            break;
        }
    }

    AudioTrackLoadListener(Audio359403 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
