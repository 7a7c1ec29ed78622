/*
 * Fills Audio359407's track info fields from a stream's TrackInfo and the stored item, then shows
 * dialog 2. It first closes dialog 3 and clears metadataTask.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class StreamTrackListener
  implements TrackInfoListener
{
  final Audio359407 outer;
  final AudioItem item;
  
  StreamTrackListener(Audio359407 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    this.outer.removeDialog(3);
    this.outer.metadataTask = null;
    
    this.outer.infoTitle = this.item.title;
    // A null ti sets artist, album and year to empty strings. Title and description come from the
    // item in both cases.
    if (ti != null)
    {
      this.outer.infoArtist = ti.artist;
      this.outer.infoAlbum = ti.album;
      this.outer.infoYear = ti.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoShoutcast = "";
    this.outer.infoDescription = this.item.description;
    
    // The scroll position is reset to 0 for the newly shown info.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    // The pending item is cleared after the scroll reset and after showingTrackInfo is set.
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
  }
}
