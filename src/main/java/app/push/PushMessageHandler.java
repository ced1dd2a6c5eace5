/*
 * Routes push-service and system broadcasts for the app through handleReceive, which dispatches on
 * the intent action: registration results, incoming push messages, boot and package replacement,
 * clock or date changes with widget refreshes, and notification dismissals. An incoming message is
 * kept only if it targets this device id or id range, matches the custom criteria and is newer
 * than a day limit. SaveMessageTask then stores it and refreshes the list, widgets and
 * notification. A registration result updates the saved token and starts a background task that
 * either registers the device or sends the new token, holding a partial wake lock until that task
 * ends. The static wake lock and pendingTask are shared by every call; handleReceive is
 * synchronized on the class, but the background tasks run outside that lock.
 */
package app.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import app.prefs.AppPrefs;

import hk.gov.solvalia.ogcmn.ui.receivers.C2DMReceiver;
import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;

import api.AlarmScheduler;
import api.ApiDateUtils;
import api.AppUtils;
import api.MessageJson;
import api.ServerException;
import api.ServerSync;

import app.callback.CallbackHolder;
import app.db.CategoryDatabase;
import app.db.MessageDatabase;

import app.rennetia.MessageViewBuilder;
import app.rennetia.NotificationHelper;
import app.rennetia.TreeValueHelper;

import logging.AppLog;

import app.session.Message;
import model.DeviceUpdate;

import hk.gov.solvalia.ogcmn.R;

import notifications.MessageStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Has only static members and, being abstract, cannot itself be instantiated; all shared state
 * lives in the two static fields below.
 */
public abstract class PushMessageHandler {

    /**
     * Created on first use by acquireWakeLock and then reused. PowerManager wake locks are
     * reference-counted by default, so each acquire needs its own release, which the task
     * callbacks supply.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * The latest registration or token task; cancelPendingTask cancels it before a replacement is
     * assigned, so only one is tracked. An AsyncTask runs only once, so every path builds a new
     * one instead of re-executing this.
     */
    private static AsyncTask<String, Void, Void> pendingTask;

    /**
     * Acquires without a timeout, so the CPU stays awake until releaseWakeLock runs.
     */
    private static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            //lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hk.gov.solvalia.govhknotify:WakeLock");
        }
        wakeLock.acquire();
    }

    private static void releaseWakeLock() {
        // Releasing a lock that is not held throws, so the isHeld check turns an extra release
        // into a no-op.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Returns true when the stored device id devId is the target. With no range it needs an exact
     * string match on msgDevId; with a range "from-to" it uses numeric inclusive bounds. Example:
     * range "100-200" with devId "150" gives true and "250" gives false, while "200-100" never
     * matches because from must not exceed to. A null or empty devId, a non-numeric part or a
     * range without exactly two parts yields false.
     */
    private static boolean isMessageForDevice(String devId, String msgDevId, String msgDevIdRange) {
        boolean retVal = false;
        if(!TextUtils.isEmpty(devId)) {
            if(TextUtils.isEmpty(msgDevIdRange)) {
                if(devId.equals(msgDevId)) {
                    retVal = true;
                }
            } else {
                // A range with extra dashes, such as one with a negative bound, splits into more
                // than two parts and is rejected by the length check.
                String [] split = msgDevIdRange.split("-");
                if(split.length == 2) {
                    try {
                        long fromDevId = Long.parseLong(split[0]);
                        long toDevId = Long.parseLong(split[1]);
                        long self = Long.parseLong(devId);
                        AppLog.logger.debug(PushMessageHandler.class, "checkMessageForDevice: from / to / self = "
                                + fromDevId + " / " + toDevId + " / " + self);

                        retVal = fromDevId <= self && self <= toDevId && fromDevId <= toDevId;
                        AppLog.logger.debug(PushMessageHandler.class, "checkMessageForDevice: " + retVal);
                    } catch (NumberFormatException e) {
                        // leave retVal false
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Sends the list-refresh broadcast. Each extra is added only when non-empty, so receivers see
     * a null or "" error or command as absent. Callers pass "0" after storing a message and null
     * after a successful registration.
     */
    private static void broadcastRefresh(Context context, String error, String command) {
        AppLog.logger.debug(PushMessageHandler.class, "broadcast:hk.gov.solvalia.ogcmn.msglist.REFRESH errorMsg: " + error  + " cmd: " + command);
        Intent i = new Intent();
        i.setAction("hk.gov.solvalia.ogcmn.msglist.REFRESH");
        if (!TextUtils.isEmpty(error)) {
            i.putExtra("error", error);
        }
        if(!TextUtils.isEmpty(command)) {
            i.putExtra("command", command);
        }
        context.sendBroadcast(i);
    }

    /**
     * Only builds the token-update task into pendingTask. The caller must cancel any earlier task
     * first, take the wake lock and call execute with the params that updateToken forwards to the
     * server.
     */
    private static void prepareTokenUpdateTask(final Context context) {
        pendingTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                updateToken(context, strings);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                releaseWakeLock();
            }

            @Override
            protected void onCancelled() {
                releaseWakeLock();
                super.onCancelled();
            }
        };
    }

    /**
     * Runs on the receiver's thread and is synchronized on the class, so concurrent broadcasts are
     * handled one at a time. Status and token are read once up front for the boot and
     * package-replaced branches; actions not listed here fall through with no effect.
     */
    public static synchronized void handleReceive(C2DMReceiver receiver, Context context,
                                                  Intent intent) {
        String action = intent.getAction();
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        String status = AppPrefs.getStringOrNull(prefs, "status");
        String token = AppPrefs.getStringOrNull(prefs, "token");

        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            dispatchRegistrationResult(context, intent);
            // setResultCode is only called for ordered broadcasts, which are the ones that carry a
            // result back along the chain.
            if (receiver.isOrderedBroadcast()) {
                receiver.setResultCode(Activity.RESULT_OK);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            AppLog.logger.debug(PushMessageHandler.class, "C2DM Message received");
            handleMessage(context, intent);
            if (receiver.isOrderedBroadcast()) {
                receiver.setResultCode(Activity.RESULT_OK);
            }
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            AppLog.logger.log(Log.INFO, PushMessageHandler.class, "Intent " + Intent.ACTION_BOOT_COMPLETED +
                    " received: " + intent.getAction(), null);
            AppLog.logger.debug(PushMessageHandler.class,
                    "Boot status = " + status + " | " + token);
            // Alarms set through AlarmManager do not survive a reboot, so restoreAppStatus sets up
            // the query alarm again in the registered or token-failed states.
            restoreAppStatus(context, status);
            MessageStore.cancelAll(context);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            AppLog.logger.log(Log.INFO, PushMessageHandler.class, "Intent " +
                    Intent.ACTION_MY_PACKAGE_REPLACED + " received", null);
            String newVersionFull = AppUtils.getAppVersion(context);
            String oldVersionFull = AppPrefs.getStringOrNull(prefs, "appVer");
            // No stored appVer makes both migration blocks run. Example: old "1.1.4" to new
            // "1.2.0" runs only this block. Old "1.3" to new "2.0" skips it, since the old version
            // must start with "1.1", and runs only the next one. Old "1.1.4" to new "2.0" runs
            // both.
            if (TextUtils.isEmpty(oldVersionFull) ||
                    (!newVersionFull.equals(oldVersionFull) &&
                            (newVersionFull.startsWith("2.") || newVersionFull.startsWith("1.2")) &&
                            oldVersionFull.startsWith("1.1"))) {
                AppLog.logger.log(Log.INFO, PushMessageHandler.class, "Version updated " +
                        "from 1.1 to 1.2 or above", null);
                clearSpecialMessages(context);
                // Deleting first and then writing "-2" again rebuilds that status message from
                // MessageViewBuilder's current content.
                saveStatusMessage(context, "-2");
            }
            if (TextUtils.isEmpty(oldVersionFull) ||
                    (!newVersionFull.equals(oldVersionFull) &&
                            newVersionFull.startsWith("2.") && oldVersionFull.startsWith("1."))) {
                AppLog.logger.log(Log.INFO, PushMessageHandler.class,"Version updated " +
                        "from 1 to 2 or above", null);
                AppPrefs.migrateLegacyPrefs(context);
                MessageDatabase database = MessageDatabase.getInstance(context);
                // Only an English copy of the "-1" status message gets its subject replaced by the
                // current string resource; copies in other languages are left alone.
                Message message = database.getMessage("-1");
                if (message != null && Locale.ENGLISH.toString().equals(message.lang)) {
                    database.updateSubject("-1", context.getString(R.string.systemMessageSubject));
                }
            }
            // Saved after both checks, so a later replacement with the same version skips the
            // migrations.
            AppPrefs.setAppVersion(prefs, newVersionFull);

            AppLog.logger.debug(PushMessageHandler.class, "Package status = " + status +
                    " | " + token);
            restoreAppStatus(context, status);
            MessageStore.cancelAll(context);
        } else if (Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || "hk.gov.solvalia.ogcmn.REFRESH_WIDGET".equals(action)) {

            AppLog.logger.debug(PushMessageHandler.class, "STR_INTENT_REFRESH_WIDGET received");
            MsgListAppWidgetProvider.refreshWidgets(context);

        } else if ("hk.gov.solvalia.ogcmn.notification.delete".equals(action)) {
            // Acts only when the intent carries the app's category. The bundle id then picks one
            // notification to cancel, an empty id cancels all, and a missing bundle does nothing.
            // The loop stops at the first match.
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                for (String category : categories) {
                    if ("hk.gov.solvalia.govhknotify".equals(category)) {
                        BaseBundle stateBundle = intent.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");

                        AppLog.logger.debug(PushMessageHandler.class, "Intent hk.gov.solvalia.ogcmn.notification.delete : " + category + " | " + "data = " + stateBundle + " | " + intent.getExtras());
                        if(null != stateBundle) {
                            String messageId = stateBundle.getString("id");
                            if(TextUtils.isEmpty(messageId)) {
                                MessageStore.cancelAll(context);
                            } else
                                MessageStore.cancel(context, messageId);
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Any delivered message resets the stored retry count to 0, the count that handleRegisterError
     * raises on SERVICE_NOT_AVAILABLE. The message then passes three filters in order: device
     * target, custom criteria and age. After that a subject is required, and the remaining extras
     * are copied into a Message.
     */
    private static void handleMessage(Context context, Intent intent) {
        AppLog.logger.debug(PushMessageHandler.class, "handleMessage - " +
                "setQueryStatusEvent retry false");
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        AppPrefs.setGcmRetries(prefs, 0);
        String status = AppPrefs.getStringOrNull(prefs, "status");
        if ("R".equals(status)) {
            NotificationHelper.cancelOutsyncNotification(context);
        }
        String locale = AppPrefs.getStringOrNull(prefs, "lang");
        String devId = intent.getStringExtra("device-id");
        String msgDevIdRange = intent.getStringExtra("device-id-range");
        String myDevId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        String custom = intent.getStringExtra("custom");

        AppLog.logger.debug(PushMessageHandler.class, "onMessage: DeviceId = " + devId +
                " App Device Id = " + myDevId + " device Range = " + msgDevIdRange);
        AppLog.logger.debug(PushMessageHandler.class, "onMessage: intent = " + intent.toString());

        AppLog.logger.debug(PushMessageHandler.class, "onMessage: CustomData = " + custom);
        String subject = intent.getStringExtra("subject");
        AppLog.logger.debug(PushMessageHandler.class, "onMessage: Subject = " + subject);

        Calendar calNow = Calendar.getInstance(ApiDateUtils.getUtcZone());
        int maxDays = ApiDateUtils.getShiftIndex(calNow);
        long nowMillis = calNow.getTimeInMillis();
        Calendar calMsg = Calendar.getInstance(ApiDateUtils.getUtcZone());
        String msgTimeStamp = intent.getStringExtra("timestamp");
        // elapsedTime stays 0 when the timestamp is missing or does not parse, so such a message
        // passes the age check whenever the threshold is above zero. A timestamp in the future
        // gives a negative age and also passes.
        String msgTimeStampApi = ApiDateUtils.isoToApiDate(msgTimeStamp);
        long elapsedTime = 0;
        if(!TextUtils.isEmpty(msgTimeStampApi)) {
            Date date = ApiDateUtils.parseApiDate(msgTimeStampApi);
            if (date != null) {
                calMsg.setTime(date);
                elapsedTime = nowMillis - calMsg.getTimeInMillis();
            }
        }

        boolean forDevice = isMessageForDevice(myDevId, devId, msgDevIdRange);
        AppLog.logger.debug(PushMessageHandler.class, "handleMessage 1: " + forDevice);
        boolean criteriaMatched = TreeValueHelper.matchesCriteria(context, custom);
        AppLog.logger.debug(PushMessageHandler.class, "handleMessage 2: " + criteriaMatched);
        // The cast to long comes before the multiplication, because in int arithmetic 25 days
        // would overflow: 25 × 86,400,000 = 2,160,000,000, above 2,147,483,647. Example: maxDays 7
        // gives 604,800,000 ms, so a message stamped eight days ago is dropped.
        long thresholdElapsedTimeInMillis = ((long)maxDays) * 24 * 60 * 60 * 1000;
        AppLog.logger.debug(PushMessageHandler.class, "handleMessage 3: " + elapsedTime + " | " + thresholdElapsedTimeInMillis);
        if (!(isMessageForDevice(myDevId, devId, msgDevIdRange))) {
            return;
        }

        if (!TreeValueHelper.matchesCriteria(context, custom)) {
            return;
        }

        // The age must be strictly below the threshold, so with maxDays 0 even an undated message
        // is dropped, since 0 is not below 0.
        if(elapsedTime >= thresholdElapsedTimeInMillis) {
            return;
        }
        Message msg = new Message();
        // The subject comes from the custom payload for the stored language, and a message with no
        // subject there is discarded before anything else is read.
        msg.subject = MessageJson.extractSubject(custom, locale);
        AppLog.logger.debug(PushMessageHandler.class, "handleMessage: Subject = " + msg.subject);
        if (TextUtils.isEmpty(msg.subject)) {
            return;
        }
        msg.id = intent.getStringExtra("id");
        msg.message = intent.getStringExtra("message");
        String type = intent.getStringExtra("type");
        // A message without a "type" extra keeps Message's default type "M" and isPrivate 0, as
        // MessageJson does.
        if (type != null) {
            msg.type = type.toUpperCase();
            // 1 when the received type was not all upper case
            msg.isPrivate = !type.equals(msg.type) ? (byte) 1 : (byte) 0;
        }
        msg.source = intent.getStringExtra("source");
        msg.timestamp = msgTimeStampApi;
        msg.lang = locale;
        AppLog.logger.debug(PushMessageHandler.class, "Message received: " + msg.toString());
        // Without an id the message is logged but never stored or shown.
        if (msg.id != null) {
            // Storing runs on a separate AsyncTask that pendingTask does not track, so
            // cancelPendingTask never stops it and no wake lock is held for it.
            new SaveMessageTask(context, msg).execute();
        }
    }

    /**
     * Ignores an empty registration id. When AppPrefs.updateToken reports true, any earlier task
     * is cancelled and a new one started: in status "W" it registers the device, and in any other
     * status it sends the new token. When it reports false and the status is "DRS", a task calls
     * clearRegistrationState instead; otherwise nothing more happens.
     */
    private static void handleRegistration(final Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        AppLog.logger.debug(PushMessageHandler.class, "Registration id: " + registrationId);
        if (!TextUtils.isEmpty(registrationId)) {
            SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
            AppPrefs.setGcmRetries(prefs, 0);
            String status = AppPrefs.getStringOrNull(prefs, "status");
            boolean tokenUpdated = AppPrefs.updateToken(prefs, registrationId);
            NotificationHelper.cancelOutsyncNotification(context);
            if (tokenUpdated) {
                // Stays null on the register path, where the task ignores its arguments.
                String[] params = null;
                cancelPendingTask();
                if ("W".equals(status)) {
                    AppLog.logger.debug(PushMessageHandler.class, "registration received " +
                            "in state ACC_STATUS_WAIT_FOR_TOKEN");
                    pendingTask = new AsyncTask<String, Void, Void>() {
                        @Override
                        protected Void doInBackground(String... strings) {
                            registerDevice(context);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            releaseWakeLock();
                        }

                        @Override
                        protected void onCancelled() {
                            releaseWakeLock();
                            super.onCancelled();
                        }
                    };

                } else {
                    AppLog.logger.debug(PushMessageHandler.class, "registration received " +
                            "in state R, TUF");
                    // Passed unchanged through the task to updateToken and on to
                    // ServerSync.updateDeviceToken.
                    params = new String[]{"token", registrationId, "type", "f"};
                    prepareTokenUpdateTask(context);
                }
                // The wake lock is taken just before execute and released once, in onPostExecute
                // or in onCancelled (a task cancelled while running gets only onCancelled), keeping
                // the device awake for the network call.
                acquireWakeLock(context);
                pendingTask.execute(params);
            } else if ("DRS".equals(status)) {
                AppLog.logger.debug(PushMessageHandler.class, "registration received " +
                        "in state ACC_STATUS_NOTIFY_DRS");
                cancelPendingTask();
                // This task takes no wake lock, so it needs no onPostExecute or onCancelled to
                // release one.
                pendingTask = new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... strings) {
                        clearRegistrationState(context);
                        return null;
                    }
                };
                pendingTask.execute();
            }
        }
    }

    /**
     * The error is broadcast to the list with command "register" in every status. Only in status
     * "R" or "TUF" is the token marked failed, a notification possibly shown and a repeating
     * status query scheduled.
     */
    private static void handleRegisterError(Context context, Intent intent) {
        AppLog.logger.debug(PushMessageHandler.class, "Unable to register :" +
                intent.getStringExtra("error"));
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        String errorMsg = intent.getStringExtra("error");
        broadcastRefresh(context, errorMsg, "register");
        String status = AppPrefs.getStringOrNull(prefs, "status");
        if ("R".equals(status) || "TUF"
                .equals(status)) {
            String token = AppPrefs.getStringOrNull(prefs, "token");
            // Leaves either placeholder token as it is, so a token still being queried is not
            // marked failed and an already failed one is not written again.
            if (!"----- QUERYING_TOKEN -----".equals(token) && !"----- FAILED_TOKEN -----".equals(token)) {
                AppPrefs.updateToken(prefs, "----- FAILED_TOKEN -----");
            }

            if ("AUTHENTICATION_FAILED".equals(errorMsg)) {
                NotificationHelper.showNotificationFromResources(context, R.drawable.registrationError, R.string
                        .registrationErrorTitle, R.string.registrationErrorTitle, R.string.registrationErrorText);
            } else if ("ACCOUNT_MISSING".equals(errorMsg)) {
                NotificationHelper.showNotificationFromResources(context, R.drawable.registrationError, R.string
                        .registrationErrorTitle, R.string.registrationErrorTitle, R.string.registrationErrorText);
            } else if ("SERVICE_NOT_AVAILABLE".equals(errorMsg)) {
                // Counts consecutive SERVICE_NOT_AVAILABLE errors; handleMessage and
                // handleRegistration reset the count to 0. Example: with 5 stored, retry becomes 6
                // and the notification appears, so the first five failures stay silent. Other
                // error strings show no notification but still get the scheduled query below.
                int retry = AppPrefs.getGcmRetries(prefs) + 1;
                AppPrefs.setGcmRetries(prefs, retry);
                AppLog.logger.debug(PushMessageHandler.class, "received other error:" + retry);
                if (retry > 5L) {
                    NotificationHelper.showNotificationFromResources(context, R.drawable.registrationError,
                            R.string.registrationErrorTitle,
                            R.string.registrationErrorTitle, R.string.registrationErrorText);
                }
            }
            AppLog.logger.debug(PushMessageHandler.class, "handleRegisterError - " +
                    "setQueryStatusEvent retry true");
            AlarmScheduler.scheduleQueryStatusRepeat(context, true);
        }
    }

    /**
     * The "unregistered" extra wins over "error", which wins over a plain registration result.
     */
    private static void dispatchRegistrationResult(Context context, Intent intent) {
        AppLog.logger.debug(PushMessageHandler.class, "Registration received");
        if (!TextUtils.isEmpty(intent.getStringExtra("unregistered"))) {
            handleUnregistration(context);
        } else if (!TextUtils.isEmpty(intent.getStringExtra("error"))) {
            handleRegisterError(context, intent);
        } else {
            handleRegistration(context, intent);
        }
    }

    /**
     * Runs on the pendingTask thread. calNow is taken before the server call, so the clock check
     * below compares the device time at request start with the server's. An exception from the
     * server call leaves result null, so the finally block then does nothing; only a 503 also
     * broadcasts SERVICE_UNAVAILABLE to the list.
     */
    private static void registerDevice(Context context) {
        Calendar calNow = Calendar.getInstance(ApiDateUtils.getUtcZone());
        DeviceUpdate result = null;
        Date serverTime = null;
        try {
            result = ServerSync.registerDevice(context,
                    AppUtils.getAppVersion(context));
            AppLog.logger.debug(PushMessageHandler.class, "SEND?>");
            if (result != null) {
                AppLog.logger.debug(PushMessageHandler.class, "Dev_id registration: " + result.deviceId);
                AppLog.logger.debug(PushMessageHandler.class, "serverTs: " + result.serverTimestamp);
                serverTime = ApiDateUtils.parseApiDate(result.serverTimestamp);
                // When the server timestamp does not parse, the device time is used instead. The
                // clock difference then reads 0, and the saved last-message timestamp is the
                // device time.
                if (serverTime == null) {
                    serverTime = calNow.getTime();
                }
            }
        } catch (ServerException e) {
            AppLog.logger.log(Log.ERROR, PushMessageHandler.class,"Rest Exception: " + e.code, e);
            if (e.code == 503) {
                broadcastRefresh(context, "SERVICE_UNAVAILABLE", "register");
            }
        } catch (Exception e) {
            AppLog.logger.log(Log.ERROR, PushMessageHandler.class,"Exception in registration", e);
        } finally {
            // Runs only when the server returned a non-empty device id. It stores the id, rebuilds
            // status messages "-1" and "-2", replaces categories when any came back, sets the
            // alarms and refreshes the UI.
            if (result != null && !TextUtils.isEmpty(result.deviceId)) {
                SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
                AppPrefs.setFcmDeviceId(prefs, result.deviceId);
                saveStatusMessage(context, "-1");
                saveStatusMessage(context, "-2");
                if (result.categories != null && result.categories.size() > 0) {
                    CategoryDatabase config = CategoryDatabase.getInstance(context);
                    config.overwriteCategories(result.categories);
                }
                AlarmScheduler.setAutoPurgeAlarm(context, true);
                AppLog.logger.debug(PushMessageHandler.class, "handleRegistrationIntentForRegistration - " +
                        "setQueryStatusEvent retry false");
                AlarmScheduler.scheduleQueryStatusRepeat(context, false);
                if (serverTime != null) {
                    String timestamp = ApiDateUtils.formatApiDate(serverTime);
                    AppPrefs.updateLastMsgTimestamp(prefs, timestamp);
                    long diff = Math.abs(calNow.getTimeInMillis() - serverTime.getTime());
                    // 900,000 ms is 15 minutes. Example: a device clock 20 minutes off in either
                    // direction gives a difference of 1,200,000 ms and shows the date-settings
                    // notification.
                    if (diff > 900000L) {
                        NotificationHelper.showDateSettingsNotification(context);
                    }
                }
                MsgListAppWidgetProvider.refreshWidgets(context);
                broadcastRefresh(context, null, "register");
            }
        }
    }

    /**
     * Runs on the pendingTask thread. A true result sets status "R" and clears related
     * notifications; a false result changes nothing, and like success it leads to a status query
     * scheduled for the stored device id. A ServerException sets status "TUF", shows a
     * notification chosen by HTTP code and schedules a repeating retry query instead. Any other
     * exception still runs the finally block, with retry false.
     */
    private static void updateToken(Context context, String[] params) {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        boolean retry = false;
        try {
            if (ServerSync.updateDeviceToken(AppUtils.getAppVersion(context), context,
                    CallbackHolder.callbacks, params)) {
                NotificationHelper.cancelDateSettingsNotification(context);
                AppPrefs.setStatus(prefs, "R");
                AppPrefs.resetFcmState(context);
                NotificationHelper.cancelOutsyncNotification(context);
            }
        } catch (ServerException e) {
            AppLog.logger.log(Log.ERROR, PushMessageHandler.class,"Token update failed " + e.code, e);
            AppPrefs.setStatus(prefs, "TUF");
            retry = true;
            switch (e.code) {
                // A 403 also removes the lastUpdate setting and 400 only logs. Any code other than
                // 400, 401 and 403 shows the out-of-sync notification.
                case 403:
                    NotificationHelper.showDateSettingsNotification(context);
                    AppPrefs.removeSetting(context, "lastUpdate");
                    break;
                case 401:
                    NotificationHelper.showResetAccountNotification(context);
                    break;
                case 400:
                    AppLog.logger.debug(PushMessageHandler.class, "Bad request");
                    break;
                default:
                    AppLog.logger.debug(PushMessageHandler.class, "Updated token cannot be updated");
                    NotificationHelper.showOutsyncNotification(context);
            }
        } finally {
            AppLog.logger.debug(PushMessageHandler.class, "handleRegistrationIntentForUpdate - " +
                    "setQueryStatusEvent retry " + retry);
            if (retry) {
                AlarmScheduler.scheduleQueryStatusRepeat(context, true);
            } else {
                AppLog.logger.debug(PushMessageHandler.class, "handleRegistrationIntentForRegistration - " +
                        "setQueryStatusEvent device Id");
                AlarmScheduler.scheduleQueryStatusAt(context,
                        AppPrefs.getStringOrNull(prefs, "fcm_devId"));
            }
        }
    }

    /**
     * Only in status "U" is a refresh broadcast sent; in any other status an unregistration result
     * is just logged.
     */
    private static void handleUnregistration(Context context) {
        AppLog.logger.debug(PushMessageHandler.class, "Unregistration");
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        String status = AppPrefs.getStringOrNull(prefs, "status");
        AppLog.logger.debug(PushMessageHandler.class, "Unregistration: status = " + status + "/"
                        + "U");
        if ("U".equals(status)) {
            broadcastRefresh(context, null, "register");
        }
    }

    /**
     * Builds the status message with the given id and writes it as a one-element list on the
     * caller's thread. That is the receiver thread on package replacement and the task thread in
     * registerDevice.
     */
    private static void saveStatusMessage(Context context, String messageId) {
        Message message = MessageViewBuilder.createMessage(context, messageId);
        ArrayList<Message> list = new ArrayList<Message>();
        list.add(message);
        MessageDatabase.getInstance(context).overwriteMessages(list);
    }

    /**
     * Stores one received message off the main thread. Only a positive result from
     * overwriteMessages leads to the refresh broadcast, the widget refresh and, outside the daily
     * mute, a notification; the mute never blocks the list or widget update.
     */
    static class SaveMessageTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private Message message;

        public SaveMessageTask(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
            MessageDatabase database = MessageDatabase.getInstance(context);
            ArrayList<Message> list = new ArrayList<Message>();
            list.add(message);
            long rc = database.overwriteMessages(list);

            AppLog.logger.debug(PushMessageHandler.class, "insert result = " + rc);
            if (rc > 0) {
                AppPrefs.setMoreMsgTimestamp(prefs, false);
                broadcastRefresh(context, "0", "message");
                Log.e("TEST", "@@@@@@@@2222222");
                MsgListAppWidgetProvider.refreshWidgets(context);
                if (!AppPrefs.isDailyMuteInEffect(prefs)) {
                    AppLog.logger.debug(PushMessageHandler.class, "mute not in effect");
                    NotificationHelper.notifyMessage(context, message);
                }
            }
            // The context reference is dropped once the work is done, so the finished task no
            // longer holds it.
            context = null;
            return null;
        }
    }

    /**
     * Removes only the "-2" status message; "-1" is kept.
     */
    private static void clearSpecialMessages(Context context) {
        MessageDatabase database = MessageDatabase.getInstance(context);
        database.deleteMessage("-2");
    }

    /**
     * Status "TUF" shows the out-of-sync notification and then gets the same alarms as "R"; any
     * other status changes nothing. The query alarm first fires one minute from now (60,000 ms)
     * and repeats every 86,400,000 ms, one day.
     */
    private static void restoreAppStatus(final Context context, String status) {
        boolean goRegister = false;
        if ("TUF".equals(status)) {
            NotificationHelper.showOutsyncNotification(context);
            goRegister = true;
        }
        if ("R".equals(status) || goRegister) {
            AlarmScheduler.setAutoPurgeAlarm(context, false);

            AppLog.logger.debug(PushMessageHandler.class, "restoreAppStatusTask - " +
                    "setQueryStatusEvent MILLISECS_PER_QUERY_REPLACED");
            long millisecsPerQueryTransition = 24 * 60 * 60 * 1000;
            long triggerTime = Calendar.getInstance().getTimeInMillis() + 60 * 1000;
            AlarmScheduler.setQueryStatusAlarm(context, triggerTime, millisecsPerQueryTransition);
        }
    }

    /**
     * cancel(true) may interrupt a task in the middle of its network call, and a task that already
     * finished is unaffected. The field is cleared either way, so the caller can assign a fresh
     * task.
     */
    private static void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    /**
     * Public, and called from the "DRS" task on a background thread. It clears the account
     * registration through AppPrefs before calling ServerSync.markPending.
     */
    public static void clearRegistrationState(final Context context) {
        AppPrefs.unregisterAccount(context);
        ServerSync.markPending(context);
    }

}
