/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Audio306230$19
        implements Runnable
{
    final Audio306230 audioActivity;

    Audio306230$19(Audio306230 audiopodcast)
    {
        audioActivity = audiopodcast;
    }

    @Override
    public final void run()
    {
        audioActivity.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
