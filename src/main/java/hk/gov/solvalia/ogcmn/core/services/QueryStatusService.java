/*
 * Checks that the server answers with a positive version, then records the update time, schedules
 * the next status query for the stored device id and registers for push messages. Any failure,
 * including an exception, an empty reply or a version that is not positive, schedules a repeat
 * query instead and stops there.
 */
package hk.gov.solvalia.ogcmn.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import api.AlarmScheduler;
import api.ApiDateUtils;
import api.MessageJson;
import api.ServerSync;

import logging.AppLog;
import app.prefs.AppPrefs;

import app.http.HttpClient;

import hk.gov.solvalia.ogcmn.R;

// polls the server version; on success updates prefs and registers the device,
// otherwise schedules a retry

public class QueryStatusService extends IntentService {

    public QueryStatusService() {
        super("queryStatusService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.logger.debug(QueryStatusService.class, "onHandleIntent");

        ApiDateUtils.initDateFormats();
        SharedPreferences prefs = AppPrefs.getConfigPrefs(this);
        // Starts true so that every path except a confirmed positive version leads to a retry.
        boolean retryLater = true;

        try {
            // poll server version
            AppLog.logger.debug(QueryStatusService.class, "poll schedule reached");
            String url = getString(R.string.server_url) + "/sources/version.json";
            String result = HttpClient.fetchString(this, url, AppLog.requestConfig, AppLog.logger);

            if (!TextUtils.isEmpty(result) && MessageJson.extractVersion(result) > 0) {
                retryLater = false;
            }
        } catch (Exception ex) {
            AppLog.logger.log(Log.ERROR, QueryStatusService.class, "update server fail", ex);
        }
        finally {
            // The retry is scheduled in finally, so it happens after the exception has been
            // logged, and the early return below then keeps the success steps from running.
            if (retryLater) {
                AppLog.logger.debug(QueryStatusService.class, "onHandleIntent - setQueryStatusEvent retry true");
                AlarmScheduler.scheduleQueryStatusRepeat(this, true);
            }
        }
        if (retryLater) {
            return;
        }

        // update last update timestamp
        AppPrefs.touchLastUpdate(prefs);
        // May be null when no device id has been stored; it is passed on unchanged.
        String devId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        AppLog.logger.debug(QueryStatusService.class, "onHandleIntent - setQueryStatusEvent deviceId");
        AlarmScheduler.scheduleQueryStatusAt(this, devId);
        ServerSync.registerC2DM(this);
    }
}
