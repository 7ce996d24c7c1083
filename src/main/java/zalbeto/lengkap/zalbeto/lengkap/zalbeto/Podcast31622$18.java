package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Podcast31622$18 implements Runnable {
    final Podcast31622 owner;

	Podcast31622$18(Podcast31622 podcast31622) {
        owner = podcast31622;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
