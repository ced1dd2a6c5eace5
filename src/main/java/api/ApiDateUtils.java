/*
 * Converts between compact API timestamps (yyyyMMddHHmmss in UTC), compact ISO-style strings,
 * display strings and HHmm times moved between the device zone and UTC. The two shared
 * SimpleDateFormat instances are not thread-safe, so every method locks on the class. Methods that
 * use those instances call initDateFormats first to put them in UTC. Most failures end in null, 0
 * or a fallback value rather than an exception.
 */
package api;

import android.text.TextUtils;
import android.util.Log;

import logging.AppLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class ApiDateUtils {
    /**
     * Shared by every caller. Their zone becomes UTC only when initDateFormats runs, which is why
     * the methods that use them call it first.
     */
    private static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS'Z'", Locale.US);
    /**
     * "GMT" has a fixed zero offset, so it stands for UTC in every conversion here.
     */
    private static final TimeZone utcZone = TimeZone.getTimeZone("GMT");
    
    /**
     * A null or empty string gives null. An unparsable one is logged at debug level and also gives
     * null. The string is read as UTC, for example "…093000" as 09:30:00 UTC.
     */
    public synchronized static Date parseApiDate(String dateStr) {
        initDateFormats();

        Date result;
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                result = apiDateFormat.parse(dateStr);
            } catch (ParseException e) {
                AppLog.logger.debug(ApiDateUtils.class, "date not parsed: " + dateStr);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * A null input gives null. Any parse or format error, including an empty string, is logged as
     * an error and gives null.
     */
    public synchronized static String toIso8601FromApiDate(String dateStr) {
        if(dateStr == null) {
            return null;
        }
        initDateFormats();
        try {
            Date date = apiDateFormat.parse(dateStr);
            
            // The API format has no milliseconds, so the SSS field always comes out as 000, e.g.
            // "…T093000.000Z".
            return isoDateFormat.format(date);
        } catch (Exception e) {
            AppLog.logger.log(Log.ERROR, ApiDateUtils.class, ": apiDateStringToIso8601 failed:" + e.getMessage() + "\n" + Log.getStackTraceString(e), e);
        }
        return null;
    }
    
    /**
     * A null date gives null. Otherwise the string is built by formatApiDateTime from UTC calendar
     * fields rather than by apiDateFormat.
     */
    public synchronized static String formatApiDate(Date date) {
        initDateFormats();
        
        String result;
        if (date != null) {
            result = formatApiDateTime(date);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Creates a new format for each call from the caller's pattern and locale, in the device's
     * default zone. A null date or an empty pattern gives null.
     */
    public synchronized static String formatDate(String dateFormat, Date date, Locale locale) {
        String result;
        if (date != null && !TextUtils.isEmpty(dateFormat)) {
            SimpleDateFormat displayFormat = new SimpleDateFormat(dateFormat, locale);
            result = formatWithFormat(date, displayFormat);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Gives null when either argument is null or when formatting throws, in which case the failure
     * is logged at debug level.
     */
    public synchronized static String formatWithFormat(Date date, SimpleDateFormat displayFormat) {
        String result;
        try {
            if (date != null && displayFormat != null) {
                result = displayFormat.format(date);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
            AppLog.logger.debug(ApiDateUtils.class, "dateObjectTodisplayDateFormat failed:" + displayFormat.toString());
        }
        return result;
    }

    /**
     * Formats in 24-hour form in the default zone, so 9:05 pm becomes "21:05".
     */
    public synchronized static String formatTime(Date date) {
        return formatTimeWith(date, new SimpleDateFormat("HH:mm", Locale.US));
    }

    private synchronized static String formatTimeWith(Date date, SimpleDateFormat displayFormat) {
        String result;
        try {
            if (date != null && displayFormat != null) {
                result = displayFormat.format(date);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
            AppLog.logger.debug(ApiDateUtils.class, "dateObjectTodisplayTimeFormat failed:" + displayFormat.toString());
        }
        return result;
    }

    /**
     * Returns the shared GMT zone. initDateFormats is called only on the branch where that field
     * is null.
     */
    public synchronized static TimeZone getUtcZone() {
        TimeZone result;
        if (utcZone == null) {
            initDateFormats();
            result = utcZone;
        } else {
            result = utcZone;
        }
        return result;
    }

    /**
     * Reads the first two characters as the hour and the rest as the minute, so "0930" gives 9 or
     * 30. Null, short or non-numeric input gives 0.
     */
    public synchronized static int getHourOrMinute(String timeStr, boolean isHour) {
        int result;
        try {
            result = isHour ? Integer.parseInt(timeStr.substring(0, 2)) : Integer.parseInt(timeStr.substring(2));
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * The start is midnight with zero milliseconds in the default zone. The end adds one day to
     * that midnight and subtracts 1 ms, giving 23:59:59.999 of the same day.
     */
    public synchronized static Date getDayBoundary(Date date, boolean end) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (end) {
            calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTime();
    }

    /**
     * Changes the caller's calendar to 16:00:00, leaving milliseconds as they were. It returns 7
     * if the hour was already 16 or later, and 8 otherwise. For example, a calendar at 17:30
     * returns 7 and is left at 16:00.
     */
    public synchronized static int getShiftIndex(Calendar calendar) {
        boolean useNext = calendar.get(Calendar.HOUR_OF_DAY) >= 16;
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return useNext ? 7 : 8;
    }

    /**
     * The key is a fixed constant minus epoch milliseconds, so a date 1000 ms later gives a key
     * 1000 smaller. An empty or unparsable date uses the current time.
     */
    public synchronized static String getSortKeyTimestamp(String dateStr) {
        Date date = ApiDateUtils.parseApiDate(dateStr);
        if (date == null) {
            date = new Date();
        }
        // later dates give smaller keys
        long timestamp = 2445523200000L - date.getTime();
        AppLog.logger.debug(ApiDateUtils.class, "getSortKeyTimestamp " + dateStr + " -> " + timestamp);
        return "" + timestamp;
    }

    /**
     * The input passes through convertUtcToLocal, which reads it as UTC and writes it in
     * device time, and is then reformatted with a colon. In a UTC+2 zone, "0930" becomes "1130"
     * and then "11:30". An empty or failed conversion gives null.
     */
    public synchronized static String formatHourMinute(String gmtHhmmString) {
        String timeStr = ApiDateUtils.convertUtcToLocal(gmtHhmmString);
        String result;
        if (!TextUtils.isEmpty(timeStr)) {
            int hour = getHourOrMinute(timeStr, true);
            int minute = getHourOrMinute(timeStr, false);
            result = String.format(Locale.US, "%02d:%02d", hour, minute);
        } else {
            // failed to convert
            result = null;
        }
        return result;
    }

    /**
     * Parses HHmm as a UTC time on the epoch day and formats it in the default zone. In a UTC+2
     * zone "0930" gives "1130". The offset applied is the zone's offset on that epoch day, and any
     * failure leaves null.
     */
    public synchronized static String convertUtcToLocal(String utcTime) {
        String result = null;
        try {
            if (!TextUtils.isEmpty(utcTime)) {
                SimpleDateFormat localDateFormat = new SimpleDateFormat("HHmm", Locale.US);
                localDateFormat.setTimeZone(TimeZone.getDefault());
                SimpleDateFormat utcDateFormat = new SimpleDateFormat("HHmm", Locale.US);
                utcDateFormat.setTimeZone(utcZone);
                result = localDateFormat.format(utcDateFormat.parse(utcTime));
            }
        } catch (Exception exc) {
            // Just continue
        }
        return result;
    }
    
    /**
     * Has to run before apiDateFormat or isoDateFormat parse or format. Setting the same zone
     * again on each call changes nothing.
     */
    public synchronized static void initDateFormats() {
        apiDateFormat.setTimeZone(utcZone);
        isoDateFormat.setTimeZone(utcZone);
        AppLog.logger.debug(ApiDateUtils.class, "initCommonDateFormat called");
    }

    /**
     * Compares the start of today with the start of the given date, both in the default zone. Only
     * the same calendar day has the same start; days can be 23 hours long across a clock change.
     */
    public static synchronized boolean isSameDay(Date date) {
        Calendar todayStart = Calendar.getInstance(TimeZone.getDefault());
        todayStart.setTime(getDayBoundary(new Date(), false));
        Calendar dateStart = Calendar.getInstance(TimeZone.getDefault());
        dateStart.setTime(getDayBoundary(date, false));
        return todayStart.getTimeInMillis() == dateStart.getTimeInMillis();
    }

    /**
     * Parses with the UTC ISO format and writes the API format, dropping milliseconds, so
     * "…T093000.250Z" gives "…093000". Null, empty or unparsable input gives null.
     */
    public synchronized static String isoToApiDate(String dateStr) {
        initDateFormats();
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                Date date = isoDateFormat.parse(dateStr);
                return formatApiDateTime(date);
            } catch (Exception ex) {
                AppLog.logger.log(Log.ERROR, ApiDateUtils.class, "CommonUtils: apiDateStringToIso8601 failed:" + ex.getMessage() + "\n" + Log.getStackTraceString(ex), ex);
            }
        }
        return null;
    }

    /**
     * This is the inverse of convertUtcToLocal. It parses HHmm in the default zone and formats
     * in UTC, so in a UTC+2 zone "1130" gives "0930".
     */
    public synchronized static String convertLocalToUtc(String localTime) {
        String result = null;
        try {
            if(TextUtils.isEmpty(localTime) == false){
                SimpleDateFormat localDateFormat = new SimpleDateFormat("HHmm", Locale.US);
                localDateFormat.setTimeZone(TimeZone.getDefault());
                SimpleDateFormat gmtDateFormat = new SimpleDateFormat("HHmm", Locale.US);
                gmtDateFormat.setTimeZone(utcZone);
                result = gmtDateFormat.format(localDateFormat.parse(localTime));
            }
        } catch (Exception exc) {
            // Just continue
        }
        return result;
    }

    /**
     * Null, empty or non-integer text gives 0. For example, "42" gives 42 and "4.2" gives 0.
     */
    public synchronized static long parseLongOrZero(String longString) {
        if (!TextUtils.isEmpty(longString)) {
            try {
                return Long.parseLong(longString);
            } catch (NumberFormatException wrongLong) {
                // ignore
            }
        }
        return 0L;
    }

    /**
     * Calendar.MONTH counts from zero, so 1 is added to print months 01 to 12. Every field is
     * zero-padded to a fixed 14-digit string.
     */
    private synchronized static String formatApiDateTime(Date date) {
        Calendar cal = Calendar.getInstance(ApiDateUtils.getUtcZone());
        cal.setTime(date);
        return String.format(
                Locale.US, "%04d%02d%02d%02d%02d%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

}
