/*
 * Runnable that opens the track-info view for one AudioItem without looked-up details, clearing
 * the pending lookup and filling only the item's own title and description.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31624$17
  implements Runnable
{
  final Podcast31624 podcast;
  final AudioItem item;
  
  Podcast31624$17(Podcast31624 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    this.podcast.collapseRefreshAction();
    this.podcast.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so values left from an earlier track are not
    // shown.
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    // Dialog 2 is shown only after the fields are filled in.
    this.podcast.showDialog(2);
  }
}
