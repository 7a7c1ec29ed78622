package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

final class Audio359470TrackInfoError
    implements Runnable
{

    final Audio359470 this$0;

    Audio359470TrackInfoError(Audio359470 audio359407)
    {
        this$0 = audio359407;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
