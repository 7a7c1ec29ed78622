/*
 * Metadata lookup callback for an Audio359407. A found track opens the track info dialog for the
 * stored item, and an error keeps the returned HTML in lastBadHtml.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class MetadataTrackListener
  implements LoadTask.LookupListener
{
  final Audio359407 outer;
  final AudioItem item;
  
  MetadataTrackListener(Audio359407 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackFound(TrackMetadata trackMetadata)
  {
    this.outer.showTrackInfoDialog(this.item, trackMetadata);
  }
  
  @Override
  public final void onLookupError(String html, int result)
  {
    // Only results -1 and -3 store the HTML. Every other error code is ignored.
    switch (result)
    {
    case -3: 
    case -1: 
      this.outer.lastBadHtml = html;
      break;
    }
  }
}
