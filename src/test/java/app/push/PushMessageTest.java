package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import api.AppUtils;
import api.ServerSync;
import app.db.MessageDatabase;
import app.prefs.AppPrefs;
import app.rennetia.NotificationHelper;
import app.session.Message;
import hk.gov.solvalia.ogcmn.ui.activities.MyFirebaseMessagingService;
import hk.gov.solvalia.ogcmn.ui.receivers.C2DMReceiver;
import model.DeviceUpdate;
import notifications.MessageStore;
import stubs.StandInServer;

/** Push token, pushed message stored, message notifications and the warning notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;
    private SharedPreferences prefs;
    private StandInServer server;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = AppPrefs.getConfigPrefs(app);
        prefs.edit().putString("lang", "en").putString("status", "R").putString("fcm_devId", "100").commit();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * The server returns the data fields of the message it now holds; "device-id" is set to "100"
     * to match the stored id, and every field is copied into the Bundle that RemoteMessage is
     * built from.
     */
    private void push(String id, String subject, String type) {
        Map<String, String> data = server.addMessage(id, subject, "{\"body\":[]}", type, "WTR");
        data.put("device-id", "100");
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Lists every notification currently posted on the shadow NotificationManager.
     */
    private Notification[] shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void pushMessageIsStoredAndNotified() {
        // The type is sent in lower case; the stored type is expected in upper case as "M", with
        // isPrivate 1.
        push("p1", "Road closed", "m");

        Message stored = MessageDatabase.getInstance(app).getMessage("p1");
        assertEquals("Road closed", stored.subject);
        assertEquals("{\"body\":[]}", stored.message);
        assertEquals("M", stored.type);
        assertEquals(1, stored.isPrivate);
        assertEquals(1, MessageStore.getUnreadCount(app));
        Notification[] shown = shown();
        assertEquals(1, shown.length);
        assertEquals("Road closed", shown[0].extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushForAnotherDeviceIsDropped() {
        // The stored id becomes "200" while the push is addressed to "100", so nothing should be
        // stored or shown.
        prefs.edit().putString("fcm_devId", "200").commit();
        push("p2", "Not mine", "M");
        assertNull(MessageDatabase.getInstance(app).getMessage("p2"));
        assertEquals(0, shown().length);
    }

    @Test
    public void dailyMuteStoresWithoutNotifying() {
        // A daily mute from "0000" to "2359" covers the whole day, so the message is stored but no
        // notification is posted and the unread count stays zero.
        AppPrefs.setMuteNotiPeriod(prefs, "0000", "2359");
        push("p3", "Quiet hours", "M");
        assertNotNull(MessageDatabase.getInstance(app).getMessage("p3"));
        assertEquals(0, shown().length);
        assertEquals(0, MessageStore.getUnreadCount(app));
    }

    @Test
    public void swipingTheSummaryAwayEmptiesTheStoreAndOpeningTheListClearsTheShade() {
        push("p4", "First", "M");
        push("p5", "Second", "M");
        assertEquals(2, MessageStore.getUnreadCount(app));
        // After two pushes the first posted notification is the summary, reading "2 new messages".
        Notification summary = shown()[0];
        assertEquals("2 new messages", summary.extras.getString(Notification.EXTRA_TEXT));

        // The Intent saved in the summary's delete PendingIntent is sent to the receiver, as a
        // swipe would send it, and the unread store is expected to empty.
        Intent delete = shadowOf(summary.deleteIntent).getSavedIntent();
        new C2DMReceiver().onReceive(app, delete);
        assertEquals(0, MessageStore.getUnreadCount(app));

        push("p6", "Third", "M");
        // After a further push, cancelling all message notifications is expected to clear the
        // shade and leave getMessages returning null rather than an empty list.
        NotificationHelper.cancelAllMessageNotifications(app);
        assertEquals(0, shown().length);
        assertNull(MessageStore.getMessages(app));
    }

    @Test
    public void pushWithoutTypeIsStoredOnBothPaths() throws Exception {
        Map<String, String> data = server.addMessage("p7", "No type", "{\"body\":[]}", "M", "WTR");
        // Without "type", the receiver path is expected to store type "M" with isPrivate 0.
        data.remove("type");
        data.put("device-id", "100");
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : data.entrySet()) {
            receive.putExtra(e.getKey(), e.getValue());
        }
        new C2DMReceiver().onReceive(app, receive);
        // the receiver saves and notifies on a serial background task; this one runs after it
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        // Fails if the latch task has not run within 10 seconds.
        assertTrue(saved.await(10, TimeUnit.SECONDS));

        Message stored = MessageDatabase.getInstance(app).getMessage("p7");
        assertEquals("No type", stored.subject);
        assertEquals("M", stored.type);
        assertEquals(0, stored.isPrivate);
        assertEquals(1, shown().length);

        // the push service hands on the same message without a type
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        // A new id keeps this copy apart from the row the receiver already stored.
        bundle.putString("id", "p8");
        service.onMessageReceived(new RemoteMessage(bundle));
        assertEquals("M", MessageDatabase.getInstance(app).getMessage("p8").type);
    }

    @Test
    public void newTokenIsUploadedAndStatusBecomesRegistered() throws Exception {
        // Builds a registered device from scratch: the account is cleared, status "W" is set with
        // token "token-1", the device is registered with the server, and its id and status "R" are
        // stored.
        AppPrefs.unregisterAccount(app);
        prefs.edit().putString("lang", "en").putString("status", "W").commit();
        AppPrefs.updateToken(prefs, "token-1");
        DeviceUpdate reg = ServerSync.registerDevice(app, AppUtils.getAppVersion(app));
        AppPrefs.setFcmDeviceId(prefs, reg.deviceId);
        AppPrefs.setStatus(prefs, "R");

        service.onNewToken("token-2");

        assertEquals("R", prefs.getString("status", null));
        assertEquals("token-2", prefs.getString("token", null));
        // The server's record for this device must now hold the new token.
        assertEquals("token-2", server.device(reg.deviceId).get("token"));
    }

    @Test
    public void tokenRejectedForUnknownDeviceAsksForAccountReset() {
        // An id the server does not know; the token upload is expected to set status "TUF" and
        // post one notification with the reset-account title.
        prefs.edit().putString("fcm_devId", "999999").commit();

        service.onNewToken("token-3");

        assertEquals("TUF", prefs.getString("status", null));
        Notification[] shown = shown();
        assertEquals(1, shown.length);
        assertEquals(app.getString(hk.gov.solvalia.ogcmn.R.string.resetAccountTitle),
                shown[0].extras.getString(Notification.EXTRA_TITLE));
    }
}
