package hk.gov.solvalia.ogcmn.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import api.AlarmScheduler;
import api.ApiDateUtils;
import api.ServerException;
import api.ServerSync;

import app.db.CategoryDatabase;
import logging.AppLog;
import app.prefs.AppPrefs;

import java.util.Calendar;
import java.util.List;

// syncs message categories with the server, driven by the stored server categories hash;
// failed attempts are retried in one hour

public class UpdateCategoriesService extends IntentService {

    public UpdateCategoriesService() {
        super("UpdateCategoriesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApiDateUtils.initDateFormats();
        SharedPreferences prefs = AppPrefs.getConfigPrefs(this);
        String serverHash = AppPrefs.getStringOrNull(prefs, "serverCategoriesHash");
        AppLog.logger.debug(UpdateCategoriesService.class, "onHandleIntent:" + serverHash);

        // With no known server hash, any pending alarm is cancelled so retries stop.
        if (TextUtils.isEmpty(serverHash)) {
            // no server hash known yet, nothing to sync
            AlarmScheduler.cancelCategoriesAlarm(this);
            return;
        }

        // get categories hash state: up-to-date flag, hash and request state
        Object[] info = ServerSync.getCategoriesHashState(this);
        // The positions of the info array are fixed: up-to-date flag, sync hash, then revision
        // state.
        Boolean upToDate = (Boolean) info[0];
        String syncHash = (String)info[1];
        String catsRev = (String)info[2];
        boolean hashMatched = serverHash.equals(syncHash);
        String catTimestamp = AppPrefs.getStringOrNull(prefs, "catTimestamp");

        if (hashMatched) {
            // local and server consistent, no need to update hash then.
            if (!upToDate) {
                // correct local hash when agreed with server
                AppPrefs.updateCategoryHash(this);
            }
            AlarmScheduler.cancelCategoriesAlarm(this);
            return;
        } else if ("commited".equals(catsRev)) {
            // category changes already committed
            AlarmScheduler.cancelCategoriesAlarm(this);
            return;
        }

        if (TextUtils.isEmpty(catTimestamp)) {
            // no pending local change, fetch categories from server
            try {
                List categories = ServerSync.fetchCategories(this);
                // A null or empty list is treated as a failure and retried one hour later.
                if (categories != null && categories.size() > 0) {
                    CategoryDatabase.getInstance(this).overwriteCategories(categories);
                    AlarmScheduler.cancelCategoriesAlarm(this);
                } else {
                    // 3600000 ms is one hour from the current time.
                    long time = Calendar.getInstance(ApiDateUtils.getUtcZone()).getTimeInMillis() + 3600000L;
                    AlarmScheduler.setCategoriesAlarm(this, time);
                }
            }
            catch (ServerException ex) {
                long time = Calendar.getInstance(ApiDateUtils.getUtcZone()).getTimeInMillis() + 3600000L;
                AlarmScheduler.setCategoriesAlarm(this, time);
            }
        } else {
            // send local categories to server
            boolean failed = true;
            boolean updated = false;
            List categories = CategoryDatabase.getInstance(this).getAllCategories();
            try {
                updated = ServerSync.updateCategories(this, categories);
                failed = false;
            }
            catch (ServerException ex) {
                AppLog.logger.log(Log.INFO, UpdateCategoriesService.class, "Failed to update categories to server", null);
            } finally {
                if (failed) {
                    long time = Calendar.getInstance(ApiDateUtils.getUtcZone()).getTimeInMillis() + 3600000L;
                    // The pending timestamp is kept, so the retry sends the local changes again
                    // instead of fetching the server's categories over them.
                    AlarmScheduler.setCategoriesAlarm(this, time);
                }
            }
            if (failed) {
                return;
            }
            if (updated) {
                // Marks the local changes as committed so later runs take the early exit above.
                AppPrefs.setCategoryHash(this, "commited");
                AlarmScheduler.cancelCategoriesAlarm(this);
                AppPrefs.setCatTimestamp(prefs, null);
            }
            else {
                // No reply from the server: the pending timestamp stays, so the retry sends the
                // local changes again.
                long time = Calendar.getInstance(ApiDateUtils.getUtcZone()).getTimeInMillis() + 3600000L;
                AlarmScheduler.setCategoriesAlarm(this, time);
            }
        }
    }
}
