/*
 * Failure path for track info: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving the track info fields unchanged.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Audio304471$19 implements Runnable {

	Audio304471$19(final Audio304471 audio) {
		this.audio = audio;
	}

	/** @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	private final Audio304471 audio;

}
