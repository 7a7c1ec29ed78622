/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio359779 owner;

	TrackInfoErrorRunnable(Audio359779 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
							  									       Toast.makeText(owner, R.string.unable_to_get_track_info,
									       									      Toast.LENGTH_LONG).show();
	}

}
