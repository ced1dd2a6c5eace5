/*
 * Covers survey syncing from three angles. One test runs a full SurveyManager.syncSurvey against
 * the server, then reads the active survey from SurveyDatabase and checks the due flag. Another
 * calls SurveyHelper.parseForms on hand-built JSON to check its filtering. The last runs the due
 * check with the server's time stored as an HTTP date while the default zone is not GMT. The due
 * result depends on the "surveyVisitTime" timestamp and, in the last test, on the stored server
 * time.
 */
package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.form.SurveyHelper;
import app.prefs.AppPrefs;
import app.rennetia.SurveyManager;
import stubs.StandInServer;

/** The survey list from the stand-in reaches the survey table and the due-survey flag. */
@RunWith(RobolectricTestRunner.class)
public class SurveySyncTest {

    @Test
    public void syncStoresTheActiveSurveyAndMarksItDueUntilVisited() {
        StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);

        // survey_list comes from the sources refresh that syncSurvey runs first
        SurveyManager.syncSurvey(ctx);

        // listActive takes a locale, and exactly one active survey is expected, whose title and
        // label URL are the zh_TW variants.
        ArrayList list = SurveyDatabase.getInstance(ctx).listActive("zh_TW");
        assertEquals(1, list.size());
        SurveyHelper.SurveyItem item = (SurveyHelper.SurveyItem) list.get(0);
        assertEquals("服務意見", item.getTitle("zh_TW"));
        // The spec, label and submit URLs stored for the item all point under the same /surveys/
        // path on the server.
        assertEquals(StandInServer.BASE + "/surveys/s1-spec.json", item.specUrl);
        assertEquals(StandInServer.BASE + "/surveys/s1-label-zh_TW.json", item.getLabelUrl("zh_TW"));
        assertEquals(StandInServer.BASE + "/surveys/submit/s1", item.submitUrl);
        assertTrue(SurveyManager.isSurveyDue(ctx));

        // Recording a visit at the current time clears the due flag, so a synced survey counts as
        // due only until it has been visited.
        AppPrefs.setTimestamp(prefs, "surveyVisitTime", System.currentTimeMillis());
        assertFalse(SurveyManager.isSurveyDue(ctx));
    }

    @Test
    public void parseKeepsOnlySurveysInTheirPeriodWithGoodUrls() {
        String good = "{\"id\":\"a\",\"start\":\"20200101T000000.000Z\",\"end\":\"20300101T000000.000Z\","
                + "\"title_en\":\"A\",\"host\":\"http://h/s\",\"acaptcha\":\"http://h/a\",\"vcaptcha\":\"http://h/v\","
                + "\"submit\":\"http://h/p\"}";
        // Each copy gets its own id so the assertion can tell which one survived. The "ended" copy
        // moves only its end into the past, and the "badUrl" copy breaks only its submit URL.
        String ended = good.replace("\"a\"", "\"b\"").replace("20300101", "20210101");
        String badUrl = good.replace("\"a\"", "\"c\"").replace("http://h/p", "not a url");

        // The current time is the reference each survey's start and end are compared with, so only
        // the first item, whose period spans now and whose URLs are all well formed, should
        // remain.
        ArrayList list = SurveyHelper.parseForms("[" + good + "," + ended + "," + badUrl + "]", new Date());

        assertEquals(1, list.size());
        assertEquals("a", ((SurveyHelper.SurveyItem) list.get(0)).id);
    }

    @Test
    public void aSurveyPublishedAfterTheVisitIsDueOutsideGmt() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is changed for this test only and put back in the
        // finally block to keep it from leaking into other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            StandInServer.start();
            Context ctx = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
            SurveyManager.syncSurvey(ctx);

            // published now (an HTTP date in GMT), visited an hour ago
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            // The pattern with a literal 'GMT' suffix, formatted in GMT, gives the same text a
            // server sends. In a zone eight hours ahead, reading it as local time would shift it
            // by hours.
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            long now = System.currentTimeMillis();
            AppPrefs.setSurveyServerTime(prefs, http.format(new Date(now)));
            // 3600000 ms is one hour, so the visit comes before the publication time and the
            // survey must count as due.
            AppPrefs.setTimestamp(prefs, "surveyVisitTime", now - 3600000L);
            assertTrue(SurveyManager.isSurveyDue(ctx));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
