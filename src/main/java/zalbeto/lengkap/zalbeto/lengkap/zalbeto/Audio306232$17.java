/*
 * Track-info callback for one audio item: it closes dialog 3, clears the in-progress task and
 * item, copies the item's title and description and the result's artist, album and year into the
 * activity's trackInfo fields, resets the scroll position, flags the info as showing and opens
 * dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio306232$17 implements TrackInfoCallback {
    private final Audio306232 activity;
    private final AudioItem audioItem;

    Audio306232$17(Audio306232 audio306232, AudioItem audioItem) {
        this.activity = audio306232;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.hideRefreshAction();
        this.activity.showDialog(2);
    }
}
