package app.update;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.AppLog;

import app.http.Logger;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.AppUtils;

import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;

public class OgcmnWebViewClient extends WebViewClient {

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Logger logger = AppLog.logger;
        // The error is only logged; super keeps the default WebViewClient behaviour, which cancels
        // the load.
        logger.log(5, OgcmnWebViewClient.class, "onReceivedSslError:" + handler + " : " + error, null);
        super.onReceivedSslError(view, handler, error);
    }


    // Every link is handed to an external app; the WebView itself never navigates.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri myUri = Uri.parse(url);
        String scheme = myUri.getScheme();
        // This cast fails with ClassCastException if the WebView was not created with an
        // OgcmnActivity context.
        OgcmnActivity activity = (OgcmnActivity) view.getContext();

        // When the activity is gone or has no dialogs, the link is silently dropped, because true
        // is still returned below.
        if(activity != null && activity.isAlive() && activity.getDialogs() != null) {
            // Constant-first equals copes with a null scheme, which falls through to the
            // ACTION_SENDTO branch.
            if ("tel".equals(scheme)) {
                AppUtils.dialNumber(activity, activity.getDialogs(), url, R.string.dialogTitle);
            } else if ("mailto".equals(scheme)) {
                AppUtils.sendEmail(activity, activity.getDialogs(), url, "", R.string.emailDialogMessage, R.string.emailDialogTitle);
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                AppUtils.startActivityWithFallback(activity, activity.getDialogs(), i, null, 0, R.string.dialogTitle);
            } else {
                Intent i = new Intent(Intent.ACTION_SENDTO, myUri);
                AppUtils.startActivityWithFallback(activity, activity.getDialogs(), i, null, R.string.linkDialogMessage, R.string.dialogTitle);
            }
        }

        // Returning true in every case stops the WebView from loading any URL itself.
        return true;
    }
}
