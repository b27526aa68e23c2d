/*
 * Receives the tag-reading result for one AudioItem and fills the activity's track-info fields.
 * Title and description always come from the item; artist, album and year come from the tags, or
 * are empty strings when tags is null. It then removes dialog 3, refreshes the display, stops
 * blinking and shows dialog 2.
 */
package com.drarivex.saahosongs;

final class TrackTagsInfoCallback
  implements TrackTagsCallback
{
  final Audio550878 activity;
  final AudioItem item;

  TrackTagsInfoCallback(Audio550878 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTagsRead(TrackTags tags)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      this.activity.trackInfoYear = tags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.stopBlink();
    this.activity.showDialog(2);
  }
}
