/*
 * Shows an info screen with an app version line and five buttons, each of which downloads one
 * static document from the server and opens it in InfoStaticActivity. A click goes through
 * StaticButtonListener to startStaticTask, which cancels any running fetch, shows a progress
 * dialog and runs a StaticContentTask. That task downloads on a worker thread, then on the main
 * thread either launches the viewer or shows an error alert. The single staticTask field keeps at
 * most one fetch in flight, and onDestroy cancels it.
 */
package app.messagecategory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.AppUtils;
import app.dialog.AsyncTaskKeyListener;
import app.dialog.DialogManager;
import app.prefs.AppPrefs;
import logging.AppLog;
import hk.gov.solvalia.ogcmn.ui.activities.InfoStaticActivity;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import app.http.HttpResponse;
import app.http.StreamUtil;
import hk.gov.solvalia.ogcmn.R;

import java.io.IOException;

public class InfoListFragment extends BaseFragment {
    /**
     * The one fetch in flight, or null; it is replaced by startStaticTask and cleared by
     * cancelStaticTask.
     */
    private StaticContentTask staticTask = null;

    /**
     * Builds the version label from the app version and a one-letter code for the screen density,
     * with the stored "fcm_devId" value placed before the letter when there is one. For example,
     * if getAppVersion gives "2.1" on an xhdpi screen, the text is "2.1 (x)", or "2.1 (abcx)" when
     * the stored value is "abc". Returns null when the activity is gone or no longer alive.
     */
    private String buildVersionText() {
        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null && activity.isAlive()) {
            String appVers = "";
            char appPostfix = 'u'; /* any density not listed below */
            // Only these exact density buckets match, so a value between them, such as 420 dpi,
            // keeps 'u'.
            switch (getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    appPostfix = 'l';
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    appPostfix = 'm';
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    appPostfix = 'h';
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    appPostfix = 'x';
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    appPostfix = 'e';
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    appPostfix = 'g';
                    break;
            }

            SharedPreferences prefsConfig = AppPrefs.getConfigPrefs(getActivity());
            String fcmDeviceId = AppPrefs.getStringOrNull(prefsConfig, "fcm_devId");

            // TextUtils.isEmpty treats a missing (null) stored value and an empty one alike, and
            // both give the form without an id.
            if (TextUtils.isEmpty(fcmDeviceId))
                appVers = AppUtils.getAppVersion(activity) + " (" + appPostfix + ")";
            else
                appVers = AppUtils.getAppVersion(activity) + " (" + fcmDeviceId + appPostfix + ")";

            return appVers;
        }
        return null;
    }

    /**
     * Wires one button to fetch the given document and gives it an accessibility description made
     * of the title string followed by the shared button suffix. Does nothing on a null root; the
     * button id must exist in the layout, because the found view is used without a check.
     */
    private void bindInfoItem(View root, int idResButton, String screen, int titleId, int dataId) {
        if (root != null) {
            View button = root.findViewById(idResButton);
            button.setOnClickListener(new StaticButtonListener(screen, titleId, dataId));
            button.setContentDescription(this.getContext().getString(titleId) + this.getContext().getString(R.string.button_description_suffix));
        }
    }

    /**
     * Runs once per inflated view, from onCreateView. Each button carries its screen name, title
     * string and document string; the document string later becomes the last part of the fetch
     * URL.
     */
    private void updateViews(View root) {
        TextView versionView = root.findViewById(R.id.version_text);
        versionView.setText(buildVersionText());

        bindInfoItem(root, R.id.about_button, "About Screen", R.string.about_title, R.string.about_document);
        bindInfoItem(root, R.id.copyright_button, "Copyright Screen", R.string.copyright_title, R.string.copyright_document);
        bindInfoItem(root, R.id.policy_button, "Policy Screen", R.string.policy_title, R.string.policy_document);
        bindInfoItem(root, R.id.disclaimer_button, "Disclaimer Screen", R.string.disclaimer_title, R.string.disclaimer_document);
        bindInfoItem(root, R.id.faq_button, "FAQ Screen", R.string.faq_title, R.string.faq_document);
    }

    /**
     * Needs a live activity with a dialog manager; otherwise the click is ignored. Cancelling
     * first means a quick second tap drops the earlier fetch instead of letting two tasks both
     * open a viewer. The field is set before execute so that cancelStaticTask, including the call
     * from onDestroy, can reach the task as soon as it runs.
     */
    private void startStaticTask(String screen, int titleResId, int dataResId) {
        StaticContentTask task;
        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null && activity.isAlive()) {
            DialogManager dialogs = activity.getDialogs();
            if (dialogs != null) {
                AppLog.logger.debug(InfoListFragment.class, "startGetStaticContentTask");
                cancelStaticTask();
                staticTask = task = new StaticContentTask(screen, titleResId, dataResId);
                dialogs.showProgress(R.string.progress_message, new AsyncTaskKeyListener(task));
                staticTask.execute();
            }
        }
    }

    /**
     * cancel(true) asks AsyncTask to interrupt the worker thread. A cancelled task gets
     * onCancelled on the main thread instead of onPostExecute, and that dismisses the progress
     * dialog. Clearing the field makes repeated calls harmless.
     */
    private void cancelStaticTask() {
        if (staticTask != null) {
            staticTask.cancel(true);
            staticTask = null;
        }
    }

    // ------------------------------------------------------------------------
    // Life Cycle
    // ------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_version, container, false);
        updateViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops a download that finishes later from opening a viewer for a
        // fragment that no longer exists.
        cancelStaticTask();
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "Version Screen";
    }

    // ------------------------------------------------------------------------
    // Utils
    // ------------------------------------------------------------------------

    private class StaticButtonListener implements View.OnClickListener {
        private String screenName = null;
        private int titleResId = 0;
        private int contentResId = 0;

        /**
         * Keeps the values given to bindInfoItem, so each button starts the fetch for its own
         * document.
         */
        StaticButtonListener(String name, int titleId, int contentId) {
            screenName = name;
            titleResId = titleId;
            contentResId = contentId;
        }

        @Override
        public void onClick(View v) {
            startStaticTask(screenName, titleResId, contentResId);
        }
    }

    /**
     * Runs as an AsyncTask: fetchStaticData in doInBackground, then deliverStaticData in
     * onPostExecute. The downloaded body is kept in the data field between the two steps.
     */
    private class StaticContentTask extends AsyncTask<Void, Void, Boolean> {
        private int titleResId = 0;
        private int contentResId = 0;
        private String screenName = null;
        private String data = null;

        public StaticContentTask(String screen, int title, int content) {
            titleResId = title;
            contentResId = content;
            screenName = screen;
        }

        /**
         * Builds the URL from the server_url string, "/docs/" and the document string, for example
         * <server_url>/docs/<about_document text>, and asks the activity for it with
         * fetchIfModified. Returns false when the activity is gone, when no response comes back,
         * when the status is not 200, or when reading the body fails.
         */
        protected Boolean fetchStaticData(Void... params) {
            Boolean result = false;
            String url = getString(R.string.server_url) + "/docs/" + getString(contentResId);
            OgcmnActivity activity = (OgcmnActivity) getActivity();
            if (activity != null && activity.isAlive()) {
                HttpResponse response = activity.fetchIfModified(url, null);
                if (response != null) {
                    // Success means HTTP 200 with a body that could be read. Other responses still
                    // have their body read into data, and that body is only logged.
                    result = response.statusCode == 200;
                    try {
                        AppLog.logger.debug(StaticContentTask.class, "doInBackground response = " + response.statusCode);
                        data = StreamUtil.readToString(response.body, AppLog.logger);
                    } catch (IOException e) {
                        AppLog.logger.log(Log.INFO, StaticContentTask.class, "doInBackground Cannot get static data" + url, e);
                        result = false;
                    }
                }
                AppLog.logger.debug(StaticContentTask.class, "get static data url = " + url + " status = " + (response == null ? 404 : response.statusCode) + " data = " + data);
            }
            return result;
        }

        /**
         * On success, packs the screen name, the downloaded text and the title id into a Bundle
         * and starts InfoStaticActivity with that Bundle under the state_bundle extra. On failure,
         * shows an OK alert with the static_content_error message. Nothing happens if the activity
         * is no longer alive.
         */
        protected void deliverStaticData(Boolean result) {
            OgcmnActivity activity = (OgcmnActivity) getActivity();
            if (activity != null && activity.isAlive()) {
                DialogManager d = activity.getDialogs();
                if (result) {
                    Bundle params = new Bundle();
                    params.putString("STATE_STATIC_SCREEN", screenName);
                    params.putString("STATE_STATIC_DATA", data);
                    params.putInt("STATE_TITLE_RES_ID", titleResId);

                    if (!isCancelled()) {
                        Intent intent = new Intent();
                        intent.setClass(InfoListFragment.this.getContext(), InfoStaticActivity.class);
                        intent.putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", params);
                        startActivity(intent);
                    }
                }
                else if (d != null) {
                    d.showAlertWithButtons(0,
                            R.string.static_content_error,
                            android.R.string.ok,
                            d.wrapClickListener(null),
                            0,
                            null,
                            0,
                            null,
                            d.wrapKeyListener(null),
                            true);
                }
                // Calls onCancelled directly to dismiss the progress dialog once either outcome
                // has been handled.
                onCancelled();
            }
        }

        @Override
        protected void onCancelled() {
            // Reached from AsyncTask after a cancel and also called directly from
            // deliverStaticData, so this is the one place that dismisses the progress dialog. The
            // activity is checked again because this can run after the fragment has left its
            // activity.
            super.onCancelled();

            OgcmnActivity activity = (OgcmnActivity) InfoListFragment.this.getActivity();
            if (activity != null && activity.isAlive()) {
                DialogManager dialogs = activity.getDialogs();
                if (dialogs != null) {
                    dialogs.dismissProgressDialog();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Runs on the worker thread; the Void arguments carry nothing.
            return fetchStaticData(unused);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverStaticData(result);
        }
    }

}
