/*
 * Formats dates for display in the device locale, parses server timestamps that carry no zone, and
 * turns a minute count into hour and minute text.
 */
package wash.rocket.xor.rocketwash.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static String dateToDD_MMMM_YYYY(Date date) {
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date);
    }

    public static String dateToHM(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Parses yyyy-MM-dd'T'HH:mm:ss in the default time zone.
     */
    public static Date getDatenoUTC(String date) {
        try {
            // Locale.US keeps parsing independent of the device locale; parse reads only a leading
            // match, so any text after the seconds is ignored.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            // A malformed or empty string becomes an unchecked exception that keeps the parse
            // error as its cause.
            throw new IllegalArgumentException("Bad date: " + date, e);
        }
    }

    /**
     * For example 90 gives "1 h 30 min", 120 gives "2 h", 45 gives "45 min".
     */
    public static String minutesToText(long minutes) {
        long hours = minutes / 60, rest = minutes % 60;
        // Under an hour only minutes are printed, so 0 gives "0 min".
        if (hours == 0) return rest + " min";
        return rest == 0 ? hours + " h" : hours + " h " + rest + " min";
    }
}
