/*
 * Handles a finished track info lookup for one item by clearing the activity's pending task and
 * item, filling its track info fields from the result and the item, and then swapping dialog 3 for
 * dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio306230$17
        implements TrackInfoCallback
{
    final Audio306230 audioActivity;
    final AudioItem item;

    Audio306230$17(Audio306230 audiopodcast, AudioItem audioitem)
    {
        audioActivity = audiopodcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoTask = null;
        audioActivity.pendingTrackItem = null;
        audioActivity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings for artist, album and year
        // instead of nulls.
        if (trackinfo != null)
        {
            audioActivity.trackInfoArtist = trackinfo.artist;
            audioActivity.trackInfoAlbum = trackinfo.album;
            audioActivity.trackInfoYear = trackinfo.year;
        } else
        {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        // Whatever the result, the shoutcast text is cleared and the scroll position is reset to
        // 0.
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.hideRefreshAction();
        audioActivity.showDialog(2);
    }
}
