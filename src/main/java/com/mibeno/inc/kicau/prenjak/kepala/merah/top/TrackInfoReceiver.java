/*
 * Callback that, when track info arrives, replaces dialog 3 with track-info dialog 2, taking
 * artist, album and year from the result and title and description from the item.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class TrackInfoReceiver implements TrackInfoCallback
{
  final Audio211722 activity;
  final AudioItem item;

  TrackInfoReceiver(Audio211722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.resetTrackInfoState();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left as empty strings
    // rather than null.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
