/*
 * A TrackInfoCallback that fills the activity's track-info fields from the AudioItem and a loaded
 * TrackInfo, then formats them and opens dialog 2.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio211719 activity;
    final AudioItem item;
    
    TrackInfoLoadListener(Audio211719 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelFallbackTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank; the title
        // and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is cleared in every case, whatever the TrackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoScroll();
        this.activity.showDialog(2);
    }
}
