/*
 * Checks that SurveyActivity builds its web page from a survey bundle and hands the filled answers
 * on to the captcha step. The bundle carries a title plus the spec and label documents, fetched as
 * text from the server. The test checks that all three end up inside the page, along with the
 * proceedNext bridge call and the app script. It then calls proceedNext as the page would. The
 * activity should start CaptchaActivity for a result, with the answers Base64-encoded next to the
 * submit URL, and finish once that result comes back OK.
 */
package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import app.http.HttpClient;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.CaptchaActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SurveyActivity;
import logging.AppLog;
import stubs.StandInServer;

/** The survey form page is built from the survey's spec and labels, and its data goes on to the captcha. */
@RunWith(RobolectricTestRunner.class)
public class SurveyFormTest {

    @Test
    public void formPageCarriesSpecAndLabelsAndNextOpensTheCaptcha() throws Exception {
        StandInServer.start();
        String host = StandInServer.BASE + "/surveys/";
        Bundle submission = new Bundle();
        submission.putString("SUBMIT_URL", host + "submit/s1");
        Bundle survey = new Bundle();
        survey.putString("SURVEY_TITLE", "Service feedback");
        // The spec and labels are fetched as strings before the intent is built, so the activity
        // receives the documents' contents rather than their URLs.
        survey.putString("SURVEY_SCHEMA", HttpClient.fetchString(RuntimeEnvironment.getApplication(),
                host + "s1-spec.json", AppLog.requestConfig, AppLog.logger));
        survey.putString("SURVEY_TPLDATA", HttpClient.fetchString(RuntimeEnvironment.getApplication(),
                host + "s1-label-en.json", AppLog.requestConfig, AppLog.logger));
        // The submission bundle is nested inside the survey bundle under its own key, and the same
        // key is read back from the captcha intent, so SUBMIT_URL must pass through unchanged.
        survey.putBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", submission);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("hk.gov.solvalia.ra005.SURVEY_BUNDLE", survey);

        // setup() runs create, start and resume, so the web view has been given its page by the
        // time this returns.
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();

        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
        // With the assets folder as base URL, the relative src "app.js" in the page resolves to
        // the app's bundled asset.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<title>Service feedback</title>"));
        // This enum comes from the fetched spec and the question text from the label file, which
        // shows both are inlined into the page data.
        assertTrue(page.data.contains("\"enum\":[\"good\",\"fair\",\"poor\"]"));
        assertTrue(page.data.contains("How do you rate the service?"));
        assertTrue(page.data.contains("window.SurveyActivity.proceedNext(data)"));
        assertTrue(page.data.contains("<script type=\"text/javascript\" src=\"app.js\"></script>"));

        String filled = "{\"rating\":\"good\",\"comment\":\"ok\"}";
        // Called directly, in the same way the page's script reaches it through
        // window.SurveyActivity.
        activity.proceedNext(filled);

        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptchaActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(2000, next.requestCode);
        Bundle sent = next.intent.getBundleExtra("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE");
        assertEquals(host + "submit/s1", sent.getString("SUBMIT_URL"));
        // The answers travel Base64-encoded with NO_WRAP, and decoding with the same flag must
        // give back exactly the JSON string passed in.
        assertEquals(filled, new String(Base64.decode(sent.getString("SURVEY_FILLED_DATA"), Base64.NO_WRAP)));

        // Delivering RESULT_OK for the captcha request is what makes the survey activity finish.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
