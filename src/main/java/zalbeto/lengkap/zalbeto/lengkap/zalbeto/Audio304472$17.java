package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304472$17
	implements TrackInfoCallback
{

	Audio304472$17(Audio304472 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = audioItem.title;
		// With no track info, artist, album and year are blank. The SHOUTcast text is always blank,
		// and the description always comes from the item.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		audio.hideRefreshAction();
		audio.showDialog(2);
	}

	final Audio304472 audio;
	final AudioItem audioItem;
}
