package util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the survey list: "start" and "end" are UTC times written as
 * yyyyMMdd'T'HHmmss.SSS'Z', e.g. 20240131T235959.000Z, the server's timestamp form.
 */
public final class DateFormats {
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS'Z'", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateFormats() {
    }
}
