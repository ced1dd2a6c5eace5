package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messagecategory.LanguageFragment;
import app.messagecategory.NavFragment;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import stubs.StandInServer;

/** MainActivity's drawer: its rows switch pages, back returns to the list, then leaves. */
@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {
    private Context ctx;

    @Before
    public void setUp() {
        StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        AppPrefs.setLanguage(prefs, "en");
        AppPrefs.setFcmDeviceId(prefs, "100001");
    }

    static View row(ViewGroup rows, String label) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.rowText);
            if (text != null && label.equals(text.getText().toString())) return rows.getChildAt(i);
        }
        throw new AssertionError("no drawer row " + label);
    }

    static String texts(ViewGroup rows) {
        return MessageListTest.texts(rows);
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void drawerRowsSwitchPagesAndBackReturnsToList() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageListTest.waitFor(() -> activity.findViewById(R.id.drawerRows) != null);
        Fragment nav = activity.getSupportFragmentManager().findFragmentById(R.id.nav_drawer);
        assertTrue(nav instanceof NavFragment);
        ViewGroup rows = activity.findViewById(R.id.drawerRows);
        // the ringtone page (5) has its drawer row only below API 26, where channels hold the sound
        row(rows, "Text size");
        assertFalse(texts(rows).contains("Ringtone"));
        assertEquals("Messages", title(activity));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        row(rows, "Language").performClick();
        MessageListTest.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof LanguageFragment);
        assertEquals(2, activity.getFragmentOffset());
        assertEquals("Language", title(activity));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.onBackPressed();
        MessageListTest.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof MessageListFragment);
        assertEquals(0, activity.getFragmentOffset());
        assertEquals("Messages", title(activity));

        row(rows, "Association").performClick();
        MessageListTest.waitFor(() -> activity.getFragmentOffset() == 6);
        assertEquals("Association", title(activity));

        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
