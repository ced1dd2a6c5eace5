package app.rennetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.db.MessageDatabase;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.MsgDetailsActivity;
import stubs.StandInServer;

/** The button of built-in message "-2" checks the site with the stand-in server and opens the verified page. */
@RunWith(RobolectricTestRunner.class)
public class SiteCheckTest {
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getConfigPrefs(ctx);
        AppPrefs.unregisterAccount(ctx);
        AppPrefs.setLanguage(prefs, "en");
    }

    /**
     * The button is found as the view whose tag is the check controller that parseMessage
     * attaches.
     */
    private static View checkButton(View root) {
        for (View v : MessageDetailsTest.views(root, new ArrayList<View>())) {
            if (v.getTag() instanceof RenneTiaCheckController) return v;
        }
        return null;
    }

    /** Opens message "-2" in the pager and taps its button. */
    private MsgDetailsActivity tapCheckButton() throws Exception {
        final MsgDetailsActivity activity = MessageDetailsTest.openPager(Arrays.asList("-2"), 0);
        final View pager = activity.findViewById(R.id.pager);
        MessageDetailsTest.waitFor(() -> checkButton(pager) != null);
        checkButton(pager).performClick();
        return activity;
    }

    /**
     * Returns the message text of the latest dialog only while it is showing, otherwise null.
     */
    private static String shownAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void registeredDeviceGetsTheVerifiedPage() throws Exception {
        prefs.edit().putString("token", "push-token-1").commit();
        // registration stores the built-in messages "-1" and "-2"
        assertTrue(Robolectric.buildActivity(MsgDetailsActivity.class).get().registerDevice());
        String devId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        assertNotNull(MessageDatabase.getInstance(ctx).getMessage("-2"));

        final MsgDetailsActivity activity = tapCheckButton();
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in
        // started[0] for the checks below.
        MessageDetailsTest.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent intent = started[0];

        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.startsWith(StandInServer.BASE + "/checkJsCookie?token="));
        // The URL is expected to end with the stored device id, deviceType "a" and lang "en".
        assertTrue(url, url.endsWith("&deviceID=" + devId + "&deviceType=a&lang=en"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Check passed"));
        }
    }

    @Test
    public void deviceUnknownToTheServerOpensNoPage() throws Exception {
        // An id the server does not know; message "-2" is stored by hand, since no registration
        // runs here.
        AppPrefs.setFcmDeviceId(prefs, "999999");
        MessageDatabase.getInstance(ctx).overwriteMessages(
                new ArrayList<>(Arrays.asList(MessageViewBuilder.createMessage(ctx, "-2"))));

        MsgDetailsActivity activity = tapCheckButton();
        MessageDetailsTest.waitFor(() -> ctx.getString(R.string.siteCheckFailed).equals(shownAlert()));

        assertEquals(ctx.getString(R.string.siteCheckFailed), shownAlert());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
