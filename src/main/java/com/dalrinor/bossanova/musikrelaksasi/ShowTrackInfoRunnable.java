/*
 * Fills the owner's track info fields from an audio item alone and opens dialog 2 with them, after
 * closing dialog 3 and clearing the pending task and item.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio359779 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio359779 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
							  														     owner.clearPendingTask();
							  														     owner.clearPendingItem();
							  							     owner.trackInfoTitle = item.title;
							  							     // Artist, album, year and shoutcast are blanked so
							  							     // values from an earlier track do not remain.
							  							     owner.trackInfoArtist = "";
							  							     owner.trackInfoAlbum = "";
							  							     owner.trackInfoYear = "";
							  							     owner.trackInfoShoutcast = "";
							  							     owner.trackInfoDescription = item.description;
							  								 owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
