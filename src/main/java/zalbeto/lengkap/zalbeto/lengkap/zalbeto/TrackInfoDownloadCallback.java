/*
 * Forwards a finished download for one audio item to the activity's showTrackInfo; status reports
 * only ever touch the activity's lastBadHtml field.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.Downloader.DownloadCallback;

final class TrackInfoDownloadCallback implements DownloadCallback {

    TrackInfoDownloadCallback(Podcast31621 activity, AudioItem element) {
        podcast = activity;
        item = element;
    }
    
    /**
     * The result is passed with the item given at construction, so the activity knows which track
     * it belongs to.
     */
    @Override
    public final void onDownloaded(DownloadResult result) {
        
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int errorCode) {
        
        // Only codes -3 and -1 keep the URL in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                podcast.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
    
    final Podcast31621 podcast;
    final AudioItem item;
}
