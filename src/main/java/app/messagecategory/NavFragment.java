/*
 * Builds the navigation drawer's rows into the drawerRows container and keeps an optional survey
 * row in step with SurveyManager. onViewCreated adds a banner first, then the section rows for the
 * running Android version, then the survey row last; removeSurveyRow depends on that order.
 * onResume starts a background survey sync under the host's progress dialog once the stored
 * surveyNextTime has passed. When the sync finishes, refreshDrawer swaps the survey row and the
 * host drawer is set up again.
 */
package app.messagecategory;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.DialogManager;
import logging.AppLog;
import app.rennetia.AppUtils;
import app.rennetia.SurveyManager;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;

public class NavFragment extends BaseFragment {
    /**
     * Each row is {layout, icon, label string, section index}. An index of -1 marks a header,
     * which gets no icon and no click listener. This list has 10 rows.
     */
    private static final int[][] legacyRows = {
            {R.layout.drawerRow, R.drawable.iconSection0, R.string.labelSection0, 0},
            {R.layout.drawerRow, R.drawable.iconSection1, R.string.labelSection1, 1},
            {R.layout.drawerHeader, 0, R.string.sectionHeaderTop, -1},
            {R.layout.drawerRow, R.drawable.iconSection2, R.string.labelSection2, 2}, {R.layout.drawerRow, R.drawable.iconSection3, R.string.labelSection3, 3}, {R.layout.drawerRow, R.drawable.iconSection4, R.string.labelSection4, 4}, {R.layout.drawerRow, R.drawable.iconSection5, R.string.labelSection5, 5}, {R.layout.drawerRowSecondary, R.drawable.iconSection6, R.string.labelSection6, 6}, {R.layout.drawerHeader, 0, R.string.sectionHeaderBottom, -1},
            {R.layout.drawerRow, R.drawable.iconSection7, R.string.labelSection7, 7}
    };
    /**
     * Used from API 26 (Android O) on. It is the legacy list without the iconSection5 row, so it
     * has 9 rows.
     */
    private static final int[][] rows26 = {
            {R.layout.drawerRow, R.drawable.iconSection0, R.string.labelSection0, 0},
            {R.layout.drawerRow, R.drawable.iconSection1, R.string.labelSection1, 1}, {R.layout.drawerHeader, 0, R.string.sectionHeaderTop, -1}, {R.layout.drawerRow, R.drawable.iconSection2, R.string.labelSection2, 2}, {R.layout.drawerRow, R.drawable.iconSection3, R.string.labelSection3, 3}, {R.layout.drawerRow, R.drawable.iconSection4, R.string.labelSection4, 4}, {R.layout.drawerRowSecondary, R.drawable.iconSection6, R.string.labelSection6, 6},
            {R.layout.drawerHeader, 0, R.string.sectionHeaderBottom, -1},
            {R.layout.drawerRow, R.drawable.iconSection7, R.string.labelSection7, 7}
    };
    private static final int[][] drawerRows = {
            {R.layout.drawerRow, R.drawable.iconSurvey, R.string.labelSurvey, 8}
    };
    /**
     * The row that addSurveyRow appends when a survey is due. It opens section 8.
     */
    private static final int[][] surveyRows = {
            {R.layout.drawerSurveyRow, R.drawable.iconSurvey, R.string.labelSurvey, 8}
    };
    /**
     * Switches the main activity to the section whose index the row carries.
     */
    private class RowClickListener implements View.OnClickListener
    {
        private int rowIndex = -1;

        public RowClickListener(int rowIndex)
        {
            Log.e("TEST05","??????");
            this.rowIndex = rowIndex;
        }

        @Override
        public void onClick(View v)
        {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity == null || !mainActivity.isAlive())
                return ;

            // A tap on the section already shown goes through onBackPressed instead of switching
            // to the same fragment again.
            if (this.rowIndex != mainActivity.getFragmentOffset())
                mainActivity.switchFragment(this.rowIndex);
            else
            {
                // Handle when the active menu row is selected.
                mainActivity.onBackPressed();
            }
        }
    }
    /**
     * Attached to the progress dialog shown by startSurveySync.
     */
    private class KeyDismissListener implements DialogInterface.OnKeyListener
    {
        @Override
        public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event)
        {
            // Any key event closes the dialog and ends the progress through the host's
            // DialogManager. It returns false, so the key is not consumed.
            dialog.dismiss();
            onInstallDone();
            return false;
        }
    }
    private KeyDismissListener dismissListener = new KeyDismissListener();

    /**
     * Runs the survey sync off the main thread, then rebuilds the survey row on the main thread.
     */
    private class SurveyTask extends ProgressTask<Void,Integer,Void>
    {
        @Override
        protected void onPostExecute(Void result)
        {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null && mainActivity.isAlive())
            {
                AppLog.logger.debug(SurveyTask.class,"onPostExecute");
                refreshDrawer();
                mainActivity.setupDrawer();
            }

            // onCancelled is called directly here so the progress dialog is dismissed on normal
            // completion too. It dismisses even if the activity is gone.
            onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            SurveyManager.syncSurvey(getActivity());
            return null;
        }
    }
    private AsyncTask surveyTask = null;

    private View rootView;

    ImageButton bannerButton;

    /**
     * Adds a banner whose height is 9/16 of the drawer width. The width is only used to size the
     * height, since the banner itself matches its parent's width.
     */
    private void addBannerRow(View rootView,LayoutInflater inflater)
    {
        Log.e("TEST02","??????");
        Resources resources = getResources();

        int widthSize;

        // Tablets use drawerMaxWidth. Other devices use the screen width less drawerMargin, capped
        // at drawerMaxWidth. For example, 1080 px less a 168 px margin with a 960 px cap gives 912
        // px wide and 513 px high.
        if (AppUtils.isTablet(getActivity()))
            widthSize = resources.getDimensionPixelSize(R.dimen.drawerMaxWidth);
        else
            widthSize = Math.min(resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelSize(R.dimen.drawerMargin),resources.getDimensionPixelSize(R.dimen.drawerMaxWidth));

        int heightSize = (int) (widthSize * 9.0f / 16); // Ratio is 16:9

        AppLog.logger.debug(NavFragment.class,"dimensions = " + widthSize + "/" + heightSize);

        ViewGroup.LayoutParams bannerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,heightSize);
        ViewGroup rowsLayout = rootView.findViewById(R.id.drawerRows);
        View banner = inflater.inflate(R.layout.drawerBanner,rowsLayout,false);

        bannerButton = banner.findViewById(R.id.bannerButton);
        bannerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)NavFragment.this.getActivity()).closeDrawer();
            }
        });

        banner.setLayoutParams(bannerLayoutParams);
        rowsLayout.addView(banner);
    }

    private void addRows(View rootView,LayoutInflater inflater,int[][] rows)
    {
        if (rootView == null)
            return ;

        ViewGroup rowsLayout = rootView.findViewById(R.id.drawerRows);

        for (int[] r : rows)
        {
            // Inflating against rowsLayout without attaching gives the row that parent's layout
            // params. It is then added explicitly.
            View row = inflater.inflate(r[0],rowsLayout,false);
            rowsLayout.addView(row);
            TextView textView = row.findViewById(R.id.rowText);
            textView.setText(r[2]);
            // TalkBack reads the label followed by the buttonSuffix string, so each row is
            // announced as a button.
            textView.setContentDescription(textView.getText().toString() + getActivity().getString(R.string.buttonSuffix));

            if (r[3] != -1)
            {
                ImageView imageView = row.findViewById(R.id.rowIcon);
                imageView.setImageResource(r[1]);
                row.setOnClickListener(new RowClickListener(r[3]));
            }
        }
    }

    /**
     * Does nothing unless SurveyManager reports a survey as due.
     */
    private void addSurveyRow(View rootView,LayoutInflater inflater)
    {
        if (!SurveyManager.isSurveyDue(getActivity()))
        {
            AppLog.logger.debug(NavFragment.class,"appendSurveyRow else");
            return ;
        }

        AppLog.logger.debug(NavFragment.class,"appendSurveyRow DRAWER_RES_ID_NEW_SURVEY");
        addRows(rootView,inflater,surveyRows);
    }

    /**
     * The survey row is removed only when there are more children than the banner plus the section
     * rows. For example, on API 26+ the drawer holds 1 + 9 = 10 views, and an 11th, the survey
     * row, is removed from the end.
     */
    private void removeSurveyRow(View rootView)
    {
        if (rootView == null)
            return ;

        ViewGroup rowsLayout = rootView.findViewById(R.id.drawerRows);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (rowsLayout.getChildCount() > rows26.length + 1)
            {
                AppLog.logger.debug(NavFragment.class,"removeSurveyRow");
                rowsLayout.removeViews(rowsLayout.getChildCount() - 1,1);
            }
        }
        else if (rowsLayout.getChildCount() > legacyRows.length + 1)
        {
            AppLog.logger.debug(NavFragment.class,"removeSurveyRow");
            rowsLayout.removeViews(rowsLayout.getChildCount() - 1,1);
        }
    }

    /**
     * Shows the progress dialog before starting the task. It cancels any task still running, so at
     * most one sync runs from this fragment.
     */
    private void startSurveySync()
    {
        OgcmnActivity applicationActivity = (OgcmnActivity) getActivity();

        if (applicationActivity != null && applicationActivity.isAlive())
        {
            DialogManager dialogs = applicationActivity.getDialogs();

            if (dialogs != null)
            {
                dialogs.showProgress(R.string.progressMessage,dismissListener);
                cancelSurveyTask();

                surveyTask = new SurveyTask();
                surveyTask.execute(new Void[0]);
            }
        }
    }

    private void cancelSurveyTask()
    {
        if (surveyTask != null)
        {
            // cancel(true) may interrupt the sync thread. ProgressTask.onCancelled then dismisses
            // the progress dialog.
            surveyTask.cancel(true);
            surveyTask = null;
        }
    }

    /**
     * Removes the survey row and adds it back only if a survey is still due, so the drawer never
     * holds more than one survey row. It returns early when the activity is not alive or the view
     * has not been created.
     */
    public void refreshDrawer()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        View rootView = getView();

        if (mainActivity == null || !mainActivity.isAlive() || rootView == null)
            return ;

        AppLog.logger.debug(NavFragment.class,"refreshDrawer");
        removeSurveyRow(rootView);
        addSurveyRow(rootView,(LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mainActivity.setupDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppLog.logger.debug(NavFragment.class,"onCreateView");

        // Only the empty drawer layout is built here. Its rows are added in onViewCreated, once
        // the activity is attached.
        rootView = inflater.inflate(R.layout.drawerFragment,container,false);
        AppLog.logger.debug(NavFragment.class,"onCreateView22d");
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        Log.e("TEST04","??????");
        super.onDestroy();
        rootView = null;
        // A sync running when the fragment is destroyed is cancelled, so its onPostExecute never
        // touches a dead view.
        cancelSurveyTask();
        dismissListener = null;
    }

    @Override
    public void onResume()
    {
        Log.e("TEST03","??????");
        super.onResume();
        initFragment();

        // The time comes from the surveyNextTime entry in the config preferences, in milliseconds.
        // Each resume while the current time is past it starts a new sync and cancels any sync
        // already running.
        long surveyTime = AppPrefs.getTimestamp(AppPrefs.getConfigPrefs(getActivity()), "surveyNextTime");

        if (System.currentTimeMillis() > surveyTime)
            startSurveySync();
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
        Log.e("TEST01","??????");
        Activity activity = getActivity();
        getView();

        if (activity == null || view == null)
            return ;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The order matters: the banner comes first, the sections next and the survey row last.
        // removeSurveyRow counts on the survey row being the final child.
        addBannerRow(view,inflater);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            addRows(view,inflater,rows26);
        else
            addRows(view,inflater,legacyRows);

        addSurveyRow(view,inflater);
    }

    /**
     * initFragment uses this as the screen name in the log on each resume.
     */
    @Override
    protected String getScreenName()
    {
        return null;
    }
}
