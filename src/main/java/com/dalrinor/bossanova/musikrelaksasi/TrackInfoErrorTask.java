/*
 * Accepts any Activity, not only Audio359358, and touches no pending or track-info fields, so
 * after the toast no track-info dialog is shown.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorTask implements Runnable
{
    final Activity activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorTask(Activity audio)
    {
        activity = audio;
    }
}
