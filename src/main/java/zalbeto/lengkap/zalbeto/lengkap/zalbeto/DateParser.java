package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds give: RFC 822 ("Tue, 02 Jun 2026 08:00:00 GMT", with or
 * without the day name and seconds) and ISO 8601 ("2026-06-02T08:00:00Z", or a plain day).
 */
final class DateParser {
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** @return the date, or null for a text in none of the feed formats */
    static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                final SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
