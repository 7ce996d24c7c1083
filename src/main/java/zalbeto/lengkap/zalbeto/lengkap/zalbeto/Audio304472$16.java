package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304472$16 implements Downloader.DownloadCallback
{

	Audio304472$16(Audio304472 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.audioItem = audioitem;
	}

	@Override
	public final void onStatus(String s, int code)
	{
		// Only codes -1 and -3 keep the message as lastBadHtml. All other codes are ignored.
		switch (code)
		{
		default:
			break;

		case -1:
		case -3:
			audio.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onDownloaded(DownloadResult downloadresult)
	{
		// The download result is passed to the activity along with the item it was started for.
		audio.showTrackInfo(audioItem, downloadresult);
	}

	final Audio304472 audio;
	final AudioItem audioItem;
}
