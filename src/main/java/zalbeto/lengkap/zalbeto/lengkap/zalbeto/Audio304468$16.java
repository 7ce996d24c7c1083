/*
 * Download callback bound to one Audio304468 activity and one AudioItem. A finished download goes
 * to the activity's showTrackInfo for that item, and status codes -3 and -1 store the reported URI
 * in the activity's lastBadHtml field.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304468$16
        implements Downloader.DownloadCallback
{
    final Audio304468 activity;
    final AudioItem item;

    Audio304468$16(Audio304468 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onStatus(String uri, int statusCode)
    {
        // Only codes -3 and -1 record the stream's URI in lastBadHtml. Other codes are ignored.
        switch (statusCode)
        {
            case -3:
            case -1:
                activity.lastBadHtml = uri;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
    }
}
