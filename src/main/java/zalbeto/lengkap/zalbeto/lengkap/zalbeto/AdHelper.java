package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Stand-in for the ad helper: this build shows no ads, so the screens' ad calls do nothing and let
 * the code run on.
 */
public class AdHelper {

    /** The ad mode the screens read; the stand-in has none to give. */
    public static int mode;

    /** Sets up a screen's ads: none here. */
    public static void init() {
    }
}
