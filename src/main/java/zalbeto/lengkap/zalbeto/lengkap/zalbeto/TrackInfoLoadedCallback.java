/*
 * Receives the lookup result for one AudioItem, clears dialog 3 and the pending task and item,
 * writes the title, description and any artist, album and year into the activity's fields, then
 * stops the spinner and opens dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Fills the track info fields and shows dialog 2. A null trackInfo leaves artist, album and
 * year empty.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Podcast31621 activity, AudioItem element) {
        podcast = activity;
        item = element;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // With a non-null trackInfo, artist, album and year are copied exactly as they are, so
        // null values inside it pass through unchanged.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever trackInfo holds.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Unlike the fallback path, the spinner is stopped only after every field has been set.
        podcast.stopRefreshSpinner();
        podcast.showDialog(2);
    }
    final Podcast31621 podcast;
    final AudioItem item;
}
