/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * leaving infoTask, pendingInfoItem and the refresh animation as they were.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Podcast31623$18 implements Runnable {
    final Podcast31623 this$0;

    Podcast31623$18(Podcast31623 podcast31623) {
        this$0 = podcast31623;
    }

    @Override
    public final void run() {
        // Closes dialog 3 without opening dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
