package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Passes lookup results and failure states back to the owning activity for a single item.
 */
final class TrackLookupListener implements LoadTask.LookupListener {
	final Audio359779 owner;
	final AudioItem item;
	
	TrackLookupListener(Audio359779 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata metadata)
	{
		owner.completeTrackLookup(item, metadata);
	}

	@Override
	public final void onLookupState(String badHtml, int state)
	{
		switch (state)
		{
			// Only states -3 and -1 record the returned HTML on the owner; every other state is
			// ignored.
			case -3:
			case -1:
				owner.lastBadHtml = badHtml;
				break;
		}
	}

}
