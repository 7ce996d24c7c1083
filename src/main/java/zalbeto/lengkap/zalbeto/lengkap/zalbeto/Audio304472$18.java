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
		// Used when no track info is available. Every field except location and description is
		// blank.
		audio.removeDialog(3);
		Audio304472.access$5200(audio);
		Audio304472.access$5400(audio);
		audio.trackLocation = audioItem.location;
		audio.trackTitle = audio.trackComment = audio.trackAlbum = audio.trackArtist = "";
		audio.trackDescription = audioItem.description;
		Audio304472.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio304472 audio;
	final AudioItem audioItem;
}
