/*
 * Lets the user remove the registered account from the device after confirming. The reset button
 * opens a confirmation alert through the inherited uiHelper, and the cancel button simply closes
 * the screen. Confirming starts SplashActivity in a fresh task with a "restart" command extra. It
 * then unregisters the account, refreshes the message-list widgets, cancels the app's
 * notifications and finishes this activity.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import logging.AppLog;

import app.prefs.AppPrefs;

import hk.gov.solvalia.ogcmn.ui.application.OgcmnApplication;
import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.NotificationHelper;

/**
 * Suppresses lint's Registered check, which flags activities that no manifest declares.
 */
@SuppressLint("Registered")
public class ResetAccountActivity extends OgcmnActivity {
    /**
     * Sets the title on the toolbar and makes it the support action bar. The null-checked action
     * bar then has its title and home/up affordances turned off, so the bar offers no up
     * navigation away from the reset prompt.
     */
    private void setupToolbar() {
        Toolbar titleToolbar = (Toolbar) findViewById(R.id.toolbar);
        titleToolbar.setTitle(R.string.reset_account_title);
        setSupportActionBar(titleToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the process's Application to be an OgcmnApplication, and init() runs
        // before the layout is inflated.
        OgcmnApplication app = (OgcmnApplication) getApplication();
        app.init();
        setContentView(R.layout.activity_reset_account);
        setupToolbar();

        Button btn = (Button) findViewById(R.id.reset_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnView) {
                // The wrapped listener holds the whole reset sequence and runs only when the user
                // presses the confirm button of the alert shown below.
                DialogInterface.OnClickListener positiveListener = uiHelper.wrapClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AppLog.logger.log(ResetAccountActivity.class, "onClick start");
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        ComponentName cn = new ComponentName(ResetAccountActivity.this, SplashActivity.class);
                        // The splash screen finished itself earlier, so CLEAR_TOP finds none to
                        // return to; CLEAR_TASK drops every activity of the task, so the user cannot
                        // navigate back into screens of the old account.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.setComponent(cn);
                        i.putExtra("command", "restart");
                        // startActivity only queues the launch. The splash screen's onCreate runs
                        // after this handler returns, and by then the account data and
                        // notifications below have already been cleared.
                        startActivity(i);
                        AppPrefs.unregisterAccount(ResetAccountActivity.this);
                        // Runs after unregistering so the widgets are redrawn without the removed
                        // account's data.
                        MsgListAppWidgetProvider.refreshWidgets(ResetAccountActivity.this);
                        NotificationHelper.cancelDateSettingsNotification(ResetAccountActivity.this);
                        NotificationHelper.cancelOutsyncNotification(ResetAccountActivity.this);
                        NotificationHelper.cancelResetAccountNotification(ResetAccountActivity.this);
                        NotificationHelper.cancelAllMessageNotifications(ResetAccountActivity.this);
                        ResetAccountActivity.this.finish();
                        AppLog.logger.log(ResetAccountActivity.class, "onClick finish");
                    }
                });
                // Neither the cancel button nor the key listener adds an action of its own, so
                // leaving the alert without confirming resets nothing.
                DialogInterface.OnClickListener negativeListener = uiHelper.wrapClickListener(null);
                DialogInterface.OnKeyListener keyListener = uiHelper.wrapKeyListener(null);

                // Shows the confirmation with title id 0, the confirm label bound to the reset
                // sequence, and the platform Cancel label bound to the no-op listener.
                uiHelper.showAlertWithKey(0, R.string.reset_account_confirm_message, R.string.reset_account_confirm_button, positiveListener, android.R.string.cancel, negativeListener, keyListener, false);
            }
        });

        // The same local is reused for the cancel button, which closes the screen with no account
        // changes.
        btn = (Button) findViewById(R.id.cancel_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnView) {
                ResetAccountActivity.this.finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
