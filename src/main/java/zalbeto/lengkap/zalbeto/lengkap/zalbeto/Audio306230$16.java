/*
 * Download callback tied to one activity and one track item: it keeps status text on the activity
 * for selected codes and passes the finished result, together with the item, to showTrackInfo.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio306230$16
        implements Downloader.DownloadCallback
{
    final Audio306230 audioActivity;
    final AudioItem item;

    Audio306230$16(Audio306230 audiopodcast, AudioItem audioitem)
    {
        audioActivity = audiopodcast;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // keep the text that came with codes -3 and -1
        switch (i)
        {
            // Any other code is ignored, and lastBadHtml stays unchanged.
            case -3:
            case -1:
                audioActivity.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        audioActivity.showTrackInfo(item, downloadresult);
    }
}
