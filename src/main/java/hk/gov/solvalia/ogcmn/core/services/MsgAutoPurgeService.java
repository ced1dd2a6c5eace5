/*
 * Handles only the auto-purge action, on the IntentService worker thread. The database first
 * removes expired messages and returns their ids, then the cached file for each id is deleted.
 * Only when at least one message was removed do broadcasts ask the message list and the widget to
 * refresh. Any other action or a null intent does nothing.
 */
package hk.gov.solvalia.ogcmn.core.services;

import android.app.IntentService;
import android.content.Intent;

import api.ApiDateUtils;

import app.db.MessageDatabase;
import logging.AppLog;

import java.util.ArrayList;

// background service that purges messages on the auto-purge action
public class MsgAutoPurgeService extends IntentService {
    public MsgAutoPurgeService() {
        super("MsgAutoPurgeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApiDateUtils.initDateFormats();

        if (intent != null) {
            String action = intent.getAction();
            AppLog.logger.debug(MsgAutoPurgeService.class, "onHandleIntent: " + action);
            if ("hk.gov.solvalia.ogcmn.msglist.AUTOPURGE".equals(action)) {
                // purge messages from DB, then delete their stored files
                ArrayList<String> uuids = MessageDatabase.getInstance(this).purgeExpired();
                // Cached files are named by id plus .msg, so each purged row also loses its cached
                // file.
                for (String uuid : uuids) {
                    AppLog.fileCache.purge(this, uuid + ".msg");
                }
                if (!uuids.isEmpty()) {
                    // refresh UI list
                    Intent refreshIntent = new Intent();
                    refreshIntent.setAction("hk.gov.solvalia.ogcmn.msglist.REFRESH");
                    refreshIntent.putExtra("command", "message");
                    refreshIntent.putExtra("error", "0");
                    sendBroadcast(refreshIntent);

                    // refresh widget
                    Intent widgetIntent = new Intent();
                    widgetIntent.setAction("hk.gov.solvalia.ogcmn.REFRESH_WIDGET");
                    sendBroadcast(widgetIntent);
                }
            }
        }
    }
}
