/*
 * Unlike the success callback, it leaves pendingTask, pendingItem and the track-info fields of
 * Audio359403 untouched and shows no further dialog.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class AudioTrackInfoErrorTask implements Runnable
{
    final Audio359403 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioTrackInfoErrorTask(Audio359403 audio)
    {
        activity = audio;
    }
}
