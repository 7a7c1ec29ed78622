/*
 * Hands a found TrackMetadata and its AudioItem to Audio359358.showTrackInfo. On a lookup error
 * only codes -3 and -1 store the returned HTML in lastBadHtml; other codes are ignored.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackLoadListener implements LoadTask.LookupListener
{
    final Audio359358 activity;
    final AudioItem item;

    @Override
    public final void onTrackFound(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLookupError(String html, int code)
    {
        switch(code)
        {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }

    TrackLoadListener(Audio359358 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
