/*
 * Runnable that dismisses dialog 3 and shows a long toast saying that track information could not
 * be obtained.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Podcast31625$18 implements Runnable {
	final Podcast31625 podcast;
	Podcast31625$18(Podcast31625 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
