package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Forwards track-load results for one item to Audio359358.
 */
final class TrackLoadListener implements TrackLoader.OnTrackListener
{
    final Audio359358 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackLoaded(AudioTrack audiotrack)
    {
        Audio359358.access$3300(this$0, val$item, audiotrack);
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        // Only error codes -3 and -1 record the returned text. Other codes are ignored.
        switch(i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        }
    }

    TrackLoadListener(Audio359358 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
