/*
 * Receives Firebase Cloud Messaging pushes and registration-token changes, and keeps the device's
 * server registration in step with them. onMessageReceived accepts a push only if it targets this
 * device, by exact id or a numeric id range, and is younger than a day limit. It then builds a
 * Message, stores it in MessageDatabase, broadcasts a list refresh, refreshes the widgets and may
 * post a notification. Token changes go through onNewToken and updateToken, or through
 * fetchAndUpdateToken and updateTokenInBackground. Both paths share the config preferences
 * "token", "status" and "fcm_devId", and end by scheduling a status-query alarm.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import api.AlarmScheduler;
import api.ApiDateUtils;
import api.AppUtils;
import api.MessageJson;
import api.ServerException;
import api.ServerSync;

import app.callback.CallbackHolder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import logging.AppLog;

import app.db.MessageDatabase;

import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;

import app.session.Message;

import app.rennetia.MessageViewBuilder;
import app.rennetia.NotificationHelper;
import app.rennetia.TreeValueHelper;

import app.prefs.AppPrefs;

import app.push.PushMessageHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Builds and sends the msglist REFRESH broadcast. The "error" and "command" extras are added
     * only when non-empty, so receivers see a missing extra rather than an empty string.
     * onMessageReceived sends error "0" with command "message", while registration sends no error
     * with command "register".
     */
    protected static void sendRefreshBroadcast(Context context, String errorMsg, String command) {
        AppLog.logger.debug(PushMessageHandler.class, "broadcast:hk.gov.solvalia.ogcmn.msglist.REFRESH errorMsg: " + errorMsg + " cmd: " + command);
        final Intent intent = new Intent();
        intent.setAction("hk.gov.solvalia.ogcmn.msglist.REFRESH");
        if (!TextUtils.isEmpty(errorMsg)) {
            intent.putExtra("error", errorMsg);
        }
        if (!TextUtils.isEmpty(command)) {
            intent.putExtra("command", command);
        }
        context.sendBroadcast(intent);
    }

    /**
     * With no range, the stored id must equal the message's device id exactly. With a range
     * "from-to", the stored id must parse as a long within the inclusive bounds, and the exact
     * device id is then ignored. For example, range "100-200" with stored id "150" gives true,
     * while "250" or a three-part range like "1-2-3" gives false. An empty stored id always gives
     * false.
     */
    private static boolean isMessageForDevice(String storedId, String messageDeviceId, String idRanges) {
        boolean returnValue = !TextUtils.isEmpty(storedId) && (TextUtils.isEmpty(idRanges) ? storedId.equals(messageDeviceId) : false);
        if (!TextUtils.isEmpty(storedId) && !TextUtils.isEmpty(idRanges)) {
            final String[] parts = idRanges.split("-");
            if (parts.length == 2) {
                try {
                    final long from = Long.parseLong(parts[0]);
                    final long to = Long.parseLong(parts[1]);
                    final long self = Long.parseLong(storedId);
                    AppLog.logger.debug(PushMessageHandler.class, "checkMessageForDevice: from / to / self = " + from + " / " + to + " / " + self);
                    AppLog.logger.debug(PushMessageHandler.class, "checkMessageForDevice: "
                             + (from <= self && self <= to && from <= to));
                    if (from <= self && self <= to && from <= to) {
                        returnValue = true;
                    }
                }
                catch (NumberFormatException e) {
                    // A malformed range or id means the message is not for this device
                }
            }
        }
        return returnValue;
    }

    /**
     * Creates one Message of the given type through MessageViewBuilder and writes it with
     * overwriteMessages. Registration uses this to seed the database with types "-1" and "-2".
     */
    protected static void storeMessage(Context context, String type) {
        Message message = MessageViewBuilder.createMessage(context, type);
        ArrayList messages = new ArrayList();
        messages.add(message);
        MessageDatabase.getInstance(context).overwriteMessages(messages);
    }

    /**
     * Asks Firebase for the current token asynchronously; a failed task is only logged. A missing
     * stored "token" counts as "", so any real token differs from it. Only a token that differs
     * from the stored one is passed to updateTokenInBackground, which saves it only after the
     * server accepts it. An unchanged token causes no network call.
     */
    public void fetchAndUpdateToken(final Context context) {
        Log.d("TEST11","?????");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TEST", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        if (!AppPrefs.getConfigPrefs(context).getString("token", "").equals(token)) {
                            // Perform the network call in the background
                            updateTokenInBackground(context,token);
                        }
                    }
                });
    }

    /**
     * Sends the token already saved under "token" to the server and waits for ServerSync to
     * answer, so callers must save the token first, as onNewToken does. Returns true only when a
     * ServerException occurred. A false result from the server returns false and changes no
     * status.
     */
    public boolean updateToken() {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(getApplicationContext());
        boolean errorReceived = false;
        try {
            try {
                final String[] extraParams = new String[]{"token",
                        prefs.getString("token", ""), "type",
                        "f"};
                boolean result = ServerSync.updateDeviceToken(
                        AppUtils.getAppVersion(getApplicationContext()), getApplicationContext(),
                        CallbackHolder.callbacks, extraParams);
                // Only an accepted token sets status "R", which onMessageReceived later checks
                // before clearing the outsync notification.
                if (result) {

                    NotificationHelper.cancelDateSettingsNotification(getApplicationContext());
                    AppPrefs.setStatus(prefs, "R");
                    AppPrefs.resetFcmState(getApplicationContext());
                    NotificationHelper.cancelOutsyncNotification(getApplicationContext());
                }
            }
            catch (ServerException e) {

                // Every server error sets status "TUF". A 400 is only logged; a 401 asks for an
                // account reset; a 403 shows the date-settings notification and drops
                // "lastUpdate"; any other code shows the outsync notification.
                AppLog.logger.log(Log.ERROR, PushMessageHandler.class, "Token update failed " + e.code, e);
                AppPrefs.setStatus(prefs, "TUF");
                errorReceived = true;
                switch (e.code) {
                    case 400:
                        AppLog.logger.debug(PushMessageHandler.class, "Bad request");
                        break;
                    case 401:
                        NotificationHelper.showResetAccountNotification(getApplicationContext());
                        break;
                    case 403:
                        NotificationHelper.showDateSettingsNotification(getApplicationContext());
                        AppPrefs.removeSetting(getApplicationContext(), "lastUpdate");
                        break;
                    default:
                        AppLog.logger.debug(PushMessageHandler.class, "Updated token cannot be updated");
                        NotificationHelper.showOutsyncNotification(getApplicationContext());
                        break;
                }
            }

        }
        finally {
            // The finally block always schedules the next status query. It uses a repeating query
            // after a ServerException; otherwise it uses a query for the stored "fcm_devId",
            // including when the server merely returned false.
            AppLog.logger.debug(PushMessageHandler.class, "handleRegistrationIntentForUpdate - setQueryStatusEvent retry "
                    + errorReceived);
            if (errorReceived) {
                AlarmScheduler.scheduleQueryStatusRepeat(getApplicationContext(), true);
            }
            else {
                AppLog.logger.debug(PushMessageHandler.class, "handleRegistrationIntentForRegistration - setQueryStatusEvent device Id");
                AlarmScheduler.scheduleQueryStatusAt(getApplicationContext(),
                        AppPrefs.getStringOrNull(prefs, "fcm_devId"));
            }
            AppPrefs.getStringOrNull(prefs, "devId");
            AppPrefs.getStringOrNull(prefs, "fcm_devId");
        }
        return errorReceived;
    }

    /**
     * Does the same server exchange as updateToken on a new thread, with the token passed in
     * instead of read from preferences. The token is written to preferences only after the server
     * accepts it. A rejected or failed attempt therefore keeps the old token, and a later
     * fetchAndUpdateToken call sees a difference and tries again.
     */
    public boolean updateTokenInBackground(final Context context, final String token) {
        // Get the stored device token
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(context);

        final boolean[] ret = {false}; // Use a mutable array to modify inside the thread

        // Create a new thread to perform the network request
        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean errorReceived = false;
                try {
                    final String[] extraParams = new String[]{"token", token, "type", "f"};
                    boolean result = ServerSync.updateDeviceToken(
                            AppUtils.getAppVersion(context), context,
                            CallbackHolder.callbacks, extraParams);

                    if (result) {
                        // Cancel notifications
                        NotificationHelper.cancelDateSettingsNotification(context);

                        // Save the new token
                        AppPrefs.updateToken(prefs, token);

                        // Save the status and reset FCM
                        AppPrefs.setStatus(AppPrefs.getConfigPrefs(context), "R");
                        AppPrefs.resetFcmState(context);

                        // Cancel outsync notification
                        NotificationHelper.cancelOutsyncNotification(context);
                    }
                } catch (ServerException e) {
                    AppLog.logger.log(Log.ERROR, PushMessageHandler.class, "Token update failed " + e.code, e);
                    // Error handling and alarm scheduling mirror updateToken, except that the
                    // error flag also goes into ret[0].
                    AppPrefs.setStatus(prefs, "TUF");
                    errorReceived = true;
                    ret[0] = true;

                    // Handle different error cases
                    switch (e.code) {
                        case 400:
                            AppLog.logger.debug(PushMessageHandler.class, "Bad request");
                            break;
                        case 401:
                            NotificationHelper.showResetAccountNotification(getApplicationContext());
                            break;
                        case 403:
                            NotificationHelper.showDateSettingsNotification(getApplicationContext());
                            AppPrefs.removeSetting(getApplicationContext(), "lastUpdate");
                            break;
                        default:
                            AppLog.logger.debug(PushMessageHandler.class, "Updated token cannot be updated");
                            NotificationHelper.showOutsyncNotification(getApplicationContext());
                            break;
                    }
                } finally {
                    // Schedule the next query based on the result
                    AppLog.logger.debug(PushMessageHandler.class, "handleRegistrationIntentForUpdate - setQueryStatusEvent retry " + errorReceived);
                    if (errorReceived) {
                        AlarmScheduler.scheduleQueryStatusRepeat(getApplicationContext(), true);
                    } else {
                        AppLog.logger.debug(PushMessageHandler.class, "handleRegistrationIntentForRegistration - setQueryStatusEvent device Id");
                        AlarmScheduler.scheduleQueryStatusAt(context, AppPrefs.getStringOrNull(prefs, "fcm_devId"));
                    }

                    AppPrefs.getStringOrNull(prefs, "devId");
                    AppPrefs.getStringOrNull(prefs, "fcm_devId");
                }
            }
        });

        // Start the network thread
        networkThread.start();

        return ret[0];
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The retry count is reset, and a "R" status clears the outsync notification, for every
        // push before any targeting check. A push meant for another device therefore still counts
        // as a delivered push.
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(getApplicationContext());
        AppPrefs.setGcmRetries(prefs, 0);
        if ("R".equals(AppPrefs.getStringOrNull(prefs, "status"))) {
            NotificationHelper.cancelOutsyncNotification(getApplicationContext());
        }
        final String lang = AppPrefs.getStringOrNull(prefs, "lang");
        final String deviceId = remoteMessage.getData().get("device-id");
        final String idRanges = remoteMessage.getData().get("device-id-range");
        final String storedId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        final String extra = remoteMessage.getData().get("custom");
        final Calendar now = Calendar.getInstance(ApiDateUtils.getUtcZone());
        // The shift index from the current UTC time is used as a number of days in the age check
        // below.
        final int maxLiveFactor = ApiDateUtils.getShiftIndex(now);
        final long nowInMillis = now.getTimeInMillis();
        final Calendar thenCal = Calendar.getInstance(ApiDateUtils.getUtcZone());
        // diffMillis stays 0 when the timestamp is missing or cannot be parsed, so such a message
        // always passes the age check.
        long diffMillis = 0;
        String timestamp = remoteMessage.getData().get("timestamp");
        timestamp = ApiDateUtils.isoToApiDate(timestamp);
        if (!TextUtils.isEmpty(timestamp)) {
            Date thenDate = ApiDateUtils.parseApiDate(timestamp);
            if (thenDate != null) {
                thenCal.setTime(thenDate);
                final long thenMillis = thenCal.getTimeInMillis();
                diffMillis = nowInMillis - thenMillis;
            }
        }
        AppLog.logger
                 .debug(PushMessageHandler.class, "handleMessage 1: " + isMessageForDevice(storedId, deviceId, idRanges));
        AppLog.logger.debug(PushMessageHandler.class, "handleMessage 2: " + TreeValueHelper.matchesCriteria(
                getApplicationContext(), extra));
        AppLog.logger.debug(PushMessageHandler.class, "handleMessage 3: " + diffMillis + " | "
                + (maxLiveFactor * 86400000L));
        // A message is accepted only when it targets this device and its age is below
        // maxLiveFactor days. With a factor of 2 the limit is 172,800,000 ms, so a message sent 50
        // hours earlier (180,000,000 ms) is dropped. A timestamp in the future gives a negative
        // diff and passes.
        if (isMessageForDevice(storedId, deviceId, idRanges)
                && diffMillis < (maxLiveFactor * 86400000L)) {
            final Message message = new Message();
            message.subject = MessageJson.extractSubject(extra, lang);
            AppLog.logger.debug(PushMessageHandler.class, "handleMessage: Subject = " + message.subject);
            // A message without a subject for the stored language is dropped without storing or
            // notifying.
            if (!TextUtils.isEmpty(message.subject)) {
                message.id = remoteMessage.getData().get("id");
                message.message = remoteMessage.getData().get("message");
                final String type = remoteMessage.getData().get("type");
                // A message without a "type" entry keeps Message's default type "M". isPrivate
                // records whether the original had any lowercase letters.
                if (type != null) {
                    // For example, type "p" is stored as "P" with isPrivate 1, while "P" stays "P"
                    // with isPrivate 0.
                    message.type = type.toUpperCase();
                    message.isPrivate = (byte) ((!type.equals(message.type)) ? 1 : 0);
                }
                message.source = remoteMessage.getData().get("source");
                message.timestamp = timestamp;
                message.lang = lang;
                final String toLog = message.toString();
                AppLog.logger.debug(PushMessageHandler.class, "Message received: " + toLog);
                // A message without an "id" entry is never stored, so nothing is refreshed or
                // notified for it.
                if (message.id != null) {
                    // Store the message into the database
                    final MessageDatabase db = MessageDatabase.getInstance(getApplicationContext());
                    final ArrayList<Message> messages = new ArrayList<Message>();
                    messages.add(message);
                    final long ret = db.overwriteMessages(messages);
                    AppLog.logger.debug(PushMessageHandler.class, "insert result = " + ret);
                    // Only a positive result from overwriteMessages triggers the list broadcast,
                    // the widget refresh and the notification. The notification is also skipped
                    // while the daily mute is in effect.
                    if (ret > 0) {
                        AppPrefs.setMoreMsgTimestamp(prefs, false);

                        sendRefreshBroadcast(getApplicationContext(), "0", "message");
                        MsgListAppWidgetProvider.refreshWidgets(getApplicationContext());

                        if (!AppPrefs.isDailyMuteInEffect(prefs)) {
                            AppLog.logger.debug(PushMessageHandler.class, "mute not in effect");
                            NotificationHelper.notifyMessage(getApplicationContext(), message);
                        }
                    }
                }
            }
        }
    }

    // Handle new tokens here
    @Override
    public void onNewToken(String token) {
        // Every branch saves the new token before calling updateToken, because updateToken reads
        // the token back from preferences instead of taking it as an argument.
        Log.d("?????", "Refreshed token received");

        // Get current settings
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(getApplicationContext());
        final String storedDeviceId = AppPrefs.getStringOrNull(prefs, "devId");
        final String storedFcmId = AppPrefs.getStringOrNull(prefs,"fcm_devId");

        // If the devId and fcmDevId do not exist
        if (TextUtils.isEmpty(storedDeviceId) && TextUtils.isEmpty(storedFcmId)) {
            // Clear the account settings
            AppPrefs.unregisterAccount(getApplicationContext());

            // Change the status to waiting, save the new token, and update the token
            AppPrefs.setStatus(prefs, "W");
            AppPrefs.updateToken(prefs, token);
            updateToken();
        } else if (!TextUtils.isEmpty(storedDeviceId) && TextUtils.isEmpty(storedFcmId)) {
            // If devId exists but fcmDevId does not exist
            // Save the new token, update the fcmDevId to be devId, and update the token
            AppPrefs.updateToken(prefs, token);
            // A device that has only the older "devId" gets it copied into "fcm_devId".
            // isMessageForDevice compares pushes against "fcm_devId", so this keeps incoming
            // messages matching.
            AppPrefs.setFcmDeviceId(prefs, storedDeviceId);
            updateToken();
        } else if (!TextUtils.isEmpty(storedFcmId)) {
            // If fcmDevId exists
            // Save the new token and update the token
            AppPrefs.updateToken(prefs, token);
            updateToken();
        } else {
            // Other cases:
            // Clear the account settings, change the status to waiting, save the new token, and update the token
            AppPrefs.unregisterAccount(getApplicationContext());
            AppPrefs.setStatus(prefs, "W");
            AppPrefs.updateToken(prefs, token);
            updateToken();
        }
    }
}
