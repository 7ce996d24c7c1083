package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.net.Uri;

/**
 * Tidies the links that the web page screen hands to other apps. The screen passes a code with
 * each kind of link (5432, 5418, 5383); every kind is tidied the same way, so the code changes
 * nothing.
 */
public class UriNormalizer
{
    /** The tel: link that dials the number. */
    public static Uri parse(String phoneNumber, int code)
    {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The link with its scheme in lower case, as other apps' intent filters match it. */
    public static Uri normalize(Uri uri, int code)
    {
        return uri.normalizeScheme();
    }

    /** A link that a browser opens: one without a scheme becomes an http: link. */
    public static Uri normalizeForExternal(Uri uri)
    {
        return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri.normalizeScheme();
    }
}
