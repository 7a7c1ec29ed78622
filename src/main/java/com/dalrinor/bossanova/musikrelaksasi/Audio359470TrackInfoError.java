/*
 * Runnable that removes dialog 3 on Audio359470 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

final class Audio359470TrackInfoError
    implements Runnable
{

    final Audio359470 activity;

    Audio359470TrackInfoError(Audio359470 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
