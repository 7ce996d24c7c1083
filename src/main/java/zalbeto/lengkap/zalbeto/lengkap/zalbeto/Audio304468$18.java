package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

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
        // Shows dialog 2 with only the title and location. The other fields are blank.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audio304468.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
