/*
 * Hosts the launch screen, showing either a splash fragment or an intro (tutorial) fragment in one
 * container, chosen by the displayTutorial flag. On create it starts an async security-provider
 * install and initialises the application. It restores the flag from saved state or from the
 * intent's state bundle and, when a push token is already stored, refreshes that token on a
 * background thread. Between onResume and onPause a non-exported receiver handles "register"
 * refresh broadcasts for the intro fragment. It either updates that fragment or maps the reported
 * error to an alert, and confirming the alert unregisters the account and closes the activity.
 * openMainActivity hands off to the main screen.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import logging.AppLog;

import app.prefs.AppPrefs;

import hk.gov.solvalia.ogcmn.ui.application.OgcmnApplication;

import hk.gov.solvalia.ogcmn.R;

import app.messagecategory.BaseFragment;
import app.messagecategory.IntroFragment;
import app.messagecategory.SplashFragment;

public class SplashActivity extends OgcmnActivity implements ProviderInstaller.ProviderInstallListener {

    /**
     * When true, onResume retries the provider install once and then clears the flag.
     */
    private boolean pendingProviderInstall;
    /**
     * Non-null only between onResume and onPause. updateDisplayedFragment uses that as the sign
     * that the activity is in the foreground.
     */
    private RefreshReceiver refreshReceiver;
    /**
     * True selects IntroFragment and false selects SplashFragment. It is saved under
     * "STATE_DISPLAY_TUTORIAL" and starts false on a fresh launch.
     */
    private boolean displayTutorial = false;

    private boolean checkRequirements() {
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Results arrive asynchronously through onProviderInstalled or onProviderInstallFailed on
        // this activity.
        ProviderInstaller.installIfNeededAsync(this, this);

        if (!checkRequirements()) {
            finish();
        }

        OgcmnApplication app = (OgcmnApplication) getApplication();
        app.init();
        SharedPreferences prefs = AppPrefs.getConfigPrefs(getApplicationContext());
        AppPrefs.getStringOrNull(prefs, "devId");
        AppPrefs.getStringOrNull(prefs, "fcm_devId");

        // Saved state takes precedence over the launch intent. After a rotation the saved bundle
        // is used; on a first launch it is the intent's state_bundle extra, and if neither exists
        // the flag stays false.
        Bundle restoreBundle = null;
        if (savedInstanceState != null){
            restoreBundle = savedInstanceState;
        }
        else{
            Intent intent = getIntent();
            if (intent != null){
                restoreBundle = intent.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");
            }
        }
        restoreState(restoreBundle);
        setContentView(R.layout.activity_splash);
        // On recreation the fragment manager has already restored the old fragment in
        // super.onCreate. With the flag true and a SplashFragment restored, no replacement happens
        // here, because the receiver is still null before onResume.
        updateDisplayedFragment(displayTutorial);

        // A missing token reads as "" and so skips the refresh. The service class is instantiated
        // directly, only to call fetchAndUpdateToken, and the call runs on a new thread so its
        // work stays off the main thread. Any exception is only printed.
        if(!prefs.getString("token","").equals("")){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyFirebaseMessagingService myFirebaseMessagingService = new MyFirebaseMessagingService();

                        myFirebaseMessagingService.fetchAndUpdateToken(getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            Log.w("TEST14", "?????");
        }
    }

    @Override
    protected void onPause() {
        AppLog.logger.log(SplashActivity.class, "onPause");

        // Unregistering here pairs with the fresh registration in each onResume, so a receiver is
        // never registered twice. Nulling the field also tells updateDisplayedFragment that the
        // activity is no longer resumed.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        // For errors the user can resolve, Play services shows its own dialog with request code 1,
        // and cancelling it falls back. Any other error falls back at once.
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            GooglePlayServicesUtil.showErrorDialogFragment(
                    errorCode,
                    this,
                    1,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onProviderFallback();
                        }
                    });
        } else {
            onProviderFallback();
        }
    }

    @Override
    public void onProviderInstalled() {

    }

    @Override
    public void onResume() {
        AppLog.logger.log(SplashActivity.class, "onResume");
        super.onResume();

        // A new receiver is created on every resume because onPause drops the previous one.
        refreshReceiver = new RefreshReceiver();
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("hk.gov.solvalia.ogcmn.msglist.REFRESH");
        // Android 13 and above needs an explicit exported flag; the non-exported flag keeps other
        // apps from sending this refresh action. Below Android 8 there are no flags to pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, refreshFilter);
        }
        if (pendingProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        pendingProviderInstall = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the tutorial flag is saved; the fragment itself is restored by the fragment
        // manager.
        outState.putBoolean("STATE_DISPLAY_TUTORIAL", displayTutorial);
        AppLog.logger.log(SplashActivity.class, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

    }

    /**
     * Restores only the tutorial flag from the given bundle.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves the flag as it was, and a bundle without the key yields false.
        if (savedInstanceState != null) {
            displayTutorial = savedInstanceState.getBoolean("STATE_DISPLAY_TUTORIAL");
        }
    }

    public void openMainActivity() {
        // An empty bundle is passed as the state extra. Finishing right after the start keeps Back
        // from returning to the splash screen.
        Bundle args = new Bundle();
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", args));
        finish();
    }

    /**
     * Cases for tutorial=true: an empty container gets an IntroFragment. A SplashFragment is
     * replaced by an IntroFragment only while the activity is resumed. An IntroFragment already
     * shown, or a SplashFragment while paused, leads to no transaction. For false, a new
     * SplashFragment always replaces the contents. In every case the requested flag is stored.
     */
    public void updateDisplayedFragment(boolean tutorial) {
        Log.d("TEST", "CALL updateDisplayedFragment ??");
        BaseFragment newFragment = null;

        if(tutorial) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if(fragment != null) {
                if(fragment instanceof SplashFragment && refreshReceiver != null) {
                    newFragment = new IntroFragment();
                }
            } else {
                newFragment = new IntroFragment();
            }
        } else {
            newFragment = new SplashFragment();
        }

        if(newFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, newFragment)
                    .commit();
        }
        displayTutorial = tutorial;
        AppLog.logger.log(SplashActivity.class, "after updatedisplayedfragment" +tutorial);
    }

    private void onProviderFallback() {
    }

    /**
     * Registered only while the activity is resumed, and it reaches the fragment manager and prefs
     * through the outer activity.
     */
    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logger.log(SplashActivity.class, "RefreshReceiver: received intent");

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Broadcasts are ignored unless the intro fragment is showing, so the casts below
            // cannot fail.
            if (fragment != null && fragment instanceof IntroFragment) {
                String cmd = intent.getStringExtra("command");
                AppLog.logger.log(SplashActivity.class, "RefreshReceiver: received cmd: "+cmd);

                // The intent filter already limits the action, and only the "register" command is
                // handled.
                if (intent.getAction().equals("hk.gov.solvalia.ogcmn.msglist.REFRESH")
                        && "register".equals(cmd)) {
                    String msg = intent.getStringExtra("error");
                    AppLog.logger.log(SplashActivity.class, "RefreshReceiver: received refresh: "+msg);

                    SharedPreferences prefs = AppPrefs.getConfigPrefs(SplashActivity.this);
                    String status = AppPrefs.getStringOrNull(prefs, "status");
                    // Registration counts as done only for status "R" or "TUF"; a missing or any
                    // other status does not.
                    boolean done = "R".equals(status) || "TUF".equals(status);
                    String token = AppPrefs.getStringOrNull(prefs, "token");
                    AppLog.logger.log(SplashActivity.class, "RefreshReceiver: finish - "+done + " status - "+status +" token + " + token);

                    // An empty or missing error means success. Done stops the timer and refreshes
                    // the buttons, while not-done asks the fragment to check readiness and
                    // register again.
                    if (TextUtils.isEmpty(msg)) {
                        if (done) {
                            IntroFragment introFragment = (IntroFragment) fragment;
                            introFragment.cancelTimer();
                            introFragment.updateButtons();
                        } else {
                            IntroFragment introFragment = (IntroFragment) fragment;
                            introFragment.checkReadyAndRegister();
                        }
                    } else {
                        // Every error stops the fragment's timer first, even one that maps to no
                        // alert below.
                        IntroFragment introFragment = (IntroFragment) fragment;
                        introFragment.cancelTimer();



                        if (uiHelper != null) {
                            DialogInterface.OnClickListener positiveListener = uiHelper.wrapClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    AppPrefs.unregisterAccount(SplashActivity.this);
                                    SplashActivity.this.finish();
                                }
                            });
                            // The inner key listener unregisters and finishes on any key event it
                            // receives and reports the event handled.
                            DialogInterface.OnKeyListener keyListener = uiHelper.wrapKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    AppPrefs.unregisterAccount(SplashActivity.this);
                                    SplashActivity.this.finish();
                                    return true;
                                }
                            });

                            // Maps the error text to a message. "ACCOUNT_MISSING" and
                            // "AUTHENTICATION_FAILED" give the account error.
                            // "SERVICE_NOT_AVAILABLE" gives the account error when done and the
                            // service-not-available text otherwise, and "SERVICE_UNAVAILABLE"
                            // gives the service-unavailable text. Any other text leaves -1.
                            int errMsg = -1;
                            if ("ACCOUNT_MISSING".equals(msg)) {
                                errMsg = R.string.register_error_account;
                            } else if ("SERVICE_NOT_AVAILABLE".equals(msg)) {
                                if (done) {
                                    errMsg = R.string.register_error_account;
                                } else {
                                    errMsg = R.string.register_error_service_not_available;
                                }
                            } else if ("AUTHENTICATION_FAILED".equals(msg)) {
                                errMsg = R.string.register_error_account;
                            } else if ("SERVICE_UNAVAILABLE".equals(msg)) {
                                errMsg = R.string.register_error_service_unavailable;
                            }

                            // Resource ids are positive, so an unrecognised error shows no alert
                            // and the account stays registered.
                            if (errMsg > 0) {
                                uiHelper.showAlertWithKey(0, errMsg,
                                        android.R.string.ok, positiveListener, 0, null, keyListener, false);
                            }
                        }
                    }
                }
            }
        }
    }
}
