package app.http;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Miscellaneous time and date utilities
 */
public abstract class TimeUtil {
    private static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

    private static final SimpleDateFormat iso8601Format =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS'Z'", Locale.US);

    private static final SimpleDateFormat rfc1123Format =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);

    private static final SimpleDateFormat compactFormat =
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    static {
        // HTTP dates are in GMT; the pattern stops before the zone suffix, so the zone is set here.
        rfc1123Format.setTimeZone(gmtZone);
    }

    /**
     * Returns the timestamp of the next UTC 08:00:00.
     *
     * @return next 08:00 UTC millisecond timestamp
     */
    public static long nextDayBoundary() {
        // shift the current time back by 8 hours
        long currentTime = System.currentTimeMillis();
        // 28800000 ms is 8 hours and 86400000 ms is one day. At 05:00 UTC the result is 08:00 the
        // same day. At 08:00 or 09:00 UTC it is 08:00 the next day.
        long biasTime = currentTime - 28800000L;
        // divide by milliseconds in a day, then increment by 1 to get position in the next day
        int tomorrow = (int) (biasTime / 86400000L) + 1;
        // multiply by milliseconds in a day to get ms from 1970 to the next day at 00:00:00
        long nextDayBoundary = ((long) tomorrow) * 86400000L;
        // add the 8 hours back, giving us 08:00 of next 24hr interval
        return nextDayBoundary + 28800000L;
    }

    //------------------------------------< time/date formatters and parsers >---------------

    public synchronized static Date parseHttpDate(final String s) {
        // The shared SimpleDateFormat is not thread-safe, which is why this method is
        // synchronized. Null, empty or unparsable input returns null.
        if (!TextUtils.isEmpty(s)) try {
            return rfc1123Format.parse(s);
        } catch (ParseException ignored) {
        }
        return null;
    }
}
