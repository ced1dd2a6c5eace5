/*
 * Drives the settings screens of MainActivity by fragment offset: 2 language, 3 text size, 4 daily
 * mute, 5 ringtone and light, 7 the info buttons, plus ResetAccountActivity. Each test registers a
 * device on a fresh StandInServer and acts on the views. It then checks the config preferences,
 * what the server recorded for deviceId, and the intent the activity started next. Server round
 * trips are awaited with CategoryTest.waitFor. started passes over launched activities of other
 * classes until one of the wanted class appears.
 */
package app.messagecategory;

import static app.messagecategory.CategoryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.InfoStaticActivity;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.ResetAccountActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;
import stubs.StandInServer;

/** Language, text size, ringtone, daily mute, info pages and the account reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context ctx;
    private SharedPreferences prefs;
    private StandInServer server;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getConfigPrefs(ctx);
        deviceId = CategoryTest.register(ctx);
    }

    /**
     * Idling the main looper after switching lets the chosen fragment finish its setup before the
     * test looks up its views.
     */
    private MainActivity open(int offset) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchFragment(offset);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next started activity of the given class, skipping others (at most 10 s). */
    private static Intent started(Activity activity, Class<?> target) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // The loop takes started intents one at a time and stops at the first match; intents
            // with no component or of another class are consumed and dropped, while any after the
            // match stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void languageChangeIsSentThenStored() throws Exception {
        MainActivity activity = open(2);
        ListView list = activity.findViewById(R.id.languageList);
        // Row 1 of the language list is chosen; the wait polls until the local language reads
        // zh_TW, and the server records it under its own code "tc".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(() -> "zh_TW".equals(AppPrefs.getStringOrNull(prefs, "lang")));
        assertEquals("zh_TW", AppPrefs.getStringOrNull(prefs, "lang"));
        assertEquals("tc", server.device(deviceId).get("lang"));
        // The restart intent for MainActivity carries a state bundle whose fragment offset, 2,
        // brings the user back to the language screen.
        Bundle state = started(activity, MainActivity.class).getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");
        assertEquals(2, state.getInt("STATE_FRAGMENT_OFFSET"));
    }

    @Test
    public void restartedScreenIsTitledInTheChosenLanguage() throws Exception {
        MainActivity activity = open(2);
        // Rows 1, 2 and 0 are picked in turn, and each pick is followed by building the restarted
        // MainActivity from its intent; titles[i] is the toolbar title expected after row rows[i],
        // ending on row 0 with "Language".
        int[] rows = {1, 2, 0};
        String[] titles = {"語言", "语言", "Language"};
        for (int i = 0; i < rows.length; i++) {
            ListView list = activity.findViewById(R.id.languageList);
            list.performItemClick(list.getAdapter().getView(rows[i], null, list), rows[i], rows[i]);
            activity = Robolectric.buildActivity(MainActivity.class, started(activity, MainActivity.class)).setup().get();
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        }
    }

    @Test
    public void textSizeIsStoredAndTheScreenRestarts() throws Exception {
        MainActivity activity = open(3);
        ((SeekBar) activity.findViewById(R.id.seekBar_textSize)).setProgress(60);
        assertEquals(60, AppPrefs.getFontSize(prefs));
        assertEquals(1, started(activity, MainActivity.class).getIntExtra("isSettingTextSize", 0));
    }

    @Test
    public void ringtoneAndLightGoToTheConfigPreferences() throws Exception {
        MainActivity activity = open(5);
        RingtoneSettingsFragment fragment = (RingtoneSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // Clicking the ringtone preference starts the system ringtone picker for a result; the
        // test then delivers a pick itself through onActivityResult with request code 8200.
        fragment.findPreference("setting_ringtone").performClick();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        fragment.onActivityResult(8200, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The picked URI is stored as a string under setting_ringtone, and the light choice under
        // setting_light, both read back through AppPrefs from the config preferences.
        assertEquals(picked.toString(), AppPrefs.getStringOrNull(prefs, "setting_ringtone"));

        ListPreference light = fragment.findPreference("setting_light");
        light.setValue("2");
        assertEquals("2", AppPrefs.getStringOrNull(prefs, "setting_light"));
    }

    @Test
    public void mutePeriodIsSentThenStored() throws Exception {
        MainActivity activity = open(4);
        // Toggling the mute switch shows the save bar; saving sends the period, and the wait polls
        // muteNotiStart until the preferences are filled.
        activity.findViewById(R.id.mute_switch).performClick();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.save_bar).getVisibility());
        activity.findViewById(R.id.btn_save).performClick();
        waitFor(() -> AppPrefs.getStringOrNull(prefs, "muteNotiStart") != null);
        assertEquals("1600", AppPrefs.getStringOrNull(prefs, "muteNotiStart"));
        assertEquals("0000", AppPrefs.getStringOrNull(prefs, "muteNotiEnd"));
        // The stored times 1600 and 0000 reach the server joined as "1600-0000".
        assertEquals("1600-0000", server.device(deviceId).get("daily-mute"));
    }

    @Test
    public void revertShowsTheStoredMuteTimesAgain() throws Exception {
        // The times are stored before the screen opens so the buttons start with them; their text
        // and content description are kept for comparison after the revert.
        prefs.edit().putString("muteNotiStart", "1600").putString("muteNotiEnd", "0000").commit();
        MainActivity activity = open(4);
        Button from = activity.findViewById(R.id.btn_from);
        String stored = from.getText().toString();
        String readOut = from.getContentDescription().toString();
        from.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker picker = (MaterialTimePicker) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager().findFragmentByTag("Form Picker");
        // Adding 9 hours modulo 24 never gives the same hour, so confirming the picker must change
        // both the button text and its content description.
        picker.setHour((picker.getHour() + 9) % 24);
        picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(stored, from.getText().toString());
        assertNotEquals(readOut, from.getContentDescription().toString());

        // Revert must put back exactly the text and description the button had before the picker
        // changed them.
        activity.findViewById(R.id.btn_revert).performClick();
        assertEquals(stored, from.getText().toString());
        assertEquals(readOut, from.getContentDescription().toString());
    }

    @Test
    public void infoPageIsFetchedAndShown() throws Exception {
        MainActivity activity = open(7);
        // The page text reaches InfoStaticActivity in the state bundle under STATE_STATIC_DATA.
        activity.findViewById(R.id.about_button).performClick();
        Intent page = started(activity, InfoStaticActivity.class);
        assertTrue(page.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle")
                .getString("STATE_STATIC_DATA").contains("Notify brings messages"));

        // Built from that intent, the page shows the about title and loads the HTML into the
        // WebView with the server's /docs/ path as base URL, against which relative links in the
        // page resolve.
        InfoStaticActivity info = Robolectric.buildActivity(InfoStaticActivity.class, page).setup().get();
        assertEquals(ctx.getString(R.string.about_title), ((TextView) info.findViewById(R.id.toolbar_title)).getText());
        WebView web = info.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Notify brings messages"));
        assertEquals(ctx.getString(R.string.server_url) + "/docs/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void resetAccountClearsTheRegistration() throws Exception {
        ResetAccountActivity activity = Robolectric.buildActivity(ResetAccountActivity.class).setup().get();
        activity.findViewById(R.id.reset_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the latest dialog is the reset confirmation; the registration is cleared
        // only once its positive button is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the reset the device id is gone, status is U, SplashActivity starts with command
        // restart, and the reset screen is finishing.
        assertNull(AppPrefs.getStringOrNull(prefs, "fcm_devId"));
        assertEquals("U", AppPrefs.getStringOrNull(prefs, "status"));
        assertEquals("restart", started(activity, SplashActivity.class).getStringExtra("command"));
        assertTrue(activity.isFinishing());
    }
}
