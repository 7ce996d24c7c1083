package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Fills the track info fields and shows dialog 2. A null trackInfo leaves title, artist and
 * description empty.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Podcast31621 activity, AudioItem element) {
        podcast = activity;
        item = element;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        // Dialog 3 is removed and the state cleared before the fields are set, so nothing from a
        // previous track remains.
        podcast.removeDialog(3);
        podcast.clearTrackInfoState();
        podcast.trackInfoName = item.title;
        if (trackInfo != null) {
            podcast.trackInfoTitle = trackInfo.title;
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoDescription = trackInfo.description;
        } else {
            podcast.trackInfoTitle = "";
            podcast.trackInfoArtist = "";
            podcast.trackInfoDescription = "";
        }
        podcast.trackInfoComment = "";
        podcast.trackInfoFileName = item.fileName;
        podcast.refreshTrackInfoViews();
        // The ready flag is set after the views are refreshed and before the dialog is shown.
        podcast.trackInfoReady = true;
        podcast.prepareTrackInfoDisplay();
        podcast.showDialog(2);
    }
    final Podcast31621 podcast;
    final AudioItem item;
}
