/*
 * Shows track info for one item with only its title and description, leaving artist, album, year
 * and shoutcast empty, after clearing the same pending lookup state that Audio306230$17 clears.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio306230$18
        implements Runnable
{
    final Audio306230 audioActivity;
    final AudioItem item;

    Audio306230$18(Audio306230 audiopodcast, AudioItem audioitem)
    {
        audioActivity = audiopodcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoTask = null;
        audioActivity.pendingTrackItem = null;
        audioActivity.hideRefreshAction();
        audioActivity.trackInfoTitle = item.title;
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;
        audioActivity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), in the same order Audio306230$17 uses.
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
