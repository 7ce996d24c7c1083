/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Audio304468$19
        implements Runnable
{
    final Audio304468 activity;

    Audio304468$19(Audio304468 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
