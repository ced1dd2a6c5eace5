/*
 * Runs the update check on the splash screen and decides where to go once it is done. Each resume
 * starts a check through an UpdateChecker that has this fragment as its host, and the checker
 * reaches back through the UpdateHost methods implemented here for dialogs, configuration and
 * completion. onCloseRequested sends the user either to the intro or to the main activity.
 */
package app.messagecategory;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.AppUtils;
import core.AppContext;
import app.dialog.DialogManager;
import app.rennetia.NotificationHelper;
import app.rennetia.SurveyManager;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import app.update.UpdateChecker;

import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;

public class SplashFragment extends BaseFragment implements UpdateChecker.UpdateHost {
    
    /**
     * Created lazily by getUpdateChecker; destroyed and cleared in onDestroy.
     */
    private UpdateChecker updateChecker = null;
    
    /**
     * Builds a new checker when there is none or when the current one's host field is null, so a
     * checker that has lost its host is never reused.
     */
    private UpdateChecker getUpdateChecker() {
        if ((updateChecker == null) || updateChecker.host == null) {
            updateChecker = null;
            updateChecker = new UpdateChecker(this);
        }

        return updateChecker;
    }

    /**
     * Returns null when the activity is missing, not alive, or has no dialog manager.
     */
    @Override
    public DialogManager getDialogs() {
        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null && activity.isAlive()) {
            DialogManager dialogs = activity.getDialogs();
            if (dialogs != null) {
                return dialogs;
            }
        }

        return null;
    }

    /**
     * Blocks the calling thread for 500 ms if SurveyManager reports a refresh and for 1500 ms
     * otherwise; an interrupt only ends the wait early.
     */
    @Override
    public void onUpdateNotRequired() {
        SplashActivity activity = (SplashActivity) getActivity();

        if (activity != null && activity.isAlive()) {
            boolean refreshed = SurveyManager.checkAndRefresh(activity);
            long delay = refreshed ? 500 : 1500;

            // Thread.sleep() is a blocking call
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    @Override
    public AppContext getConfig() {
        return (AppContext) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragmentSplash, container, false);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateChecker != null) {
            updateChecker.destroy();
            updateChecker = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a check with (0, 0); getUpdateChecker provides a new checker if the
        // old one has lost its host.
        getUpdateChecker().startCheck(0, 0);
    }
    
    @Override
    public void onCloseRequested() {
        //
        // Open the main activity, or show the intro when the app has not been set up yet.
        //
        SplashActivity activity = (SplashActivity) getActivity();
        if (activity == null || !activity.isAlive()) {
            return;
        }

        SharedPreferences prefs = AppPrefs.getConfigPrefs(activity);

        NotificationHelper.refreshTokenStatus(activity);

        long timestamp = AppPrefs.getTimestamp(prefs, "firstLaunch");
        String token = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        String regId = AppPrefs.getStringOrNull(prefs, "devId");
        
        // Shows the intro when no first-launch time is stored (IntroFragment's start button writes
        // it) or when both device ids are empty. For example, a timestamp of 0 still leads to the
        // intro even when both ids are present.
        if (timestamp == 0 || (TextUtils.isEmpty(token) && TextUtils.isEmpty(regId))) {
            AppPrefs.initAppInfo(activity, AppUtils.getAppVersion(activity));
            activity.updateDisplayedFragment(true);
        } else {
            activity.openMainActivity();
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }

}
