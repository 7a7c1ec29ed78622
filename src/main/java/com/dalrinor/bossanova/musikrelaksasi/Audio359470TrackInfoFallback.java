/*
 * Runnable that removes dialog 3, clears the pending task and track, and fills the track-info
 * fields from the AudioItem alone. It blanks artist, album, year and shoutcast, resets the scroll
 * to 0, then shows dialog 2.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359470TrackInfoFallback
    implements Runnable
{

    final Audio359470 activity;
    final AudioItem item;

    Audio359470TrackInfoFallback(Audio359470 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTrackTask = null;
        // pendingTrack is cleared here, before the fields are filled.
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
