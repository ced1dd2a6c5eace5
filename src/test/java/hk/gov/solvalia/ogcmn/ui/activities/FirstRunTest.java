package hk.gov.solvalia.ogcmn.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import api.ApiDateUtils;
import app.messagecategory.IntroFragment;
import app.messagecategory.SplashFragment;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.widgets.CirclePageIndicator;
import stubs.StandInServer;

/** First run (splash, intro, registration, Start) and the saved language / text size. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Set afresh in setUp before every test; prefs is the config store whose keys the assertions
     * read directly.
     */
    private Application app;
    private SharedPreferences prefs;
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Started before any activity is built, so the app's first requests find a listener; later
        // calls return the same instance.
        server = StandInServer.start();
        prefs = AppPrefs.getConfigPrefs(app);
    }

    /** Runs the main looper, its delayed messages included, until the condition holds (20 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles 50 ms of looper time, then sleeps 50 ms of real time so the server's
        // request threads can answer. With 400 rounds, a condition that never holds gives up after
        // about 20 s. The condition is checked after idling, so even a condition that is already
        // true costs one round.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static Fragment shown(SplashActivity activity) {
        // Null when the container is empty; the instanceof checks then evaluate to false instead
        // of throwing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private SplashActivity startIntro() throws InterruptedException {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create().start();
        SplashActivity activity = controller.get();
        // Checked after start() but before resume(), so the splash must already be in place at
        // that point.
        assertTrue(shown(activity) instanceof SplashFragment);
        controller.resume().visible();
        // no update needed and no firstLaunch yet: the splash hands over to the intro
        assertTrue(waitFor(() -> shown(activity) instanceof IntroFragment));
        return activity;
    }

    @Test
    public void firstRunRegistersTheDeviceAndStartOpensTheMessageList() throws Exception {
        SplashActivity activity = startIntro();
        View intro = shown(activity).getView();
        assertEquals(5, ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.registrationNeeded).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.startUsing).getVisibility());

        // the push service hands over a token; the intro's retry loop then registers the device
        // with a server whose clock is an hour ahead
        server.setClockOffset(3600000L);
        try {
            Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-first-run");
            assertTrue(waitFor(() -> intro.findViewById(R.id.startUsing).getVisibility() == View.VISIBLE));
        } finally {
            server.setClockOffset(0);
        }
        assertEquals(View.GONE, intro.findViewById(R.id.registrationNeeded).getVisibility());
        // the list syncs from the server's time, and the clock difference is reported
        long lastMsg = ApiDateUtils.parseApiDate(AppPrefs.getStringOrNull(prefs, "lastMsgTS")).getTime();
        // The sync time must be more than 3000000 ms (50 minutes) ahead of the local clock. A
        // one-hour offset passes this with 10 minutes to spare for test run time.
        assertTrue(lastMsg > System.currentTimeMillis() + 3000000L);
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("BC_WARN", 8100));
        String deviceId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        // device() returns null for an unknown id, and the chained get then throws, failing the
        // test.
        assertEquals("token-first-run", server.device(deviceId).get("token"));
        // Registered status; the error-alert test expects "U" once the account is reset.
        assertEquals("R", AppPrefs.getStringOrNull(prefs, "status"));

        intro.findViewById(R.id.startUsing).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle"));
        assertNotEquals(0, AppPrefs.getTimestamp(prefs, "firstLaunch"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheIntroStopsTheRegistrationRetries() throws Exception {
        // A one-element array lets the handler lambda record the exception.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from threads that would otherwise only be logged. The handler that
        // was there before is restored in finally, so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // no push token yet, so each registration attempt fails and is tried again 3 s later
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            assertTrue(waitFor(() -> shown(controller.get()) instanceof IntroFragment));
            controller.pause().stop().destroy();
            for (int i = 0; i < 3; i++) {
                // Three 4 s idles cover more than three 3 s retry periods, and each real 300 ms
                // sleep lets background threads run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                Thread.sleep(300);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash[0]);
    }

    @Test
    public void registrationErrorAlertResetsTheAccountAndCloses() throws Exception {
        SplashActivity activity = startIntro();

        // Sends the same broadcast a failed registration produces, so the alert can be tested
        // without a real service error.
        activity.sendBroadcast(new Intent("hk.gov.solvalia.ogcmn.msglist.REFRESH")
                .putExtra("command", "register").putExtra("error", "SERVICE_UNAVAILABLE"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.register_error_service_unavailable),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("U", AppPrefs.getStringOrNull(prefs, "status"));
    }

    @Test
    public void savedLanguageAndTextSizeApplyToEveryScreen() {
        // commit() writes synchronously, so both values are stored before the activity is built.
        prefs.edit().putString("lang", "zh_TW").putInt("setting_font_size", 100).commit();

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Configuration config = activity.getResources().getConfiguration();
        assertEquals(Locale.TRADITIONAL_CHINESE, config.locale);
        assertEquals(1.75f, config.fontScale, 0.001f);
    }

    @Test
    public void pageIndicatorWrapsEveryDotAndGap() {
        CirclePageIndicator indicator = new CirclePageIndicator(app, null);
        indicator.setCount(3);
        // Size 0 with UNSPECIFIED lets the indicator pick its own width.
        int wrap = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        indicator.measure(wrap, wrap);
        float radius = app.getResources().getDimension(R.dimen.circleRadius);
        float gap = app.getResources().getDimension(R.dimen.circleGap);
        // three dots and the two gaps between them, as onDraw places them
        assertTrue(indicator.getMeasuredWidth() >= 3 * 2 * radius + 2 * gap);
    }
}
