/*
 * Failure path that closes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string; it leaves trackInfoTask and pendingTrackItem unchanged.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Audio304473$19 implements Runnable {
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio304473$19(final Audio304473 audio304473) {
		super();
		this.owner = audio304473;
	}
	
	private final Audio304473 owner;
}
