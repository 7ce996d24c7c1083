package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304471$17 implements TrackInfoCallback {

	Audio304471$17(final Audio304471 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {


		this.audio.removeDialog(3);
		Audio304471.access$5200(this.audio);

		this.audio.trackTitle = item.title;
		if (ti != null) {
            this.audio.trackAlbum = ti.album;
            this.audio.trackArtist = ti.artist;
            this.audio.trackYear = ti.year;
        } else {
            this.audio.trackAlbum = "";
            this.audio.trackArtist = "";
            this.audio.trackYear = "";
        }
		
		
		
		this.audio.trackComment = "";
		
		
		
		this.audio.trackDescription = item.description;
		
		
		
		Audio304471.access$4900(this.audio);
		
		
		
		
		// Set after access$4900 and before access$5400 and dialog 2, keeping the same order as the
		// fallback path.
		this.audio.trackInfoLoaded = true;
		
		
		
		Audio304471.access$5400(this.audio);
		
		
		
		
		this.audio.showDialog(2);
	}
	
	private final Audio304471 audio;
	private final AudioItem item;

}
