package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Forwards track-load results for one item to Audio359403.
 */
final class AudioTrackLoadListener implements TrackLoader.OnTrackListener
{
    final Audio359403 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackLoaded(AudioTrack audiotrack)
    {
        Audio359403.access$3300(this$0, val$item, audiotrack);
    }

    @Override
    public final void onTrackError(String s, int i)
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
