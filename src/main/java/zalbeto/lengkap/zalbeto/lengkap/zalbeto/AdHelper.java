package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.Activity;

/**
 * Stand-in for the ad helper: this build shows no ads, so the screens' ad calls do nothing and let
 * the code run on, and a screen opened after an interstitial opens at once.
 */
public class AdHelper extends InterstitialHelperBase {

    /** The ad mode the screens read; the stand-in has none to give. */
    public static int mode;

    /** Sets up a screen's ads: none here. */
    public static void init() {
    }

    /** Reloads a screen's ads: none here. */
    public static void refresh() {
    }

    /** Called as a screen stops: no ads to let go of here. */
    public static void onStop(Activity activity) {
    }

    /** Shows an interstitial ad, then runs the launcher; with no ad, runs it at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }
}
