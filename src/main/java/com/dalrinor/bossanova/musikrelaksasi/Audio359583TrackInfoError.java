package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

/**
 * Closes the activity's dialog 3, then shows a long toast saying the track info could not be
 * fetched.
 */
final class Audio359583TrackInfoError implements Runnable {
   final Audio359583 activity;

   Audio359583TrackInfoError(Audio359583 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first so it does not stay over the toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
