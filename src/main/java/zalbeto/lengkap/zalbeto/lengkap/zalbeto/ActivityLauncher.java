package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a screen when run: handed to AdHelper, which runs it once its interstitial is done.
 */
public class ActivityLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
