/*
 * Receives track info for an audio item, copies it together with the item's title and description
 * into the owner's track info fields, and opens dialog 2.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio359779 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio359779 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Closes dialog 3 before dialog 2 is shown with the results.
		owner.removeDialog(3);
							  owner.clearPendingTask();
							  					    owner.trackInfoTitle = item.title;
							  					    // A null info blanks artist, album and year rather
							  					    // than keeping values from a previous track.
							  					    if (info != null)
							  					    {
							  					    	owner.trackInfoArtist = info.artist;
							  					    	owner.trackInfoAlbum = info.album;
							  					    	owner.trackInfoYear = info.year;
							  					    }
							  					    else
							  					    {
							  					    	owner.trackInfoArtist = "";
							  					    	owner.trackInfoAlbum = "";
							  					    	owner.trackInfoYear = "";
							  					    }
							  					    owner.trackInfoShoutcast = "";
							  					    owner.trackInfoDescription = item.description;
							  						owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
							   // Unlike ShowTrackInfoRunnable, the pending item is cleared only
							   // after the fields are filled, just before the dialog is shown.
							   owner.clearPendingItem();
							   						  owner.showDialog(2);
	}
}
