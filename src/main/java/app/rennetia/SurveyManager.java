/*
 * Keeps a local survey list in step with a list held on a server, and decides when a survey should
 * be offered. syncSurvey is the entry point. It first runs checkAndRefresh to update message
 * sources. Then loadSurveyList does a conditional fetch keyed by the stored server time, and its
 * result decides whether the survey database is wiped, replaced or left as it is. hasPendingSurvey
 * and isSurveyDue only read the preferences and database that syncSurvey writes, so they report
 * false until a sync has stored a server time.
 */
package app.rennetia;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import api.RestClient;
import api.ServerSync;
import app.filecache.FileCache;
import app.db.MessageDatabase;
import app.db.SourceDatabase;
import logging.AppLog;
import app.prefs.AppPrefs;
import app.form.SurveyHelper;
import app.survey.SurveyDatabase;
import app.http.HttpResponse;
import app.http.StreamUtil;
import app.http.TimeUtil;

import java.util.ArrayList;
import java.util.Date;

public abstract class SurveyManager {

    /**
     * Synchronized on the class, so two callers cannot run this check at the same time. Returns
     * true exactly when it called ServerSync.updateSources, and it does not write tbnailTimestamp
     * itself. Example: a timestamp 25 hours old gives 90000000 ms, which is at least 86400000, so
     * a refresh starts even when all sources are present.
     */
    public static synchronized boolean checkAndRefresh(Context context)
    {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);

        long timestamp = AppPrefs.getTimestamp(prefs, "tbnailTimestamp");
        // 127 asks getDistinctSources for the sources of all messages, private or not.
        boolean hasAllSources = (SourceDatabase.getInstance(context).hasAllSources(MessageDatabase.getInstance(context).getDistinctSources(127)));
        // refresh once a day, or earlier when sources are missing
        boolean needRefresh= ( (System.currentTimeMillis() - timestamp >= 86400000L ) || !hasAllSources);

        if ( needRefresh )
            ServerSync.updateSources(context);
        return needRefresh;
    }

    public static void syncSurvey(Context context)
    {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        String last_time = AppPrefs.getStringOrNull(prefs,"surveyServerTime");
        ArrayList<SurveyHelper.SurveyItem> surveyArray = new ArrayList<>();
        checkAndRefresh(context);

        // new_time is null when no survey_list URL is set, when the status is neither 200 nor 304,
        // or when the fetch throws. A 304 returns the stored time unchanged and lands in the
        // equality branch, but if no time was stored yet it stays null.
        String new_time = loadSurveyList(context,surveyArray);

        AppLog.logger.debug(SurveyManager.class,"surveyTime = "+ last_time + " serverDate = "+new_time);

        // Any failure or missing URL clears the stored server time and every stored survey, so
        // hasPendingSurvey reports false until a later sync succeeds.
        if (TextUtils.isEmpty(new_time)) {
            AppPrefs.setSurveyServerTime(prefs,null);
            // try again in two hours
            AppPrefs.setTimestamp(prefs,"surveyNextTime",System.currentTimeMillis()+7200000L);
            SurveyDatabase db = SurveyDatabase.getInstance(context);
            db.deleteAll();
        }
        else if (new_time.equals(last_time))//same as last refresh
            AppPrefs.setTimestamp(prefs,"surveyNextTime",System.currentTimeMillis());//ok, up to date
        else
        {
            // When the server time changed but the parsed list is empty, nothing is stored, so the
            // old server time and rows stay and the next sync asks again with the old time.
            long count = 0;
            if (surveyArray.size()>0)
            {
                // Rows are replaced as a whole, not merged, so surveys the server dropped also
                // disappear locally.
                SurveyDatabase.getInstance(context).deleteAll();
                for (SurveyHelper.SurveyItem row: surveyArray)
                {
                    long id = SurveyDatabase.getInstance(context).insert(row);
                    AppLog.logger.debug(SurveyManager.class,"insert result = "+ id);
                    count += 1;
                }
                AppLog.logger.debug(SurveyManager.class,"rows inserted = "+ count);
                AppPrefs.setSurveyServerTime(prefs,new_time);
                AppPrefs.setTimestamp(prefs,"surveyNextTime",System.currentTimeMillis());
            }

        }
    }

    public static boolean hasPendingSurvey(Context context)
    {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        if (TextUtils.isEmpty(AppPrefs.getStringOrNull(prefs,"surveyServerTime")))//survey not use
            return false;
        if (TextUtils.isEmpty(AppPrefs.getStringOrNull(prefs,"survey_list")))//survey not use
            return false;

        // Counts only surveys active for the language stored under lang.
        long count = SurveyDatabase.getInstance(context).countActive(AppPrefs.getStringOrNull(prefs, "lang"));

        return (count > 0);
    }

    public static boolean isSurveyDue(Context context)
    {
        // The survey is due when the stored server time cannot be parsed as an HTTP date, or when
        // it is later than the last visit in milliseconds. For example, a server time of 2000 ms
        // against a visit time of 1500 ms returns true.
        if (hasPendingSurvey(context))
        {
            SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
            String serverTime = AppPrefs.getStringOrNull(prefs,"surveyServerTime");//get date as string
            long visitTime = AppPrefs.getTimestamp(prefs,"surveyVisitTime");//get last timestamp
            Date serverDate = TimeUtil.parseHttpDate(serverTime);//compare dates
            if (serverDate == null || serverDate.getTime() > visitTime)
                return true;
            else
                return false;//skip, already visited after the latest survey was published
        }
        return false;
    }

    /**
     * Fills the caller's list in place and returns the time value that syncSurvey compares and
     * stores.
     */
    private static String loadSurveyList(Context context,ArrayList<SurveyHelper.SurveyItem> output)
    {
        String result = null;
        HttpResponse resp = null;
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        String url = AppPrefs.getStringOrNull(prefs,"survey_list");

        if (!TextUtils.isEmpty(url)) {
            try {
                AppLog.logger.debug(SurveyManager.class, "loadSurveyList URL = " + url);
                String last_timestamp = AppPrefs.getStringOrNull(prefs,"surveyServerTime");
                // Sends the stored server time along with the URL, which is what lets the server
                // answer 304 when nothing changed.
                resp = RestClient.fetch(context, url, last_timestamp);
                AppLog.logger.debug(SurveyManager.class, "loadSurveyList resp = " + (resp == null?-1:resp.statusCode));

                if (resp != null) {
                    if (resp.statusCode == 200) {
                        String body = StreamUtil.readToString(resp.body, AppLog.logger);
                        Date serverDate = TimeUtil.parseHttpDate(resp.date);
                        ArrayList<SurveyHelper.SurveyItem> surveyItems = SurveyHelper.parseForms(body, serverDate);
                        output.addAll(surveyItems);
                        result = FileCache.getLastModified(resp);
                    }
                    else if (resp.statusCode == 304)
                    {
                        result = last_timestamp;//no new change, header remains
                    }
                }
            } catch (Exception ex) {
                AppLog.logger.log(Log.ERROR, SurveyManager.class, "" ,ex);
            } finally {
                if (resp != null)
                    resp.close();
            }

        }
        return result;
    }

}
