package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links that the app hands to other apps, or opens itself: store links (the plain build's, no
 * Amazon or alternative store), web pages, messages and the app's own links.
 */
public class LinkUtils {

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAlternativeStore() {
        return false;
    }

    /** The plain build has no Amazon store, so no link has an app id there. */
    public static String getAmazonAppId(String marketLink) {
        return "";
    }

    /** The plain build has no alternative store, so no link has a URL there. */
    public static String getAlternativeStoreUrl(Context context, String marketLink) {
        return null;
    }

    /** Opens the store app's link, or the web page when no app takes it. */
    public static void openWithFallback(Context context, String uri, String fallbackUri) {
        try {
            openInBrowser(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Opens the link in the app that views it; throws ActivityNotFoundException if none does. */
    public static void openInBrowser(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that writes a message to an sms: or smsto: link's number. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's own link, "scheme://Screen/page.html": the screen of that class name, at that
     * page of its assets. False when the app has no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, LinkUtils.class.getPackage().getName() + "." + uri.getHost());
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.NAVIGATION_PAGE", uri.getPath());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
