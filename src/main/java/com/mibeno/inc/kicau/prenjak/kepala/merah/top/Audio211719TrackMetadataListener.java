/*
 * A DownloadListener bound to one AudioItem: loaded metadata goes with that item to the activity's
 * showTrackInfo, and some failures record the stream URL on the activity.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class Audio211719TrackMetadataListener implements DownloadListener {
    final Audio211719 activity;
    final AudioItem item;
    
    Audio211719TrackMetadataListener(Audio211719 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onLoadFailed(String url, int resultCode) {
        // Only result codes -3 and -1 store the address in lastFailedStreamUrl; other failures are
        // ignored.
        switch (resultCode) {
            case MetadataFetchTask.BAD_STATUS_LINE:
            case MetadataFetchTask.NO_STATUS_LINE:
                // Only the most recent such URL is kept; each qualifying failure overwrites the
                // one before.
                this.activity.lastFailedStreamUrl = url;
                return;
            default:
                return;
        }
    }
}
