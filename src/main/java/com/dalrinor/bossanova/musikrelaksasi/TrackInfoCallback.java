/*
 * Counterpart of AudioTrackInfoCallback for Audio359358: it copies the item's title and
 * description and the lookup's artist, album and year into the activity, using empty strings when
 * TrackInfo is null. It also resets shoutcast and scroll position, clears pendingTask and
 * pendingItem, and swaps dialog 3 for dialog 2.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio359358 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    TrackInfoCallback(Audio359358 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
