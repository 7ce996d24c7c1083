package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.net.Uri;

/** Reads the links that the web page screen is asked to open. */
public class UriUtils
{
    /** Display text longer than this is cut short. */
    private static final int DISPLAY_LENGTH = 60;

    /** Whether the link is one of the app's own, which opens a screen of the app. */
    public static boolean isAppUri(Uri uri)
    {
        return "andromo".equals(uri.getScheme());
    }

    /** The link as a person reads it, decoded. */
    public static String getDisplayString(Uri uri)
    {
        return Uri.decode(uri.toString());
    }

    /** The text cut short to fit in a message. */
    public static String toDisplayText(String text)
    {
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The number that a tel: link dials. */
    public static String getPhoneNumber(Uri uri)
    {
        return uri.getSchemeSpecificPart();
    }

    /** Whether the link belongs to the page itself (a file, about:, javascript:, data:). */
    public static boolean shouldLoadInWebView(Uri uri)
    {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme) || "data".equals(scheme);
    }
}
