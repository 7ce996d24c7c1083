/*
 * Download callback tied to one Podcast31624 and one AudioItem: status reports can record a uri on
 * the podcast, and a finished download goes to showTrackInfo.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31624$15
  implements Downloader.DownloadCallback
{
  final Podcast31624 podcast;
  final AudioItem item;
  
  Podcast31624$15(Podcast31624 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onStatus(String uri, int errorCode)
  {
    // Only codes -3 and -1 keep the uri in lastBadHtml. All other codes are ignored.
    switch (errorCode)
    {
    case -3: 
    case -1: 
      this.podcast.lastBadHtml = uri;
      break;
    default: 
      break;
    }
  }
  
  @Override
  public final void onDownloaded(DownloadResult result)
  {
    // The item captured at construction is passed along, so the result is shown for that item.
    this.podcast.showTrackInfo(this.item, result);
  }
}
