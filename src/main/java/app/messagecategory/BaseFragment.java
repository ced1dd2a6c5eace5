package app.messagecategory;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import app.dialog.DialogManager;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import logging.AppLog;

/**
 * Base of the app's screens: the screen name used in the event log, and tasks that end the
 * progress dialog of the host activity.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract String getScreenName();

    /** Writes a user event of this screen to the log. */
    public void logEvent(String category, String action, String label) {
        AppLog.logger.debug(getClass(), getScreenName() + " | " + category + " | " + action
                + (label == null ? "" : " | " + label));
    }

    /** Records that the screen is shown. */
    protected void initFragment() {
        AppLog.logger.debug(getClass(), "Screen: " + getScreenName());
    }

    /** Called when a progress dialog of this screen was dismissed by a key. */
    public void onInstallDone() {
        dismissProgress();
    }

    private void dismissProgress() {
        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null) {
            DialogManager dialogs = activity.getDialogs();
            if (dialogs != null) {
                dialogs.dismissProgress();
            }
        }
    }

    /** A background task run under the host's progress dialog; cancelling it ends the progress. */
    protected abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        @Override
        protected void onCancelled() {
            dismissProgress();
        }
    }
}
