/*
 * Receives TrackInfo for one AudioItem, removes dialog 3 and fills the activity's track-info
 * fields before showing dialog 2.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359470TrackInfoListener
    implements TrackInfoListener
{

    final Audio359470 activity;
    final AudioItem item;

    Audio359470TrackInfoListener(Audio359470 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingTrackTask = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from the AudioItem.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields must be set before dialog 2 is shown below.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Unlike Audio359470TrackInfoFallback, pendingTrack is cleared after the fields are set
        // rather than before.
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
