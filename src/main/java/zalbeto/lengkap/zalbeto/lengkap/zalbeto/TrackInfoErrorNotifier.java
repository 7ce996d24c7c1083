/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    TrackInfoErrorNotifier(Podcast31621 activity) {
        podcast = activity;
    }
    @Override
    public final void run() {
        
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Podcast31621 podcast;
}
