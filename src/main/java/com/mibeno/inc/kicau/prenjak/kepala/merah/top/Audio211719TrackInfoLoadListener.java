/*
 * A TrackInfoCallback that copies a loaded TrackInfo, together with the AudioItem's title and
 * description, into the activity's track-info fields, formats them and opens dialog 2.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class Audio211719TrackInfoLoadListener implements TrackInfoCallback {
    final Audio211719 activity;
    final AudioItem item;
    
    Audio211719TrackInfoLoadListener(Audio211719 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelFallbackTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null result is not treated as a failure: the dialog still opens, with artist, album
        // and year left blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blanked here, even when a TrackInfo is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        // Unlike the fallback task, the scroll is reset after the fields are filled rather than
        // before.
        this.activity.resetTrackInfoScroll();
        this.activity.showDialog(2);
    }
}
