package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Shows the info dialog with only the item's title and file name. Every other field is empty.
 */
final class TrackInfoFallback implements Runnable {  
    TrackInfoFallback(Podcast31621 activity, AudioItem element) {
        podcast = activity;
        item = element;
    }
    @Override
    public final void run() {
        
        podcast.removeDialog(3);
        podcast.clearTrackInfoState();
        // Here the display is prepared before the fields are filled, unlike in
        // TrackInfoLoadedCallback.
        podcast.prepareTrackInfoDisplay();
        podcast.trackInfoName = item.title;
        podcast.trackInfoTitle = "";
        podcast.trackInfoArtist = "";
        podcast.trackInfoDescription = "";
        podcast.trackInfoComment = "";
        podcast.trackInfoFileName = item.fileName;
        podcast.refreshTrackInfoViews();
        
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
    final Podcast31621 podcast;
    final AudioItem item;
    
}
