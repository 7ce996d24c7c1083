/*
 * Download callback for one audio item: a finished download is passed with that item to the
 * activity's showTrackInfo, and certain status strings are recorded on the activity.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio306232$16 implements Downloader.DownloadCallback {
    private final Audio306232 activity;
    private final AudioItem audioItem;

    Audio306232$16(Audio306232 audio306232, AudioItem audioItem) {
        this.activity = audio306232;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 keep the uri, as lastBadHtml. Other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.activity.lastBadHtml = str;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        // The item captured at construction is passed along, so the result is paired with the item
        // that asked for it.
        this.activity.showTrackInfo(this.audioItem, downloadResult);
    }
}
