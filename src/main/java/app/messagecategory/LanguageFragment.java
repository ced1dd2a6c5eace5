/*
 * Lists the languages with the stored one highlighted and, when the user taps a different one,
 * sends it to the server in a background task while a progress dialog shows. On success the task
 * clears the category timestamp, stores the language, refreshes the message list widgets and
 * restarts the activity through restartWithFragment(2); on failure it rebuilds the list, which
 * highlights the still-stored language again. Both outcomes pass the error code to the dialog
 * manager and then dismiss the progress dialog. Rows map to locales through
 * AppUtils.SUPPORTED_LOCALES, and the stored locale maps back to a row through
 * AppUtils.getLocaleIndex, so the languageNames resource must list languages in the same order as
 * that array.
 */
package app.messagecategory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import api.MessageJson;
import api.ServerException;
import api.ServerSync;
import app.callback.CallbackHolder;
import app.dialog.DialogManager;
import logging.AppLog;
import app.rennetia.AppUtils;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;

import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;

public class LanguageFragment extends BaseFragment {
    
    
    private static final String[] LANGUAGE_OPTIONS = new String[]{"Change Language to English","Change Language to Traditional Chinese","Change Language to Simplified Chinese"};
    
    /**
     * At most one server update is tracked; changeLanguage cancels the previous one before
     * starting another.
     */
    private ServerLanguageUpdateTask updateTask = null;

    /**
     * Built in setupViews and attached again each time the list is rebuilt.
     */
    private LanguageItemClickListener itemClickListener = null;
    
    /**
     * The listener must exist before populateLanguageList runs, because that method attaches it.
     */
    private void setupViews(View v) {
        itemClickListener = new LanguageItemClickListener();
        populateLanguageList(v);
    }
    
    /**
     * The task starts only after the progress dialog is shown; with no dialog manager it returns
     * without contacting the server.
     */
    private void changeLanguage(String lang) {
        @SuppressWarnings("deprecation") 
        OgcmnActivity activity = (MainActivity) getActivity();

        if (activity == null || !activity.isAlive()) {
            return;
        }

        DialogManager dialogs = activity.getDialogs();
        if (dialogs != null) {
            dialogs.showProgress(R.string.updatingLanguage);
        } else {
            return;
        }

        // The task reads the language from the first element of its varargs.
        String[] params = new String[1];

        params[0] = lang;

        cancelUpdateTask();
        updateTask = new ServerLanguageUpdateTask();
        updateTask.execute(params);
    }

    /**
     * Used when the view is first created and again after a failed update, so the highlight always
     * follows the "lang" value currently in prefs.
     */
    private void populateLanguageList(View view) {
        OgcmnActivity activity = (OgcmnActivity) getActivity();

        if (activity == null || !activity.isAlive()) {
            return;
        }

        if (view == null) {
            return;
        }

        ListView listView = view.findViewById(R.id.languageList);
        String[] options = getResources().getStringArray(R.array.languageNames);
        
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);

        LanguageAdapter la = new LanguageAdapter(activity, R.layout.languageListItem, R.id.languageName, options);
        listView.setAdapter(la);

        SharedPreferences prefs = AppPrefs.getConfigPrefs(getActivity());
        String locale = AppPrefs.getStringOrNull(prefs, "lang");

        // The highlighted row is the index getLocaleIndex returns for the stored "lang" value.
        la.setSelectedPosition(AppUtils.getLocaleIndex(locale));
        listView.setOnItemClickListener(itemClickListener);
        listView.invalidate();
    }

    /**
     * Called from onPostExecute only after the server update succeeded and the new language was
     * stored.
     */
    private void goToHome() {
        @SuppressWarnings("deprecation") MainActivity activity = (MainActivity) getActivity();

        if (activity == null || !activity.isAlive()) {
            return;
        }
        activity.restartWithFragment(2);
    }

    private void cancelUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragmentLanguage, container, false);
        setupViews(v);
        return v;
    }

    /**
     * A task cancelled here gets onCancelled instead of onPostExecute, which dismisses the
     * progress dialog if the activity is still alive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelUpdateTask();
    }

    @Override
    protected String getScreenName() {
        return "Language Screen";
    }
    
    /**
     * Marks the row at selectedPosition with a distinct background and tells accessibility
     * services which row is selected through the content description.
     */
    private class LanguageAdapter extends ArrayAdapter<String> {
        /**
         * Stays at row 0 until populateLanguageList sets the stored language's index.
         */
        private int selectedPosition = 0;
        
        public LanguageAdapter(Context context, int resource,
                int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Falls back to the plain ArrayAdapter row when the fragment has no host or the
            // position lies outside the items.
            if (getHost() == null ||
                    position < 0 || position >= getCount()) {
                return super.getView(position, convertView, parent);
            }
            
            View v;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            
            // A recycled row is reused. Each branch below sets both the background and the
            // description, so nothing from the row's previous position stays on it.
            if (convertView == null) {
                v = inflater.inflate(R.layout.languageListItem, parent, false);
            } else {
                v = convertView;
            }
            
            TextView tv = v.findViewById(R.id.languageName);

            tv.setText(getItem(position));

            if (position == selectedPosition) {
                tv.setBackgroundColor(AppUtils.getColorCompat(getResources(), R.color.selectedBackground));
                tv.setContentDescription(getContext().getString(R.string.selectedItemPrefix)
                        + getItem(position)
                        + getContext().getString(R.string.itemSuffix));
            } else {
                tv.setBackgroundColor(AppUtils.getColorCompat(getResources(), R.color.defaultBackground));
                tv.setBackground(AppUtils.getDrawableCompat(getResources(), R.drawable.listItemBackground));
                tv.setContentDescription(getContext().getString(R.string.unselectedItemPrefix)
                        + getItem(position)
                        + getContext().getString(R.string.itemSuffix));
            }

            return v;
        }
    }
    
    private class LanguageItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            @SuppressWarnings("deprecation")
            OgcmnActivity activity = (MainActivity) getActivity();

            if (activity == null || !activity.isAlive()) {
                return;
            }

            ListView lv = (ListView) parent;

            //
            // Skip header rows
            //
            position -= lv.getHeaderViewsCount();

            // After headers are subtracted, with one header a tap on list position 1 becomes item
            // 0, and a tap on the header gives -1, which is ignored.
            if (position < 0 || position >= parent.getCount()) {
                // out of range
                return;
            }

            // The item index picks the locale from SUPPORTED_LOCALES, so rows must follow that
            // array's order.
            String lang = AppUtils.SUPPORTED_LOCALES[position].toString();

            SharedPreferences prefs = AppPrefs.getConfigPrefs(getActivity());
            String locale = AppPrefs.getStringOrNull(prefs, "lang");

            // Nothing is sent when the stored language already matches, and also when no language
            // is stored at all.
            if (locale != null && !locale.equals(lang)) {
                changeLanguage(lang);
            }
        }
        
    }
    
    /**
     * Takes the locale string, makes the server call on a background thread, and handles the
     * result on the UI thread.
     */
    private class ServerLanguageUpdateTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Also called directly at the end of onPostExecute, so dismissing the progress dialog
         * happens only here.
         */
        @Override
        protected void onCancelled() {
            @SuppressWarnings("deprecation")
            MainActivity activity = (MainActivity) getActivity();

            if (activity == null || !activity.isAlive()) {
                return;
            }

            DialogManager dialogs = activity.getDialogs();
            if (dialogs != null) {
                dialogs.dismissProgressDialog();
            }
        }
        
        private String language = null;
        /**
         * Stays -1 when the call returns false or throws a non-server exception. It becomes 200 on
         * success or the server's code on ServerException, and handleHttpError receives it in
         * every case.
         */
        private int errorCode = -1;
        private String errorMessage = null;

        @Override
        protected Boolean doInBackground(String... params) {
            return updateServerLanguage(params);
        }
        
        /**
         * Converts the locale string to a server language code and sends it as the key/value pair
         * ["lang", code] with the device token update.
         */
        protected Boolean updateServerLanguage(String... params) {
            final MainActivity activity = (MainActivity) getActivity();
            boolean result = false;
            String appVer;
            try {
                language = params[0];
                String lang = MessageJson.toLangCode(language);
                String[] parts = new String[2];
                parts[0] = "lang";
                parts[1] = lang;

                SharedPreferences prefs = AppPrefs.getConfigPrefs(activity);

                appVer = api.AppUtils.getAppVersion(activity);

                result = ServerSync.updateDeviceToken(appVer, activity, CallbackHolder.callbacks, parts);

                // Local prefs change only after the server accepts the update; the widgets are
                // refreshed after the new language is stored.
                if (result) {
                    errorCode = 200;
                    
                    AppPrefs.setCatTimestamp(prefs, null);
                    AppPrefs.setLanguage(prefs, language);
                    
                    MsgListAppWidgetProvider.refreshWidgets(activity);
                }
            } catch (ServerException re) {
                AppLog.logger.log(Log.ERROR, ServerLanguageUpdateTask.class, "Rest Exception: " + re.code, re);
                errorCode = re.code;
                errorMessage = re.getMessage();
            } catch (Exception e) {
                AppLog.logger.log(Log.ERROR, ServerLanguageUpdateTask.class, "Failed to update locale to server", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppLog.logger.debug(ServerLanguageUpdateTask.class, "ServerLanguageUpdateTask.onPostExecute [" + language + "] = " + String.valueOf(result) + " : " + errorMessage);

            @SuppressWarnings("deprecation") 
            OgcmnActivity activity = (MainActivity) getActivity();

            if (activity == null || !activity.isAlive()) {
                return;
            }

            DialogManager dialogs = activity.getDialogs();
            if (dialogs != null) {
                dialogs.handleHttpError(errorCode);
            }

            // On failure the prefs still hold the old language, so rebuilding the list moves the
            // highlight back to it.
            if (result) {
                goToHome();
            } else {
                populateLanguageList(getView());
            }

            onCancelled();
        }
        
    }


}
