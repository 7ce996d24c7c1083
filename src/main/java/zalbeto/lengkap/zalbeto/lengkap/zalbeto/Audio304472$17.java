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
		Audio304472.access$5200(audio);
		audio.trackLocation = audioItem.location;
		// With no track info, title, artist and album are blank. The comment is always blank, and
		// the description always comes from the item.
		if(trackinfo != null)
		{
			audio.trackTitle = trackinfo.title;
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
		} else
		{
			audio.trackTitle = audio.trackAlbum = audio.trackArtist = "";
		}
		audio.trackComment = "";
		audio.trackDescription = audioItem.description;
		Audio304472.access$4900(audio);
		// Set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		Audio304472.access$5400(audio);
		audio.showDialog(2);
	}

	final Audio304472 audio;
	final AudioItem audioItem;
}
