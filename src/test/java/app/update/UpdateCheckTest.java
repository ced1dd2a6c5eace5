/*
 * Checks what the splash screen's update check does for different version documents on the server.
 * Most tests change the document, launch SplashActivity, and inspect the AlertDialog that appears,
 * the store intent it sends, or the screen the app moves to next. setUp reads the served document
 * once into original and tearDown writes it back. Each test edits a copy made from
 * original.toString(), so original itself stays as served. The last two tests build UpdateChecker
 * directly with a host whose AppContext returns a chosen context. This lets them drive the migrate
 * throttle in VersionChecker.fetch and the effect of destroy() on work that is already running.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static hk.gov.solvalia.ogcmn.ui.activities.FirstRunTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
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

import app.dialog.DialogManager;
import app.http.Logger;
import app.messagecategory.IntroFragment;
import app.prefs.AppPrefs;
import app.versioncheck.VersionCheckDatabase;
import app.versioncheck.VersionChecker;
import core.AppContext;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;
import logging.AppLog;
import stubs.StandInServer;
import versioncheck.VersionCheckResult;

/** The splash's update check shows what the server's version document asks for. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Application app;
    private StandInServer server;
    /**
     * The version document as served before any test changed it; tearDown restores it so later
     * tests start from the same document.
     */
    private JSONObject original;
    /**
     * Set by splashDialog so a test can still reach the splash's fragments after it has dealt with
     * the dialog.
     */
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
        // The document is read over a plain URL stream and decoded as UTF-8, giving the raw text
        // that setUp parses into original.
        java.net.URL url = new java.net.URL(StandInServer.BASE + "/version/android2.json");
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private AlertDialog splashDialog(JSONObject document) throws Exception {
        // The server document is replaced before the splash is built, so the check the splash runs
        // sees the edited version.
        server.setVersionDocument(document);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog appears asynchronously. waitFor's boolean result is asserted, so the test
        // fails here if no AlertDialog ever shows.
        assertTrue(waitFor(() -> updateDialog() != null));
        return updateDialog();
    }

    /** The update alert; Play services' own error dialog may show beside it on this machine. */
    private static AlertDialog updateDialog() {
        // Scans every dialog shown so far and returns the first AlertDialog, skipping other dialog
        // types. Null means none has appeared yet.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void unsupportedAppVersionAsksForTheUpdateAndOpensTheStore() throws Exception {
        // Raising minsupportappver to 9.0 is expected to put the app below the supported minimum,
        // so the dialog must carry the required-update message.
        AlertDialog dialog = splashDialog(new JSONObject(original.toString()).put("minsupportappver", "9.0"));
        assertEquals(app.getString(R.string.MSG_MARKET_REQUIRED),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's action is posted to the main looper, and idling runs it so the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The positive button must open a view intent on the store's details page for the app's
        // own package.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=hk.gov.solvalia.ogcmn", store.getDataString());
    }

    @Test
    public void optionalUpdateCanBeDeclinedAndTheAppGoesOn() throws Exception {
        // Only latestappver is raised here and the minimum is left as served, so the update is
        // offered as optional instead of required.
        AlertDialog dialog = splashDialog(new JSONObject(original.toString()).put("latestappver", "2.0"));
        assertEquals(app.getString(R.string.MSG_MARKET_OPTIONAL),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // the dialog's cancel button is its neutral one
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Declining lets the splash carry on to the intro screen, which is shown in the fragment
        // container.
        assertTrue(waitFor(() -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof IntroFragment));
    }

    @Test
    public void secondStartGoesStraightToTheMessageList() throws Exception {
        // A stored device id and firstLaunch time mark the app as already set up, so the splash
        // skips the intro, starts MainActivity and finishes. commit() writes synchronously, before
        // the activity is built.
        AppPrefs.getConfigPrefs(app).edit().putString("fcm_devId", "100001")
                .putLong("firstLaunch", System.currentTimeMillis()).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(() -> splash.isFinishing()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionDocumentWithoutMigrateStillOffersTheUpdate() throws Exception {
        JSONObject document = new JSONObject(original.toString()).put("latestappver", "2.0");
        // With the "migrate" key removed, the optional-update message still appears, which shows
        // the rest of the document is read without it.
        document.remove("migrate");
        AlertDialog dialog = splashDialog(document);
        assertEquals(app.getString(R.string.MSG_MARKET_OPTIONAL),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** A host with no dialogs whose AppContext gives the version check this context. */
    private UpdateChecker.UpdateHost host(Context context) {
        // getContext always returns the test application, while the AppContext's
        // getApplicationContext returns the passed context, so a test can hook that one call.
        // There are no dialogs and the callbacks do nothing.
        return new UpdateChecker.UpdateHost() {
            public DialogManager getDialogs() { return null; }
            public Context getContext() { return app; }
            public AppContext getConfig() {
                return new AppContext() {
                    public Context getApplicationContext() { return context; }
                    public Logger getLogger() { return AppLog.logger; }
                };
            }
            public void onUpdateNotRequired() { }
            public void onCloseRequested() { }
            public void onInstallDone() { }
        };
    }

    @Test
    public void answeredMigratePromptWaitsADayAcrossANewDownload() throws Exception {
        // The version database is closed so the next getInstance opens it against this test's
        // application.
        VersionCheckDatabase.getInstance(app).close();
        server.setVersionDocument(new JSONObject(original.toString()).put("ismigrate", "Y"));
        // The checker is built only for what its constructor does with this host; the instance is
        // dropped and fetch is then called statically.
        new UpdateChecker(host(app));
        // With ismigrate "Y" and no answer recorded, the fetched result asks for the migrate
        // action, as postAction 1.
        assertEquals(1, VersionChecker.fetch("en", false).postAction);

        // the user answers the migrate prompt; the next download must not ask again that day
        VersionCheckDatabase.getInstance(app).saveOsMigrateTs(System.currentTimeMillis());
        // Once an answer timestamp of now is saved, the same document gives postAction 0, so the
        // prompt is held back.
        assertEquals(0, VersionChecker.fetch("en", false).postAction);
    }

    @Test
    public void destroyedCheckerDropsItsRunningWork() throws Exception {
        VersionCheckDatabase.getInstance(app).close();
        new UpdateChecker(host(app));
        VersionChecker.fetch("en", false);

        // the migrate request's thread runs after destroy()
        UpdateChecker checker = new UpdateChecker(host(app));
        // destroy() is called before run(), so the request below executes on an already destroyed
        // checker and must complete without throwing.
        checker.destroy();
        VersionCheckResult request = new VersionCheckResult();
        // The request targets the server's migrate endpoint.
        request.urlPrefix = StandInServer.BASE + "/api/migrate/";
        checker.new NetworkRequest(checker, request).run();

        // destroy() comes while the check task, with no check due, reopens the version database
        UpdateChecker[] destroyed = new UpdateChecker[1];
        // The one-element array lets the anonymous wrapper refer to the checker before the
        // constructor has returned. Its getApplicationContext calls destroy() at the moment the
        // task asks the AppContext for a context.
        destroyed[0] = new UpdateChecker(host(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                destroyed[0].destroy();
                return app;
            }
        }));
        // Closed again so that the check task has to reopen the version database, the step during
        // which destroy() fires.
        VersionCheckDatabase.getInstance(app).close();
        // With these arguments no check is due, so the task takes the reopen path. It must return
        // null, and destroy() must have cleared host.
        assertNull(destroyed[0].new CheckTask(Long.MAX_VALUE, 0).doInBackground(new Object[0]));
        assertNull(destroyed[0].host);
    }
}
