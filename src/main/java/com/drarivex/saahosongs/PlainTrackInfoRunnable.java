/*
 * Closes dialog 3, stops the blink and clears the old info, then sets the activity's track-info
 * fields from one audio item and opens dialog 2.
 */
package com.drarivex.saahosongs;

final class PlainTrackInfoRunnable
  implements Runnable
{
  final Audio550878 activity;
  final AudioItem item;

  PlainTrackInfoRunnable(Audio550878 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Shows only the item's title and description. Every other field is blank.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.stopBlink();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoDisplay();
    // The flag is set only after the display holds this item's values.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
