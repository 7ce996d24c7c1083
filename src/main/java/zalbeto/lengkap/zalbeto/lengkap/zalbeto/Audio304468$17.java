/*
 * Track-info callback for one AudioItem that closes dialog 3, clears the activity's pending task
 * and item, fills the activity's trackInfo fields from the item and the returned TrackInfo, and
 * then shows dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304468$17
        implements TrackInfoCallback
{
    final Audio304468 activity;

    final AudioItem item;

    Audio304468$17(Audio304468 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows dialog 2, with artist, album and year set blank so values
        // from an earlier item do not stay in the fields.
        if (track != null)
        {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before the dialog is prepared and shown.
        activity.showingTrackInfo = true;
        activity.hideRefreshAction();
        activity.showDialog(2);
    }
}
