/*
 * Runnable that ends a failed track-info request by closing dialog 3 and showing a long toast.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.widget.Toast;

final class Audio306232$19 implements Runnable {
    private final Audio306232 activity;

    Audio306232$19(Audio306232 audio306232) {
        this.activity = audio306232;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
