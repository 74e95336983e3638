/*
 * Listener for a track metadata download: success hands the metadata and item to the activity's
 * showTrackInfo, while failure records the url in lastFailedStreamUrl only for the two status-line
 * codes and otherwise leaves that field as it was.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class TrackLoadCallback implements DownloadListener
{
  final Audio211722 activity;
  final AudioItem item;

  TrackLoadCallback(Audio211722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onLoadFailed(String url, int statusCode)
  {
    switch (statusCode)
    {
    // Only these two status codes keep the address; all other codes discard it.
    case MetadataFetchTask.BAD_STATUS_LINE:
    case MetadataFetchTask.NO_STATUS_LINE:
      activity.lastFailedStreamUrl = url;
      break;
    default:
      break;
    }
  }
}
