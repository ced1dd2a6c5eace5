/*
 * Robolectric tests for the app's background work: the home-screen widget's row factory and launch
 * button, the auto-purge service, the server status query service and the receiver's boot
 * handling. Each test seeds the shared config preferences and, where needed, the process-wide
 * message database, then drives one component directly. It then checks the results that component
 * leaves behind: stored rows, broadcasts, scheduled alarms, started activities or services, and
 * notifications. Services are driven by calling their onHandleIntent on the test thread, and
 * alarms are compared by the action of the intent each one carries.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import api.ApiDateUtils;
import app.db.MessageDatabase;
import app.prefs.AppPrefs;
import app.session.Message;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.core.services.MsgAutoPurgeService;
import hk.gov.solvalia.ogcmn.core.services.QueryStatusService;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;
import hk.gov.solvalia.ogcmn.ui.receivers.C2DMReceiver;
import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetDataService;
import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;
import notifications.MessageStore;
import stubs.StandInServer;

/** Widget rows, auto-purge, the server status query and boot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Milliseconds in one day, used to age test messages, for example 3 * DAY for a message three
     * days old.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // setUp writes English, status "R" and device id "100" for every test; commit() writes
        // synchronously, so the components read these values at once, and single tests then
        // override status where they need another case.
        app = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getConfigPrefs(app);
        prefs.edit().putString("lang", "en").putString("status", "R").putString("fcm_devId", "100").commit();
    }

    /**
     * Builds a message whose timestamp lies age milliseconds before now, formatted the way the API
     * formats dates; age 0 means now.
     */
    private static Message msg(String id, long age, String subject) {
        Message m = new Message();
        m.id = id;
        m.subject = subject;
        m.source = "WTR";
        m.timestamp = ApiDateUtils.formatApiDate(new Date(System.currentTimeMillis() - age));
        return m;
    }

    /**
     * onHandleIntent is protected, so reflection calls it directly on the test thread and its work
     * is finished when this returns; getDeclaredMethod only finds a method declared by the
     * service's own class, not an inherited one.
     */
    private static void handle(IntentService service, Intent intent) throws Exception {
        Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    /**
     * Gathers the action of the intent saved in each alarm's PendingIntent on the shadow
     * AlarmManager; as a set, repeated schedules of one action count once and times are ignored.
     */
    private Set<String> alarmActions() {
        Set<String> actions = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(a.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void widgetListsTodaysMessages() {
        // One message from now and one three days old; the widget is expected to list only the
        // first.
        MessageDatabase.getInstance(app).overwriteMessages(new ArrayList<>(Arrays.asList(
                msg("w1", 0, "Today"), msg("w2", 3 * DAY, "Older"))));

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(MsgListAppWidgetDataService.class)
                .onGetViewFactory(new Intent());
        // The framework calls onCreate before asking for rows, so the factory is created here the
        // same way before getCount and getViewAt.
        rows.onCreate();

        // the database outlives a test in this process, so rows of other tests may be listed too
        Set<String> subjects = new HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews row = rows.getViewAt(i);
            // Inflates the RemoteViews into a throwaway parent so the real subject TextView can be
            // read.
            TextView subject = row.apply(app, new FrameLayout(app)).findViewById(R.id.itemSubject);
            subjects.add(subject.getText().toString());
            // Only the row for "Today" has its layout checked, since other rows may belong to
            // other tests.
            if ("Today".contentEquals(subject.getText())) {
                assertEquals(R.layout.widgetItemUnflagged, row.getLayoutId());
            }
        }
        assertTrue(subjects.contains("Today"));
        assertFalse(subjects.contains("Older"));
    }

    @Test
    public void widgetLaunchButtonOpensMainScreenOnlyWhenRegistered() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The click on the launch button is recorded as the next started activity; with status "R"
        // that activity is expected to be MainActivity.
        int registered = widgets.createWidget(MsgListAppWidgetProvider.class, R.layout.msgListWidget);
        widgets.getViewFor(registered).findViewById(R.id.widgetLaunch).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second widget is built after the status becomes "U", and its button is expected to
        // open SplashActivity instead.
        prefs.edit().putString("status", "U").commit();
        int unregistered = widgets.createWidget(MsgListAppWidgetProvider.class, R.layout.msgListWidget);
        widgets.getViewFor(unregistered).findViewById(R.id.widgetLaunch).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purgeDropsExpiredMessagesAndRefreshesTheList() throws Exception {
        MessageDatabase db = MessageDatabase.getInstance(app);
        // A ten-day-old message and a new one; after the purge only the new one should remain.
        db.overwriteMessages(new ArrayList<>(Arrays.asList(msg("o1", 10 * DAY, "Old"), msg("n1", 0, "New"))));

        handle(Robolectric.setupService(MsgAutoPurgeService.class), new Intent("hk.gov.solvalia.ogcmn.msglist.AUTOPURGE"));

        assertNull(db.getMessage("o1"));
        assertNotNull(db.getMessage("n1"));
        boolean refreshed = false;
        // Scans every broadcast so that the order and any unrelated broadcasts do not matter; one
        // refresh carrying command "message" is enough.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            refreshed |= "hk.gov.solvalia.ogcmn.msglist.REFRESH".equals(i.getAction()) && "message".equals(i.getStringExtra("command"));
        }
        assertTrue(refreshed);
    }

    @Test
    public void statusQueryRecordsUpdateAndSchedulesTheDailyQuery() throws Exception {
        StandInServer.start();
        // Installs a package with this name in the shadow package manager before the query runs;
        // the test then expects a c2dm REGISTER service start.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        gsf.applicationInfo = new ApplicationInfo();
        gsf.applicationInfo.packageName = gsf.packageName;
        shadowOf(app.getPackageManager()).installPackage(gsf);

        // device id "100" gives 04:40:40 UTC tomorrow (hour 100 % 24, minute and second 100 % 60)
        Calendar tomorrow = Calendar.getInstance(ApiDateUtils.getUtcZone());
        // The millisecond field is left as it was; both sides are divided by 1000 below, so only
        // whole seconds are compared.
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 4);
        tomorrow.set(Calendar.MINUTE, 40);
        tomorrow.set(Calendar.SECOND, 40);

        handle(Robolectric.setupService(QueryStatusService.class), new Intent("hk.gov.solvalia.ogcmn.QUERYSERVERSTATUS"));

        assertTrue(AppPrefs.getTimestamp(prefs, "lastUpdate") > 0);
        assertEquals(tomorrow.getTimeInMillis() / 1000, AppPrefs.getTimestamp(prefs, "nextAlarm") / 1000);
        assertTrue(alarmActions().contains("hk.gov.solvalia.ogcmn.QUERYSERVERSTATUS"));
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bootAfterFailedTokenUpdateWarnsAndRestoresAlarms() {
        // Status "TUF" plus one saved message before boot; afterwards a BC_WARN notification with
        // id 8101 is expected and the unread count is expected to be zero.
        prefs.edit().putString("status", "TUF").commit();
        MessageStore.saveMessage(app, msg("b1", 0, "Before boot"));

        new C2DMReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("BC_WARN", 8101));
        // Set equality means exactly these two alarms are scheduled after boot, with no others.
        assertEquals(new HashSet<>(Arrays.asList("hk.gov.solvalia.ogcmn.msglist.AUTOPURGE",
                "hk.gov.solvalia.ogcmn.QUERYSERVERSTATUS")), alarmActions());
        assertEquals(0, MessageStore.getUnreadCount(app));
    }
}
