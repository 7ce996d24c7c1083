/*
 * Receives looked-up track info for one AudioItem and turns it into the podcast's track-info
 * state: it clears the pending lookup, fills the title, artist, album, year and description
 * fields, then shows dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31624$16
  implements TrackInfoCallback
{
  final Podcast31624 podcast;
  final AudioItem item;
  
  Podcast31624$16(Podcast31624 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty strings rather than nulls for artist, album
    // and year.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    // The flag is set before the refresh spinner is stopped.
    this.podcast.showingTrackInfo = true;
    this.podcast.collapseRefreshAction();
    this.podcast.showDialog(2);
  }
}
