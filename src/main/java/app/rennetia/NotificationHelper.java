/*
 * Posts, updates and cancels the app's status-bar notifications: pushed messages with a grouped
 * inbox summary, plus warnings that share the tag BC_WARN and are told apart by ids 8100 to 8102.
 * notifyMessage is the entry point for messages. It stores the message through MessageStore, posts
 * it, then rebuilds the summary from the stored unread list; cancelAllMessageNotifications undoes
 * both and clears the store. From O on, builders take the channel id from resources, and most
 * paths create that channel before posting. Sound and vibration preferences are applied only below
 * O, and the light preference only to the summary.
 */
package app.rennetia;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import api.AlarmScheduler;
import api.ApiDateUtils;
import app.prefs.AppPrefs;
import app.push.PushMessageHandler;
import logging.AppLog;
import app.session.Message;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.ResetAccountActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;
import hk.gov.solvalia.ogcmn.ui.receivers.C2DMReceiver;
import hk.gov.solvalia.ogcmn.R;
import notifications.MessageStore;

import java.util.ArrayList;
import java.util.Date;

public abstract class NotificationHelper {

    /**
     * Built lazily by getLargeIconStyle and kept in this static field for the life of the process,
     * so every later summary reuses the same extender.
     */
    private static NotificationCompat.WearableExtender largeIconStyle = null;
    /**
     * Decoded once by getLargeIcon from the resources of the first Context passed in; later calls
     * reuse it even when a different Context is given.
     */
    private static Bitmap largeIcon = null;

    /**
     * The tag and id must match the pair passed to notify in showResetAccountNotification
     * (BC_WARN, 8102), or nothing is removed.
     */
    public static void cancelResetAccountNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("BC_WARN", 8102);
    }

    public static void cancelAllMessageNotifications(Context context) {
        // The stored list is read before anything is cancelled because the per-message tags are
        // the stored message ids. If the store returns null, no notification is cancelled, but the
        // store is still cleared below.
        ArrayList<Message> noti_msgs = MessageStore.getMessages(context);
        if (noti_msgs != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            for (Message noti_msg : noti_msgs) {
                // Per-message notifications from older platforms are posted under the message id
                // as tag with id 8000. The summary uses id 8002 with no tag, so it is cancelled
                // separately; from O on messages and summary share the untagged id 8000.
                notificationManager.cancel(noti_msg.id, 8000);
            }
            notificationManager.cancel(8002);
            notificationManager.cancel(8000);
        }

        // Runs whether or not the list was null, so the store is emptied in every case.
        MessageStore.clearMessages(context);
    }

    /**
     * Removes the date-settings warning posted by showDateSettingsNotification under BC_WARN and
     * 8100.
     */
    public static void cancelDateSettingsNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("BC_WARN", 8100);
    }

    /**
     * Removes the warning in slot BC_WARN and 8101, which is shared by showOutsyncNotification and
     * every showNotification call.
     */
    public static void cancelOutsyncNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("BC_WARN", 8101);
    }

    /**
     * If the stored token is one of the two placeholder markers (query in progress or failed), the
     * status query alarm is scheduled after the configured delay and repeats every 7,200,000 ms
     * (two hours). The out-of-sync warning is cancelled either way.
     */
    public static void refreshTokenStatus(Context context) {
        SharedPreferences configPrefs = AppPrefs.getConfigPrefs(context);
        String token = AppPrefs.getStringOrNull(configPrefs, "token");
        if ("----- QUERYING_TOKEN -----".equals(token) || "----- FAILED_TOKEN -----".equals(token) ) {
            AlarmScheduler.setQueryStatusAlarm(context, System.currentTimeMillis() + AppLog.config.tokenQueryDelay, AlarmManager.INTERVAL_HOUR*2);
        }
        cancelOutsyncNotification(context);
    }

    /**
     * Builds a URI with the given scheme and the message id as its path; for the summary the id is
     * null, so only the scheme remains. As intent data it makes intents for different ids unequal,
     * so PendingIntents that share a request code stay separate.
     */
    private static Uri buildNotificationUri(String scheme, String messageId) {
        return new Uri.Builder().scheme(scheme).path(messageId).build();
    }

    /**
     * Creates the broadcast to C2DMReceiver that fires when the user dismisses a notification. The
     * id goes into the del data URI and, only when non-empty, into the state bundle under "id", so
     * the summary's bundle is empty. Every delete intent uses request code 8103, so only the data
     * URI keeps each message's intent apart. FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing match.
     */
    private static PendingIntent createDeleteIntent(Context context, String messageId) {
        ComponentName c2dmComponent = new ComponentName(context, C2DMReceiver.class);
        Intent deleteIntent = new Intent();
        deleteIntent.setComponent(c2dmComponent);
        deleteIntent.setAction("hk.gov.solvalia.ogcmn.notification.delete");
        deleteIntent.addCategory("hk.gov.solvalia.govhknotify");

        Uri deleteData = buildNotificationUri("del", messageId);
        AppLog.logger.debug(NotificationHelper.class, "getNotificationDeleteIntent: uri = " + deleteData);
        deleteIntent.setData(deleteData);

        Bundle extras = new Bundle();
        if (!TextUtils.isEmpty(messageId)) {
            extras.putString("id", messageId);
        }
        deleteIntent.putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", extras);

        return PendingIntent.getBroadcast(context, 8103, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates the tap action that opens MainActivity with the refresh action and clears the
     * activities above it. Request code 8002 is used for the summary and 8000 for a message, and
     * the lst data URI separates messages. Without FLAG_UPDATE_CURRENT, an existing matching
     * PendingIntent keeps the extras it was first created with.
     */
    private static PendingIntent createMessageListIntent(Context context, String messageId, boolean summary) {
        Intent listIntent = new Intent();
        listIntent.setAction("hk.gov.solvalia.ogcmn.msglist.REFRESH");
        listIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName mainComponent = new ComponentName(context, MainActivity.class);
        listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        listIntent.setComponent(mainComponent);

        Bundle extras = new Bundle();
        extras.putString("id", messageId);

        listIntent.putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", extras);
        Uri listData = buildNotificationUri("lst", messageId);

        AppLog.logger.debug(NotificationHelper.class, "getNotificationPendingIntent: uri = " + listData);
        listIntent.setData(listData);
        return PendingIntent.getActivity(context, (summary ? 8002 :  8000), listIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * If decoding returns null, the field stays null and the next call decodes again.
     */
    private static Bitmap getLargeIcon(Context context) {
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notificationLargeIcon);
        }
        return largeIcon;
    }

    /**
     * Wraps the cached bitmap as a wearable background. It is built once, so whatever bitmap
     * exists at the first call stays in the cached extender.
     */
    private static NotificationCompat.WearableExtender getLargeIconStyle(Context context) {
        if (largeIconStyle == null) {
            largeIconStyle = new NotificationCompat.WearableExtender().setBackground(getLargeIcon(context));
        }
        return largeIconStyle;
    }

    /**
     * Tapping the reset-account warning opens ResetAccountActivity, and auto-cancel then removes
     * the warning. It is posted as BC_WARN and 8102, and its PendingIntent also uses request code
     * 8102.
     */
    public static void showResetAccountNotification(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName resetAccountComponent = new ComponentName(context, ResetAccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setComponent(resetAccountComponent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 8102, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = context.getString(R.string.notificationChannelId);

        Notification notification = null;
        // From O on the builder needs the channel id. Older platforms use the plain constructor,
        // because they have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(context.getString(R.string.resetAccountTitle))
                    .setContentText(context.getString(R.string.resetAccountText))
                    .setSmallIcon(R.drawable.warningIcon)
                    .setTicker(context.getString(R.string.resetAccountTitle))
                    .setWhen(System.currentTimeMillis()).setShowWhen(false)
                    .setAutoCancel(true).build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(context.getString(R.string.resetAccountTitle))
                    .setContentText(context.getString(R.string.resetAccountText))
                    .setSmallIcon(R.drawable.warningIcon)
                    .setTicker(context.getString(R.string.resetAccountTitle))
                    .setWhen(System.currentTimeMillis()).setShowWhen(false)
                    .setAutoCancel(true).build();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // createNotificationChannel may run on every post. For an existing channel id the system
        // keeps the settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(channelId,
                context.getString(R.string.notificationChannelName),
                NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // The pattern alternates off and on times in ms, starting with a wait: wait 100,
            // vibrate 200, wait 300, and so on, 2,800 ms in total.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(true);
            channel.setDescription(channelId);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify("BC_WARN", 8102, notification);
    }


    /**
     * Stores the message first so that notifySummaryStatus includes it, then posts it as a child
     * of group BC_MSG. Below O, each message gets its own notification tagged with its id under
     * 8000. From O on, every message uses the untagged id 8000, so each new one replaces the last.
     */
    private static void showMessageNotification(Context context, Message message) {

        MessageStore.saveMessage(context, message);

        // The shown time is the earlier of now and the parsed timestamp, so a future time never
        // shows, and an empty or unparsable timestamp keeps now. Example: a message sent at 10:00
        // and posted at 10:05 shows 10:00; one stamped 10:07 by a fast server clock shows 10:05.
        long when = System.currentTimeMillis();
        if (!TextUtils.isEmpty(message.timestamp)) {
            Date d = ApiDateUtils.parseApiDate(message.timestamp);
            if (d != null) {
                if (when > d.getTime()) {
                    when = d.getTime();
                }
            }
        }

        String channelId = context.getString(R.string.notificationChannelId);

        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        PendingIntent pendingIntent = NotificationHelper.createMessageListIntent(context, message.id, false);
        PendingIntent deleteIntent = NotificationHelper.createDeleteIntent(context, message.id);

        String firstLine;
        firstLine = message.subject;
        builder.setDeleteIntent(deleteIntent)
                .setContentIntent(pendingIntent)
                .setContentText(firstLine)
                .setSmallIcon(R.drawable.messageIcon)
                .setTicker(context.getString(R.string.newMessageTicker) + message.subject)
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true);

        // Only on M and below does a message get a content title and have sound and vibration
        // applied at this point.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            builder.setContentTitle(context.getString(R.string.newMessageTitle));
            applyRingtone(context, builder);
            applyVibration(context, builder);
        }
        // The group key is shared with the summary. Sort keys are compared as strings, so the
        // timestamp-derived key orders messages within the group.
        builder.setGroup("BC_MSG");
        builder.setSortKey(ApiDateUtils.getSortKeyTimestamp(message.timestamp));

        NotificationManager notificationManager = null;

        // From O on, sound and vibration come from the channel, and the builder's vibrate pattern
        // is set to the same pattern as the channel's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager = context.getSystemService(NotificationManager.class);

            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.notificationChannelName),
                    NotificationManager.IMPORTANCE_HIGH);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setDescription(channelId);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);

            notificationManager.notify(8000, builder.build());
        } else {
            // Below O the preferences decide sound and vibration, and tagging with the message id
            // keeps each message as its own notification that can be cancelled alone.
            applyRingtone(context, builder);
            applyVibration(context, builder);
            NotificationManagerCompat notificationManagerCompat =  NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(message.id, 8000, builder.build());
        }

    }

    /**
     * Entry point for a pushed message: it does nothing for null or when POST_NOTIFICATIONS is not
     * granted. Because the method is synchronized on the class, two calls cannot interleave the
     * message store write and the summary rebuild.
     */
    public synchronized static void notifyMessage(Context context, Message notify_msg) {
        if (null == notify_msg) {
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        showMessageNotification(context, notify_msg);

        notifySummaryStatus(context);
    }

    /**
     * Rebuilds the group summary from the unread messages and treats the first entry as the
     * latest. A null or empty list does nothing, so an earlier summary stays as it was.
     */
    private static void notifySummaryStatus(Context context) {
        ArrayList<Message> notiMsgList = MessageStore.getUnreadMessages(context);

        AppLog.logger.debug(NotificationHelper.class, "notifySummaryStatus notiMsgList = " + notiMsgList);

        if (notiMsgList != null && notiMsgList.size() > 0) {
            
            // The separately read count decides the wording and the icon, while the list supplies
            // the inbox lines.
            int unreadCount = MessageStore.getUnreadCount(context);

            long when = System.currentTimeMillis();

            Message latestMsg = notiMsgList.get(0);

            if (!TextUtils.isEmpty(latestMsg.timestamp)) {
                Date d = ApiDateUtils.parseApiDate(latestMsg.timestamp);
                if (d != null) {
                    if (when > d.getTime()) {
                        when = d.getTime();
                    }
                }
            }

            AppLog.logger.debug(NotificationHelper.class, "notifySummaryStatus when = " + when);
            AppLog.logger.debug(NotificationHelper.class, "notifySummaryStatus latestMsg = " + latestMsg);

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (Message msg : notiMsgList) {
                style.addLine(msg.subject);
            }
            // On M and below, the summary text reports how many unread messages exceed five.
            // Example: 8 unread gives remainder 3 and "+ 3" with the plural label; 6 gives "+ 1"
            // with the singular label; 5 or fewer adds no summary text.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                    && unreadCount > 5) {
                int remainder = unreadCount - 5;
                style.setSummaryText("+ " + remainder+ " " + context.getString((remainder > 1) ? R.string.messagesLabel : R.string.messageLabel));
            }

            NotificationCompat.Builder builder = null;
            String channelId = context.getString(R.string.notificationChannelId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
                applyRingtone(context, builder);
                applyVibration(context, builder);
            }
            // Lights are applied on every platform. The result is kept because the light flag can
            // only be added after build().
            boolean hasCustomLights = applyLightSettings(context, builder);

            PendingIntent pendingIntent = NotificationHelper.createMessageListIntent(context, latestMsg.id, true);
            PendingIntent deleteIntent = NotificationHelper.createDeleteIntent(context, null);

            AppLog.logger.debug(NotificationHelper.class, "notifySummaryStatus before builder");

            String firstLine;
            // With more than one unread, the text is the count and the plural label, for example
            // "3" followed by messagesLabel; with exactly one, it is that message's subject. The
            // small icon follows the same rule.
            if (unreadCount > 1) {
                firstLine = unreadCount + " " + context.getString(R.string.messagesLabel);
            } else {
                firstLine = latestMsg.subject;
            }
            builder.setDeleteIntent(deleteIntent)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(context.getString(R.string.notificationChannelName))
                    .setContentText(firstLine)
                    .setSmallIcon((unreadCount > 1) ? R.drawable.messagesIcon : R.drawable.messageIcon)
                    .setColor(AppUtils.getColorCompat(context.getResources(), R.color.notificationColor))
                    .setTicker(context.getString(R.string.newMessageTicker) + latestMsg.subject)
                    .setWhen(when)
                    .setShowWhen(false)
                    .setAutoCancel(true)
                    .setGroup("BC_MSG")
                    .setGroupSummary(false)
                    .extend(NotificationHelper.getLargeIconStyle(context))
                    .setStyle(style);

            Notification notification = builder.build();

            if (hasCustomLights) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            // From O on the summary goes to the untagged id 8000, the same slot as each message,
            // so it replaces the notification that showMessageNotification last posted. Below O it
            // has its own id, 8002.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.notificationChannelName),
                    NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                channel.setShowBadge(true);
                channel.setDescription(channelId);
                notificationManager.createNotificationChannel(channel);

                notificationManager.notify(8000, notification);
            } else {
                applyRingtone(context, builder);
                applyVibration(context, builder);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(8002, notification);
            }

            AppLog.logger.debug(NotificationHelper.class, "notifySummaryStatus ID = 8002 | " + latestMsg.type);
        }
    }

    /**
     * Tapping opens the system date settings. The title string serves as both the ticker and the
     * content title, and the text string is the content text. It is posted as BC_WARN and 8100,
     * matching cancelDateSettingsNotification.
     */
    public static void showDateSettingsNotification(Context context) {
        String title = context.getString(R.string.dateSettingsTitle);
        String msg = context.getString(R.string.dateSettingsTitle);
        String ticker = context.getString(R.string.dateSettingsText);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 8100,
                new Intent(Settings.ACTION_DATE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = context.getString(R.string.notificationChannelId);
        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(msg)
                    .setContentText(ticker)
                    .setSmallIcon(R.drawable.dateSettingsIcon)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis()).setShowWhen(false)
                    .setAutoCancel(true).build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(msg)
                    .setContentText(ticker)
                    .setSmallIcon(R.drawable.dateSettingsIcon)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis()).setShowWhen(false)
                    .setAutoCancel(true).build();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        notificationManager.notify("BC_WARN", 8100, notification);
    }

    /**
     * The title string is passed as both title and msg, so it becomes both the ticker and the
     * content title, and outsyncText becomes the content text.
     */
    public static void showOutsyncNotification(Context context) {
        showNotification(context, R.drawable.warningIcon,
                context.getString(R.string.outsyncTitle),
                context.getString(R.string.outsyncTitle),
                context.getString(R.string.outsyncText));
    }

    /**
     * In showNotification, msgResId becomes the content title, tickerResId the content text and
     * titleResId the ticker.
     */
    public static void showNotificationFromResources(Context context, int iconResId, int titleResId, int msgResId, int tickerResId) {
        showNotification(context, iconResId, context.getString(titleResId), context.getString(msgResId), context.getString(tickerResId));
    }

    /**
     * Every call posts to BC_WARN and 8101, the out-of-sync slot, so any call replaces what is
     * there and cancelOutsyncNotification removes it. Tapping opens SplashActivity with BC_SOURCE
     * set to OUTSYNC, whoever the caller. msg is the content title, ticker the content text and
     * title the ticker.
     */
    public static void showNotification(Context context, int iconResId,
                                        String title, String msg, String ticker) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("BC_SOURCE", "OUTSYNC");
        ComponentName splashComponent = new ComponentName(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setComponent(splashComponent);
        // Every call uses the same request code and intent, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 8101, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = null;

        String channelId = context.getString(R.string.notificationChannelId);

        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, channelId)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(msg)
                    .setContentText(ticker)
                    .setSmallIcon(iconResId)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis()).setShowWhen(false)
                    .setAutoCancel(true).build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(msg)
                    .setContentText(ticker)
                    .setSmallIcon(iconResId)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis()).setShowWhen(false)
                    .setAutoCancel(true).build();
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.notificationChannelName),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(true);
            channel.setDescription(channelId);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify("BC_WARN", 8101, notification);
    }

    /**
     * Reads setting_light as an index into lightColors and, if valid, blinks that color 3000 ms on
     * and 1000 ms off. Index 0, an out-of-range index or a non-numeric value sets nothing and
     * returns false. Example: with five colors, "2" uses values[2], while "0" or "7" returns
     * false.
     */
    private static boolean applyLightSettings(Context context, NotificationCompat.Builder builder) {
        SharedPreferences configPrefs = AppPrefs.getConfigPrefs(context);
        String setting_light = AppPrefs.getStringOrNull(configPrefs, "setting_light");
        if (!TextUtils.isEmpty(setting_light)) {
            try {
                int choice = Integer.parseInt(setting_light);
                int[] values = context.getResources().getIntArray(R.array.lightColors);
                if (choice > 0 && choice < values.length) {
                    builder.setLights(values[choice], 3000, 1000);
                    return true;
                }
            } catch (NumberFormatException e) { }
        }
        return false;
    }

    /**
     * An empty or missing setting leaves the builder's sound unset; otherwise the stored string is
     * parsed as the sound URI.
     */
    private static void applyRingtone(Context context, NotificationCompat.Builder builder) {
        SharedPreferences configPrefs = AppPrefs.getConfigPrefs(context);
        String setting_ringtone = AppPrefs.getStringOrNull(configPrefs, "setting_ringtone");
        if (!TextUtils.isEmpty(setting_ringtone)) {
            builder.setSound(Uri.parse(setting_ringtone));
        }
    }

    /**
     * Sets nothing on a device without a vibrator. "always" uses the short pattern (no wait, 100
     * on, 100 off, 100 on). "silent_only" uses it only when the ringer is silent or on vibrate,
     * and any other or missing value leaves vibration unset.
     */
    private static void applyVibration(Context context, NotificationCompat.Builder builder) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            SharedPreferences configPrefs = AppPrefs.getConfigPrefs(context);
            String setting_vibrate = AppPrefs.getStringOrNull(configPrefs, "setting_vibrate");

            long[] defaultPattern = {0, 100, 100, 100 };
            if ("always".equals(setting_vibrate)) {
                builder.setVibrate(defaultPattern);
            } else if ("silent_only".equals(setting_vibrate)) {
                //Checking for vibrate mode
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                AppLog.logger.debug(PushMessageHandler.class, "Silent: " + audioManager.getRingerMode());

                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                        audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    builder.setVibrate(defaultPattern);
                }
            }
        }
    }


}
