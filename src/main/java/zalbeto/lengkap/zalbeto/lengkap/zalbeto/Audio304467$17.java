package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304467$17
        implements TrackInfoCallback
{
    final Audio304467 activity;

    final AudioItem item;

    Audio304467$17(Audio304467 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        // Dismisses dialog 3 before dialog 2 is filled and shown. A null track leaves artist,
        // album and year empty.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;
        if (track != null)
        {
            activity.infoArtist = track.artist;
            activity.infoAlbum = track.album;
            activity.infoYear = track.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audio304467.updateTrackInfo(activity);
        // trackInfoReady is set before the dialog is prepared and shown.
        activity.trackInfoReady = true;
        activity.prepareInfoDialog();
        activity.showDialog(2);
    }
}
