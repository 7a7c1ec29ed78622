package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359407$18
  implements Runnable
{
  final Audio359407 outer;
  final AudioItem item;
  
  Audio359407$18(Audio359407 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  /**
   * Shows the info dialog with only the item's own title and description, blanking the other
   * fields.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio359407.hideTrackInfoLoading(this.outer);
    // The reset happens before the fields are filled, unlike the order in the TrackInfoListener.
    Audio359407.resetTrackInfoViews(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    
    this.outer.infoShoutcast = "";
    
    this.outer.infoDescription = this.item.description;
    Audio359407.refreshTrackInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
