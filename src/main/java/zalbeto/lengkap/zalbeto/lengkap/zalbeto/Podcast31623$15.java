/*
 * Download callback bound to one AudioItem. For status codes -3 and -1 it stores the string on the
 * owning Podcast31623 as lastBadHtml, and once the download finishes it passes the item and result
 * to showTrackInfo.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31623$15 implements Downloader.DownloadCallback {
    final Podcast31623 this$0;
    final AudioItem val$item;

    Podcast31623$15(Podcast31623 podcast31623, AudioItem audioitem) {
        this$0 = podcast31623;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        this$0.showTrackInfo(val$item, downloadresult);
    }
}
