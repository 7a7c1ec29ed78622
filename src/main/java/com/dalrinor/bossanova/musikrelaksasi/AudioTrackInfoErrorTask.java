package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, since a duration of 1 means LENGTH_LONG.
 */
final class AudioTrackInfoErrorTask implements Runnable
{
    final Audio359403 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    AudioTrackInfoErrorTask(Audio359403 audio)
    {
        this$0 = audio;
    }
}
