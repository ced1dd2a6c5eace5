package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static hk.gov.solvalia.ogcmn.ui.activities.FirstRunTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.messagecategory.IntroFragment;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;
import stubs.StandInServer;

/** J26: the splash's update check shows what the server's version document asks for. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Application app;
    private StandInServer server;
    private JSONObject original;
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        original = new JSONObject(readDocument());
    }

    @After
    public void tearDown() {
        server.setVersionDocument(original);
    }

    private String readDocument() throws Exception {
        java.net.URL url = new java.net.URL(StandInServer.BASE + "/version/android2.json");
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private AlertDialog splashDialog(JSONObject document) throws Exception {
        server.setVersionDocument(document);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unsupportedAppVersionAsksForTheUpdateAndOpensTheStore() throws Exception {
        AlertDialog dialog = splashDialog(new JSONObject(original.toString()).put("minsupportappver", "9.0"));
        assertEquals(app.getString(R.string.MSG_MARKET_REQUIRED),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=hk.gov.solvalia.ogcmn", store.getDataString());
    }

    @Test
    public void optionalUpdateCanBeDeclinedAndTheAppGoesOn() throws Exception {
        AlertDialog dialog = splashDialog(new JSONObject(original.toString()).put("latestappver", "2.0"));
        assertEquals(app.getString(R.string.MSG_MARKET_OPTIONAL),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // the dialog's cancel button is its neutral one
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof IntroFragment));
    }

    @Test
    public void secondStartGoesStraightToTheMessageList() throws Exception {
        AppPrefs.getConfigPrefs(app).edit().putString("fcm_devId", "100001")
                .putLong("firstLaunch", System.currentTimeMillis()).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(() -> splash.isFinishing()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
