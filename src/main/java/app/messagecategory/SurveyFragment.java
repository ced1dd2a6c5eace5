/*
 * Lists active surveys and opens the one the user taps. onActivityCreated runs a SurveyListTask,
 * which syncs surveys through SurveyManager, reads the active ones for the saved language and
 * fills the list with a SurveyAdapter. Tapping a row reads the SurveyItem from the row's tag and
 * runs a SurveyLoadTask. That task downloads the survey's schema and label template, checks them,
 * and then opens SurveyActivity with a result Bundle or shows an error alert. Both tasks share the
 * surveyTask field, so starting either one cancels whichever is running.
 */
package app.messagecategory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.AsyncTaskKeyListener;
import app.dialog.DialogManager;
import app.rennetia.SurveyManager;
import app.prefs.AppPrefs;
import app.survey.SurveyDatabase;
import logging.AppLog;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SurveyActivity;
import app.http.HttpClient;
import app.http.Logger;
import hk.gov.solvalia.ogcmn.R;
import app.form.SurveyHelper;
import app.form.SurveyHelper.SurveyItem;

import java.util.ArrayList;

public class SurveyFragment extends BaseFragment {
    /**
     * Held as a raw AsyncTask so it can point at either task type.
     */
    private AsyncTask surveyTask = null;

    /**
     * Needs a live activity with a dialog manager; it cancels the current task, stores the new
     * one, shows the progress dialog and only then executes. A tap while the list is still loading
     * therefore cancels the list task.
     */
    private void startSurvey(SurveyItem survey) {
        SurveyLoadTask task;
        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null && activity.isAlive()) {
            DialogManager dialogs = activity.getDialogs();
            if (dialogs != null) {
                cancelSurveyTask();
                surveyTask = task = new SurveyLoadTask(survey);
                dialogs.showProgress(R.string.progress_message, new AsyncTaskKeyListener(task));

                surveyTask.execute(new Void[0]);
            }
        }
    }

    private void cancelSurveyTask() {
        if (surveyTask != null) {
            surveyTask.cancel(true);
            surveyTask = null;
        }
    }

    /**
     * Public, so the list can be reloaded from outside; each call replaces any task in flight.
     */
    public void loadSurveyList() {
        SurveyListTask task;
        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null && activity.isAlive()) {
            DialogManager dialogs = activity.getDialogs();
            if (dialogs != null) {
                cancelSurveyTask();
                surveyTask = task = new SurveyListTask();
                dialogs.showProgress(R.string.progress_message, new AsyncTaskKeyListener(task));

                surveyTask.execute(new Void[0]);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Life Cycle
    // ------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the list view exists when the task's
        // post-execute step looks it up through getView.
        loadSurveyList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_survey, container, false);

        ListView listView = v.findViewById(R.id.survey_list);
        // Rows carry their SurveyItem as a tag, and SurveyItemClickListener reads it from there.
        listView.setOnItemClickListener(new SurveyItemClickListener());

        View surveyEmpty = v.findViewById(R.id.survey_empty);
        TextView emptyMsg = surveyEmpty.findViewById(R.id.empty_text);
        emptyMsg.setText(R.string.no_survey_message);
        // ListView shows this empty view whenever it has no adapter or the adapter has no rows,
        // including before the first load finishes.
        listView.setEmptyView(surveyEmpty);
        return v;
    }

    @Override
    protected String getScreenName() {
        return "App Survey Screen";
    }

    // ------------------------------------------------------------------------
    // Utils
    // ------------------------------------------------------------------------

    class SurveyAdapter extends ArrayAdapter {
        /**
         * Read once when the adapter is built, so a change to the saved "lang" appears only after
         * the list is reloaded.
         */
        private String lang = null;

        public SurveyAdapter(Context context, ArrayList items) {
            super(context, R.layout.item_survey, items);

            SharedPreferences prefsConfig = AppPrefs.getConfigPrefs(context);
            lang = AppPrefs.getStringOrNull(prefsConfig, "lang");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View surveyItem = convertView;
            if (surveyItem == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                surveyItem = vi.inflate(R.layout.item_survey, null);
            }

            if (surveyItem instanceof TextView) {
                SurveyItem item = (SurveyItem) this.getItem(position);
                surveyItem.setTag(item);
                if (item != null) {
                    TextView itemView = (TextView) surveyItem;
                    itemView.setText(item.getTitle(lang));
                }
            }

            return surveyItem;
        }
    }

    private class SurveyListTask extends ProgressTask<Void, Void, Void> {
        private ArrayList surveys = null;

        /**
         * Runs on the worker thread. The sync finishes before the database is read, so surveys
         * synced now appear in this same load. surveys may be null, and it is logged as 0.
         */
        protected Void fetchSurveys(Void... unused) {
            FragmentActivity ctx = getActivity();

            SurveyManager.syncSurvey(ctx);

            SharedPreferences prefsConfig = AppPrefs.getConfigPrefs(ctx);
            String lang = AppPrefs.getStringOrNull(prefsConfig, "lang");

            surveys = SurveyDatabase.getInstance(ctx).listActive(lang);
            AppLog.logger.debug(SurveyListTask.class, "doInBackground surveys = " + (surveys == null ? 0 : surveys.size()));
            return null;
        }

        /**
         * Does nothing to the list when the activity is gone or the fragment's view has been
         * destroyed; otherwise a new adapter replaces the old one.
         */
        protected void showSurveys(Void unused) {
            OgcmnActivity activity = (OgcmnActivity) getActivity();
            AppLog.logger.debug(SurveyListTask.class, "onPostExecute a = " + (activity == null ? false : activity.isAlive()));
            if (activity != null && activity.isAlive()) {
                View v = SurveyFragment.this.getView();
                if (v != null) {
                    ListView listView = v.findViewById(R.id.survey_list);

                    listView.setAdapter(null);
                    listView.setAdapter(new SurveyAdapter(activity, surveys));
                    listView.invalidate();
                }
            }
            // onCancelled is called directly whether or not the list was shown; its effect comes
            // from ProgressTask.
            onCancelled();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return fetchSurveys(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            showSurveys(unused);
        }
    }

    private class SurveyItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            SurveyItem survey = (SurveyItem) view.getTag();
            if (survey != null) {
                startSurvey(survey);
            }
        }
    }

    private class SurveyLoadTask extends ProgressTask<Void, Void, Void> {
        private SurveyItem survey = null;
        /**
         * Filled only when both documents pass the checks and no exception occurs; openSurvey
         * treats null as failure.
         */
        private Bundle result = null;

        SurveyLoadTask(SurveyItem item) {
            survey = item;
        }

        /**
         * Downloads the schema from specUrl and the label template from the language-specific
         * label URL. Each non-empty document is trimmed and must pass isJsonObject. For example, a
         * valid schema with a template that isJsonObject rejects sets success to false and returns
         * before result is created. Any exception in the downloads or checks is logged and also
         * leaves result null. The method always returns null; the outcome travels in the result
         * field.
         */
        protected Void fetchSurveyData(Void... unused) {
            OgcmnActivity activity = (OgcmnActivity) SurveyFragment.this.getActivity();
            try {
                String schema = "";
                String tpldata = "";
                String prefilldata = "";
                // An empty schema or template leaves success true and is passed on as it is. Only
                // non-empty content is checked with isJsonObject.
                boolean success = true;

                SharedPreferences prefsConfig = AppPrefs.getConfigPrefs(activity);
                String lang = AppPrefs.getStringOrNull(prefsConfig, "lang");

                HttpClient.ConnectionSettings settings = AppLog.requestConfig;
                Logger logger = AppLog.logger;

                schema = HttpClient.fetchString(activity, survey.specUrl, settings, logger);
                if (!TextUtils.isEmpty(schema)) {
                    schema = schema.trim();
                    success = success && SurveyHelper.isJsonObject(schema);
                }
                tpldata = HttpClient.fetchString(activity, survey.getLabelUrl(lang), settings, logger);
                if (!TextUtils.isEmpty(tpldata)) {
                    tpldata = tpldata.trim();
                    success &= SurveyHelper.isJsonObject(tpldata);
                }

                // Either document failing isJsonObject stops the load, and result stays null.
                if (!success) {
                    return null;
                }

                result = new Bundle();
                result.putString("SURVEY_TITLE", survey.getTitle(lang));
                result.putString("SURVEY_SCHEMA", schema);
                result.putString("SURVEY_TPLDATA", tpldata);
                // The prefill data is always the empty string here.
                result.putString("SURVEY_PREFILL_DATA", prefilldata);

                // The captcha URLs and the submit URL travel in a nested Bundle under the
                // submission key inside the result.
                Bundle submitInfo = new Bundle();
                submitInfo.putString("CAPTCHA_AUDIO", survey.acaptchaUrl);
                submitInfo.putString("CAPTCHA_VISUAL", survey.vcaptchaUrl);
                submitInfo.putString("SUBMIT_URL", survey.submitUrl);
                result.putBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", submitInfo);
            } catch (Exception e) {
                AppLog.logger.log(Log.INFO, SurveyLoadTask.class, "Exception in getData", e);
            }
            return null;
        }

        /**
         * Runs on the main thread. A non-null result opens SurveyActivity with
         * FLAG_ACTIVITY_CLEAR_TOP, so if that activity is already in the task, the activities
         * above it are cleared. Otherwise it shows an OK alert with the survey_load_error message.
         */
        protected void openSurvey(Void unused) {
            OgcmnActivity activity = (OgcmnActivity) SurveyFragment.this.getActivity();
            if (activity != null && activity.isAlive()) {
                DialogManager dialogs = activity.getDialogs();
                if (result != null) {
                    Intent intent = new Intent(activity, SurveyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("hk.gov.solvalia.ra005.SURVEY_BUNDLE", result);
                    SurveyFragment.this.startActivity(intent);
                } else if (dialogs != null) {
                    dialogs.showAlertWithButtons(0,
                            R.string.survey_load_error,
                            android.R.string.ok,
                            dialogs.wrapClickListener(null),
                            0,
                            null,
                            0,
                            null,
                            dialogs.wrapKeyListener(null),
                            true);
                }
                // As in the list task, onCancelled is called directly after either outcome, but
                // only while the activity is alive.
                onCancelled();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Runs on the worker thread; the Void arguments carry nothing.
            return fetchSurveyData(unused);
        }

        @Override
        protected void onPostExecute(Void unused) {
            openSurvey(unused);
        }
    }

}
