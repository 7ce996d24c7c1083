/*
 * Clears dialog 3, the pending track-info task and item, and the refresh spinner. It then fills
 * the activity's track-info fields from the AudioItem alone and opens dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Shows the info dialog with only the item's title and description. Every other field is empty.
 */
final class TrackInfoFallback implements Runnable {  
    TrackInfoFallback(Podcast31621 activity, AudioItem element) {
        podcast = activity;
        item = element;
    }
    @Override
    public final void run() {
        
        podcast.removeDialog(3);
        // Both references are dropped so the activity keeps no task or item for this lookup.
        podcast.trackInfoTask = null;
        podcast.pendingTrackInfoItem = null;
        podcast.stopRefreshSpinner();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        
        // The flag is set before showDialog(2) is called.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
    final Podcast31621 podcast;
    final AudioItem item;
    
}
