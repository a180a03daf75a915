/*
 * Date helpers for booking: midnight of a day some number of positions after today, and a long
 * date label in the device locale.
 */
package wash.rocket.xor.rocketwash.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * How many days, from today, can be booked.
     */
    public static final int DAYS_OF_TIME = 14;

    /**
     * Midnight of today plus position days.
     */
    public static Calendar getDayForPosition(int position) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The shift comes after the time is zeroed, so the result stays at midnight, and Calendar
        // carries into the next month: position 14 from the 20th of a 30-day month gives the 4th.
        day.add(Calendar.DAY_OF_MONTH, position);
        return day;
    }

    public static String getFormattedDate(Date date) {
        return new SimpleDateFormat("EEE, d MMMM yyyy", Locale.getDefault()).format(date);
    }
}
