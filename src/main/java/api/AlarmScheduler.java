/*
 * Schedules the app's repeating background work with AlarmManager: a daily message auto-purge at
 * 16:00 UTC, a server status query, and an hourly category update. The status query runs either at
 * a fixed daily time or on a two-hour or daily repeat. Each alarm wraps a service intent that its
 * action and component identify, built with request code 0 and FLAG_UPDATE_CURRENT. Setting an
 * alarm again with the same intent therefore replaces the earlier one, and cancelCategoriesAlarm
 * can rebuild the same intent to cancel it. Status query times all pass through
 * setQueryStatusAlarm, which also records the first run time in the config preferences.
 */
package api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.prefs.AppPrefs;
import logging.AppLog;

import hk.gov.solvalia.ogcmn.core.services.MsgAutoPurgeService;
import hk.gov.solvalia.ogcmn.core.services.QueryStatusService;
import hk.gov.solvalia.ogcmn.core.services.UpdateCategoriesService;

import java.util.Calendar;

public abstract class AlarmScheduler {

    /**
     * Builds an intent with the same action and component as setCategoriesAlarm, so the resulting
     * PendingIntent matches that alarm and cancel removes it.
     */
    public static void cancelCategoriesAlarm(Context context) {
        Intent i = new Intent();
        i.setAction("hk.gov.solvalia.ogcmn.UPDATECATEGORIES");
        i.setComponent(new ComponentName(context, UpdateCategoriesService.class));
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager a = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        a.cancel(pi);
    }

    private static Calendar calculateAlarmTime(String newSetting) {

        /*
         * Calculate a time one day in the future. A numeric setting
         * also sets the hour, minute and second fields.
         */
        Calendar alarmTime = Calendar.getInstance(ApiDateUtils.getUtcZone());
        alarmTime.add(Calendar.DATE, 1);

        if (!TextUtils.isEmpty(newSetting)) {
            // A setting that is not a whole number is ignored, which leaves the alarm exactly one
            // day from now.
            try {
                long value = Long.parseLong(newSetting);
                // Each field takes the setting modulo its own range; for example, "30" gives hour
                // 6, minute 30 and second 30 on tomorrow's UTC date.
                alarmTime.set(Calendar.HOUR_OF_DAY, (int) (value % 24));
                alarmTime.set(Calendar.MINUTE, (int) (value % 60));
                alarmTime.set(Calendar.SECOND, (int) (value % 60));
            } catch (NumberFormatException e) {
            }
        }
        return alarmTime;
    }

    public static void setAutoPurgeAlarm(Context context, boolean purgeToday) {

        Calendar nearestHour = Calendar.getInstance(ApiDateUtils.getUtcZone());
        nearestHour.set(Calendar.HOUR_OF_DAY, 16);
        nearestHour.set(Calendar.MINUTE, 0);
        nearestHour.set(Calendar.SECOND, 0);
        // When purgeToday is false, the first trigger is 16:00 UTC yesterday, which always lies in
        // the past.
        if (!purgeToday) {
            nearestHour.add(Calendar.DATE, -1);
        }

        Intent i = new Intent();
        i.setAction("hk.gov.solvalia.ogcmn.msglist.AUTOPURGE");
        i.setComponent(new ComponentName(context, MsgAutoPurgeService.class));
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AppLog.logger.debug(AlarmScheduler.class, "Set Alarm: " + ApiDateUtils.formatApiDate(nearestHour.getTime()));

        AlarmManager a = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device; the purge then repeats once a day
        // from that first trigger.
        a.setRepeating(AlarmManager.RTC, nearestHour.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

    public static void setQueryStatusAlarm(Context context, long firstRun, long repeatPeriod) {

        // The first run is saved under "nextAlarm" before scheduling, so the stored value follows
        // the most recent call.
        AppPrefs.setTimestamp(AppPrefs.getConfigPrefs(context), "nextAlarm", firstRun);

        Intent i = new Intent();
        i.setAction("hk.gov.solvalia.ogcmn.QUERYSERVERSTATUS");
        i.setComponent(new ComponentName(context, QueryStatusService.class));
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AppLog.logger.debug(AlarmScheduler.class, "Set Query: " + ApiDateUtils.formatApiDate(Calendar.getInstance(ApiDateUtils.getUtcZone()).getTime()) + "|" + firstRun);

        AlarmManager a = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        a.setRepeating(AlarmManager.RTC, firstRun, repeatPeriod, pi);
    }

    public static void scheduleQueryStatusAt(Context context, String newSetting) {

        Calendar nearestDay = calculateAlarmTime(newSetting);
        AppLog.logger.debug(AppUtils.class, "setQueryStatusEvent t = " + nearestDay.getTime().toGMTString());
        setQueryStatusAlarm(context, nearestDay.getTimeInMillis(), AlarmManager.INTERVAL_DAY);

    }

    public static void scheduleQueryStatusRepeat(Context context, boolean now) {

        Calendar nearestDay = Calendar.getInstance(ApiDateUtils.getUtcZone());
        // With now true, the first run is two hours (7200000 ms) from now and repeats every two
        // hours; otherwise both the delay and the period are one day.
        setQueryStatusAlarm(context, nearestDay.getTimeInMillis() + (now ? 7200000L : AlarmManager.INTERVAL_DAY), now ? 7200000L : AlarmManager.INTERVAL_DAY);

    }

    public static void setCategoriesAlarm(Context context, long firstRun) {
        Intent i = new Intent();
        i.setAction("hk.gov.solvalia.ogcmn.UPDATECATEGORIES");
        i.setComponent(new ComponentName(context, UpdateCategoriesService.class));
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AppLog.logger.debug(AlarmScheduler.class, "Set Query: " + ApiDateUtils.formatApiDate(Calendar.getInstance(ApiDateUtils.getUtcZone()).getTime()) + "|" + firstRun);
        AlarmManager a = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeats hourly from firstRun until cancelCategoriesAlarm removes it.
        a.setRepeating(AlarmManager.RTC, firstRun, AlarmManager.INTERVAL_HOUR, pi);
    }

}
