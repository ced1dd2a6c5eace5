package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.CaptchaActivity;
import stubs.StandInServer;
import util.Codec;

/** The survey's image captcha, then the answer and the survey data posted to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaSubmitTest {
    /**
     * Survey answers with escaped quotes and a non-ASCII character, to check that they survive the
     * encoding unchanged.
     */
    private static final String FILLED = "{\"rating\":\"fair\",\"comment\":\"\\\"quoted\\\" 好\"}";
    private StandInServer server;
    private CaptchaActivity activity;

    @Before
    public void openCaptcha() throws Exception {
        server = StandInServer.start();
        Bundle submission = new Bundle();
        submission.putString("CAPTCHA_VISUAL", StandInServer.BASE + "/surveys/captcha/image");
        submission.putString("CAPTCHA_AUDIO", StandInServer.BASE + "/surveys/captcha/audio");
        submission.putString("SUBMIT_URL", StandInServer.BASE + "/surveys/submit/s1");
        submission.putString("SURVEY_FILLED_DATA", Base64.encodeToString(FILLED.getBytes("UTF-8"), Base64.NO_WRAP));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptchaActivity.class)
                .putExtra("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", submission);
        activity = Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
        // The submit button becomes visible only once a captcha has loaded.
        waitFor(() -> view(R.id.submit_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rightAnswerStoresTheSurveyAndReportsSuccess() throws Exception {
        // Answers with the code the server last issued, so the answer is right.
        submit(server.lastCaptchaAnswer());
        waitFor(() -> view(R.id.refresh_button).getVisibility() == View.VISIBLE);

        String status = ((TextView) view(R.id.status_text)).getText().toString();
        assertTrue(status.startsWith(activity.getString(R.string.success_message) + "Your answers were received"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject stored = server.lastSurveyAnswers();
        assertEquals("s1", stored.getString("survey"));
        // Both sides go through JSONObject before comparison, so formatting and escaping
        // differences do not matter.
        assertEquals(new JSONObject(FILLED).toString(), stored.getJSONObject("answers").toString());
    }

    @Test
    public void wrongAnswerGetsANewCaptcha() throws Exception {
        JSONObject before = server.lastSurveyAnswers();
        String issued = server.lastCaptchaAnswer();
        // Picks an answer that differs from the issued one: "0000" unless the issued code is
        // "0000", in which case "1111".
        submit(issued.equals("0000") ? "1111" : "0000");
        waitFor(() -> ((TextView) view(R.id.status_text)).getText().toString()
                .equals(activity.getString(R.string.invalid_answer)));

        assertEquals(View.VISIBLE, view(R.id.submit_button).getVisibility());
        // The server's stored answers must be unchanged and the result must stay RESULT_CANCELED.
        assertEquals(before, server.lastSurveyAnswers());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void audioCaptchaIsSavedToTheCacheAndPrepared() throws Exception {
        // The media player reports a 3000 ms duration for any source, so the audio can be prepared
        // without a real decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((RadioGroup) view(R.id.mode_group)).check(R.id.radio_audio);
        waitFor(() -> view(R.id.audio_panel).getVisibility() == View.VISIBLE
                && view(R.id.submit_button).getVisibility() == View.VISIBLE);

        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(new File(activity.getCacheDir(), "audio.wav"))) {
            assertEquals(4, in.read(head));
        }
        // A WAV file starts with "RIFF", so the cached file is checked to be WAV data.
        assertEquals("RIFF", new String(head, "US-ASCII"));
        assertEquals(View.GONE, view(R.id.image_panel).getVisibility());
    }

    @Test
    public void codecBodyIsWhatTheServerDecodes() throws Exception {
        Method decode = StandInServer.class.getDeclaredMethod("decodeSubmission", String.class);
        decode.setAccessible(true);
        // Calls the server's private static decodeSubmission on a value from Codec.encode; the
        // answer and the data must come back as the two parts, and text that is not codec output
        // decodes to null.
        String[] parts = (String[]) decode.invoke(null, Codec.encode("a\"b 1", "e30="));
        assertEquals("a\"b 1", parts[0]);
        assertEquals("e30=", parts[1]);
        assertNull(Codec.decode("wrong answer"));
    }

    /**
     * Types the answer into the field and taps submit.
     */
    private void submit(String answer) {
        ((EditText) view(R.id.answer_input)).setText(answer);
        view(R.id.submit_button).performClick();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idles the main looper before each check, and unlike MessageDetailsTest.waitFor it fails with
     * "timed out" after 15 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
