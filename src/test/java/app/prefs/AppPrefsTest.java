/*
 * Checks AppPrefs.isDailyMuteInEffect against mute periods built from the current UTC clock, so
 * each case holds at whatever time the test runs. utcHhmm formats now plus an offset as HHMM. The
 * cases cover a window around now, one entirely ahead, one wrapping past midnight, and an unset
 * period.
 */
package app.prefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    /** The UTC time of day shifted by the given minutes, as HHMM. */
    private static String utcHhmm(int shiftMinutes) {
        // Calendar.add rolls the hour and day over, so -60 just after midnight gives 23xx; the
        // format pads to four digits, so 9:05 becomes "0905".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.add(Calendar.MINUTE, shiftMinutes);
        return String.format(Locale.US, "%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void dailyMuteWindowIsUtcAndMayCrossMidnight() {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(RuntimeEnvironment.getApplication());
        assertFalse(AppPrefs.isDailyMuteInEffect(prefs));

        AppPrefs.setMuteNotiPeriod(prefs, utcHhmm(-60), utcHhmm(60));
        assertTrue(AppPrefs.isDailyMuteInEffect(prefs));

        AppPrefs.setMuteNotiPeriod(prefs, utcHhmm(120), utcHhmm(180));
        // Two to three hours ahead does not include now, so mute is off.
        assertFalse(AppPrefs.isDailyMuteInEffect(prefs));

        // a window of 23 hours that starts one hour from now still covers now
        AppPrefs.setMuteNotiPeriod(prefs, utcHhmm(60), utcHhmm(0));
        assertTrue(AppPrefs.isDailyMuteInEffect(prefs));

        // Null start and end clear the period, and mute reads off as it did before any period was
        // set.
        AppPrefs.setMuteNotiPeriod(prefs, null, null);
        assertFalse(AppPrefs.isDailyMuteInEffect(prefs));
    }
}
