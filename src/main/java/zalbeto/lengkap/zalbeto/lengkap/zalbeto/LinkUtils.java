package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the plain build: no Amazon or alternative store.
 */
public class LinkUtils {

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAlternativeStore() {
        return false;
    }

    /** The Amazon query for a store link ("details?id=pkg" gives "android?p=pkg"), or "". */
    public static String getAmazonAppId(String marketLink) {
        if (marketLink.startsWith("details?id=")) {
            return "android?p=" + marketLink.substring("details?id=".length());
        }
        return "";
    }

    /** The plain build has no alternative store, so no link has a URL there. */
    public static String getAlternativeStoreUrl(Context context, String marketLink) {
        return null;
    }

    /** Opens the store app's link, or the web page when no app takes it. */
    public static void openWithFallback(Context context, String uri, String fallbackUri) {
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
