package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304472$18
	implements Runnable
{

	Audio304472$18(Audio304472 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available. Every field except title and description is
		// blank.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.hideRefreshAction();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoShoutcast = audio.trackInfoYear = audio.trackInfoAlbum = audio.trackInfoArtist = "";
		audio.trackInfoDescription = audioItem.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio304472 audio;
	final AudioItem audioItem;
}
