/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the given
 * activity.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Audio304472$19
	implements Runnable
{

	Audio304472$19(Audio304472 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio304472 audio;
}
