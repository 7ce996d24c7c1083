package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Runnable that ends a track-info lookup without any track data. It closes dialog 3, clears the
 * pending task and item, hides the refresh action and opens dialog 2 for the item.
 */
final class Audio304468$18 implements Runnable
{
    final Audio304468 activity;
    final AudioItem item;

    Audio304468$18(Audio304468 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the title and description. The other fields are blank.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll value is reset to 0 for each newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
