/*
 * Runnable that removes dialog 3, resets the track-info state and shows track-info dialog 2 with
 * only the item's title and description, leaving artist, album, year and shoutcast empty.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class EmptyTrackInfoRunnable implements Runnable
{
  final Audio211722 activity;
  final AudioItem item;

  EmptyTrackInfoRunnable(Audio211722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
	activity.removeDialog(3);
	activity.resetTrackInfoState();
	activity.prepareTrackInfoDialog();
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.updateTrackInfoViews();
	activity.showingTrackInfo = true;
	activity.showDialog(2);
  }
}
