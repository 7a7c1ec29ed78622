package com.dalrinor.bossanova.musikrelaksasi;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, since a duration of 1 means LENGTH_LONG.
 */
final class TrackInfoErrorTask implements Runnable
{
    final Activity this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorTask(Activity audio)
    {
        this$0 = audio;
    }
}
