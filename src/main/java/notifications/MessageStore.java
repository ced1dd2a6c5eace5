package notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import api.MessageJson;
import app.session.Message;
import logging.AppLog;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The messages whose notifications are showing, newest first, kept in the prefs file
 * "OGCMN-SP-NOTI" as a messages JSON. A message leaves the store when its notification is swiped
 * away, and the store empties when the summary is swiped away, the list opens or the device boots.
 */
public abstract class MessageStore {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("OGCMN-SP-NOTI", 0);
    }

    private static void putMessages(Context context, ArrayList<Message> msgs) {
        getPrefs(context).edit().putString("messages", MessageJson.toMessagesJson(msgs)).commit();
    }

    public static synchronized ArrayList<Message> getMessages(Context context) {
        String json = getPrefs(context).getString("messages", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MessageJson.parseMessages(json, null);
        } catch (JSONException e) {
            AppLog.logger.log(Log.ERROR, MessageStore.class, "stored messages unreadable", e);
            return null;
        }
    }

    public static synchronized void saveMessage(Context context, Message message) {
        ArrayList<Message> msgs = getMessages(context);
        if (msgs == null) {
            msgs = new ArrayList<Message>();
        }
        removeMessage(msgs, message.id);
        msgs.add(0, message);
        putMessages(context, msgs);
    }

    /** The newest five, the lines the summary shows. */
    public static synchronized ArrayList<Message> getUnreadMessages(Context context) {
        ArrayList<Message> msgs = getMessages(context);
        if (msgs != null && msgs.size() > 5) {
            return new ArrayList<Message>(msgs.subList(0, 5));
        }
        return msgs;
    }

    public static synchronized int getUnreadCount(Context context) {
        ArrayList<Message> msgs = getMessages(context);
        return (msgs == null) ? 0 : msgs.size();
    }

    public static synchronized void clearMessages(Context context) {
        getPrefs(context).edit().remove("messages").commit();
    }

    /** The notification of this message was swiped away. */
    public static synchronized void cancel(Context context, String messageId) {
        ArrayList<Message> msgs = getMessages(context);
        if (msgs != null && removeMessage(msgs, messageId)) {
            putMessages(context, msgs);
        }
    }

    public static synchronized void cancelAll(Context context) {
        clearMessages(context);
    }

    private static boolean removeMessage(ArrayList<Message> msgs, String messageId) {
        for (int i = 0; i < msgs.size(); i++) {
            if (TextUtils.equals(msgs.get(i).id, messageId)) {
                msgs.remove(i);
                return true;
            }
        }
        return false;
    }
}
