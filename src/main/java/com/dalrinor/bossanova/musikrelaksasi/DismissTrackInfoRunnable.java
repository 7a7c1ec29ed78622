/*
 * Runnable that closes dialog 3 on its Audio359407 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

final class DismissTrackInfoRunnable
  implements Runnable
{
  final Audio359407 outer;
  
  DismissTrackInfoRunnable(Audio359407 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
