/*
 * Broadcast receiver for push intents: it applies the saved language and sets up date formats
 * before passing itself, the context and the intent to PushMessageHandler. A null intent is
 * dropped.
 */
package hk.gov.solvalia.ogcmn.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.AppLog;

import api.ApiDateUtils;

import app.push.PushMessageHandler;

import app.rennetia.AppUtils;

public class C2DMReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            AppUtils.applySavedLanguage(context);
            ApiDateUtils.initDateFormats();

            AppLog.logger.debug(C2DMReceiver.class , " : onReceive:" + intent);

            PushMessageHandler.handleReceive(this, context, intent);
        }
    }
}
