/*
 * Fills Audio359403's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast set to empty strings. It clears pendingTask and pendingItem and replaces dialog 3 with
 * dialog 2, giving the same fields as AudioTrackInfoCallback does with a null TrackInfo.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class AudioTrackResetTask implements Runnable
{
    final Audio359403 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        // Unlike AudioTrackInfoCallback, pendingItem is cleared here before the fields are filled.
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

    AudioTrackResetTask(Audio359403 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
