/*
 * Shows Audio359358's track-info dialog using only the AudioItem's title and description, with
 * artist, album, year and shoutcast left empty. It clears pendingTask and pendingItem and swaps
 * dialog 3 for dialog 2, matching TrackInfoCallback with a null TrackInfo.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackResetTask implements Runnable
{
    final Audio359358 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Unlike TrackInfoCallback, pendingItem is cleared here before the fields are filled.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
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

    TrackResetTask(Audio359358 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
