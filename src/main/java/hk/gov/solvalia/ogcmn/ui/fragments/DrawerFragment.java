/*
 * Builds the contents of a navigation drawer and keeps an optional survey entry at its end up to
 * date. onCreateView inflates an empty drawer shell, and onActivityCreated fills its menu
 * container in a fixed order: a header sized to a 16:9 box, the menu rows from a static table
 * chosen by API level, then the survey row if a new survey exists. Each time the fragment resumes
 * past the stored next-check time, a background task checks for surveys behind a loading dialog.
 * When the task finishes, refreshDrawer removes any survey row and re-adds it from the fresh
 * state. Row taps go to MainActivity, which either goes back or shows the chosen page.
 */
package hk.gov.solvalia.ogcmn.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;

import logging.Logger;
import res.Dimens;
import res.Drawables;
import res.Layouts;
import res.Strings;
import res.ViewIds;
import storage.Preferences;
import util.DeviceUtils;
import util.SurveyHelper;
import v4.LoadingDialog;

public class DrawerFragment extends BaseFragment {

    // Each row: { row layout, icon, title, page index (-1 for a section header) }
    private static final int[][] legacyMenuRows = new int[][] {
            { Layouts.menuRow,
                    Drawables.drawerItemIcon0, Strings.drawerItemTitle0, 0 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon1, Strings.drawerItemTitle1, 1 },
            { Layouts.menuSection,
                    0, Strings.drawerSectionTitle1, -1 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon2, Strings.drawerItemTitle2, 2 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon3, Strings.drawerItemTitle3, 3 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon4, Strings.drawerItemTitle4, 4 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon5, Strings.drawerItemTitle5, 5 },
            { Layouts.menuRowAlternate,
                    Drawables.drawerItemIcon6, Strings.drawerItemTitle6, 6 },
            { Layouts.menuSection,
                    0, Strings.drawerSectionTitle2, -1 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon7, Strings.drawerItemTitle7, 7 }
    };

    // Same rows without page 5, which is not offered on API 26 and later.
    private static final int[][] apiLevel26MenuRows = new int[][] {
            { Layouts.menuRow,
                    Drawables.drawerItemIcon0, Strings.drawerItemTitle0, 0 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon1, Strings.drawerItemTitle1, 1 },
            { Layouts.menuSection,
                    0, Strings.drawerSectionTitle1, -1 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon2, Strings.drawerItemTitle2, 2 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon3, Strings.drawerItemTitle3, 3 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon4, Strings.drawerItemTitle4, 4 },
            { Layouts.menuRowAlternate,
                    Drawables.drawerItemIcon6, Strings.drawerItemTitle6, 6 },
            { Layouts.menuSection,
                    0, Strings.drawerSectionTitle2, -1 },
            { Layouts.menuRow,
                    Drawables.drawerItemIcon7, Strings.drawerItemTitle7, 7 }
    };

    private static final int[][] surveyMenuRows = new int[][] {
            { Layouts.menuRow,
                    Drawables.drawerItemIcon8, Strings.drawerItemTitle8, 8 }
    };

    /**
     * Uses the same icon, title and page 8 as surveyMenuRows but the dedicated survey layout. It
     * is always appended after the regular rows, so removeSurveyRow can find it as the last child.
     */
    private static final int[][] surveyRow = new int[][] {
            { Layouts.surveyRow,
                    Drawables.drawerItemIcon8, Strings.drawerItemTitle8, 8 }
    };

    /**
     * Set each time addHeaderImage inflates the header; its click closes the drawer through
     * MainActivity.
     */
    ImageButton closeButton;

    /**
     * Holds at most one survey check at a time; cancelSurveyTask stops it and clears the field
     * before a new one starts and when the fragment is destroyed.
     */
    private AsyncTask<Void, Void, Void> surveyTask = null;
    /**
     * Passed to the loading dialog shown during a survey check and cleared in onDestroy.
     */
    private DismissKeyListener backKeyListener = new DismissKeyListener();

    /**
     * Click handler for a selectable row, bound to the page index from that row's fourth table
     * column.
     */
    private class MenuItemClickListener implements View.OnClickListener {
        private int itemId;

        public MenuItemClickListener(int id) {
            itemId = id;
        }

        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && activity.isActive()) {
                // Tapping the page that is already shown goes back instead of showing the same
                // page again.
                if (itemId == activity.getCurrentPage()) {
                    activity.onBackPressed();
                } else {
                    activity.showPage(itemId);
                }
            }
        }
    }

    /**
     * Inflates the drawer header and adds it as the first child of the menu container, with a
     * height of nine sixteenths of the drawer width.
     */
    private void addHeaderImage(View drawer, LayoutInflater inflater) {
        final Resources res = getResources();
        int originalWidth;

        if (DeviceUtils.isLargeScreen(getActivity())) {
            originalWidth = res.getDimensionPixelSize(Dimens.drawerWidth);
        } else {
            // On smaller screens the width is capped by the screen width minus the margin. For
            // example, with a 1000 px screen, a 200 px margin and an 800 px drawerWidth, the width
            // is min(800, 800) = 800.
            originalWidth = Math.min(res.getDisplayMetrics().widthPixels - res.getDimensionPixelSize(Dimens.drawerMargin),
                    res.getDimensionPixelSize(Dimens.drawerWidth));
        }
        // The float math is truncated to an int, so a width of 800 gives 450, and a width of 801
        // gives 450.5625, which becomes 450.
        final int originalHeight = (int) (9.0f * originalWidth / 16);
        Logger.INSTANCE.debug(DrawerFragment.class, "dimensions = " + originalWidth + "/" + originalHeight);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, originalHeight);

        ViewGroup menu = drawer.findViewById(ViewIds.menuContainer);
        // The view is not attached while inflating, so the explicit params set below take effect
        // when it is added to the menu.
        View headerView = inflater.inflate(Layouts.drawerHeader, menu, false);
        closeButton = headerView.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act = (MainActivity) getActivity();
                act.closeDrawer();
            }
        });
        headerView.setLayoutParams(params);
        menu.addView(headerView);
    }

    /**
     * Appends one view per table row. Column 0 is the layout, 1 the icon, 2 the title and 3 the
     * page index. Section headers, marked by -1, get only a title, with no icon and no click
     * listener.
     */
    private void addMenuRows(View drawer, LayoutInflater inflater, int[][] menuRows) {
        if (drawer == null) {
            return;
        }
        ViewGroup menu = drawer.findViewById(ViewIds.menuContainer);
        for (int[] menuRow : menuRows) {
            View rowView = inflater.inflate(menuRow[0], menu, false);
            menu.addView(rowView);
            TextView rowText = rowView.findViewById(ViewIds.rowText);
            rowText.setText(menuRow[2]);
            // Spoken description is the title followed by the button suffix string, so screen
            // readers announce rows as buttons.
            rowText.setContentDescription(rowText.getText().toString() + getActivity().getString(Strings.buttonSuffix));
            if (menuRow[3] != -1) {
                ImageView rowIcon = rowView.findViewById(ViewIds.rowIcon);
                rowIcon.setImageResource(menuRow[1]);
                rowView.setOnClickListener(new MenuItemClickListener(menuRow[3]));
            }
        }
    }

    /**
     * Adds the survey row only when SurveyHelper reports a new survey; otherwise the menu ends at
     * the regular rows.
     */
    private void addSurveyRow(View drawer, LayoutInflater inflater) {
        if (SurveyHelper.hasNewSurvey(getActivity())) {
            Logger.INSTANCE.debug(DrawerFragment.class, "appendSurveyRow DRAWER_RES_ID_NEW_SURVEY");
            addMenuRows(drawer, inflater, surveyRow);
        } else {
            Logger.INSTANCE.debug(DrawerFragment.class, "appendSurveyRow else");
        }
    }

    private void removeSurveyRow(View drawer) {
        if (drawer != null) {
            ViewGroup menu = drawer.findViewById(ViewIds.menuContainer);
            // The extra child is the header; anything beyond header and menu rows is the survey row.
            if (Build.VERSION.SDK_INT >= 26) {
                // With nine regular rows plus the header there are ten children, so an eleventh
                // child means a survey row is present and the last child is removed. The legacy
                // branch uses the same rule with ten rows, so a twelfth child is removed.
                if (menu.getChildCount() > (apiLevel26MenuRows.length + 1)) {
                    Logger.INSTANCE.debug(DrawerFragment.class, "removeSurveyRow");
                    menu.removeViews(menu.getChildCount() - 1, 1);
                }
            } else {
                if (menu.getChildCount() > (legacyMenuRows.length + 1)) {
                    Logger.INSTANCE.debug(DrawerFragment.class, "removeSurveyRow");
                    menu.removeViews(menu.getChildCount() - 1, 1);
                }
            }
        }
    }

    /**
     * Runs SurveyHelper.checkSurvey off the main thread. When it finishes, the drawer is rebuilt,
     * but only if the host activity is still active.
     */
    private class SurveyCheckTask extends BaseTask {
        private SurveyCheckTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SurveyHelper.checkSurvey(getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && activity.isActive()) {
                Logger.INSTANCE.debug(SurveyCheckTask.class, "onPostExecute");
                refreshDrawer();
                activity.updateDrawer();
            }
            onCancelled();
        }
    }

    /**
     * Any key on the loading dialog dismisses it. It returns false, so the key event is not
     * consumed.
     */
    private class DismissKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            dialogInterface.dismiss();
            y();
            return false;
        }
    }

    /**
     * Starts a check only when the host is active and has a loading dialog. The dialog is shown,
     * then any earlier task is cancelled, before the new task is created and run.
     */
    private void startSurveyTask() {
        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null && activity.isActive()) {
            LoadingDialog dialog = activity.getLoadingDialog();
            if (dialog != null) {
                dialog.show(Strings.progressMessage, backKeyListener);
                cancelSurveyTask();
                surveyTask = new SurveyCheckTask();
                surveyTask.execute();
            }
        }
    }

    private void cancelSurveyTask() {
        if (surveyTask != null) {
            // Passing true allows the running background thread to be interrupted.
            surveyTask.cancel(true);
            surveyTask = null;
        }
    }

    public DrawerFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        Logger.INSTANCE.debug(DrawerFragment.class, "onCreateView");
        // attachToRoot is false: the framework adds the returned drawer view to the container.
        return inflater.inflate(Layouts.drawerFragment, container, false);
    }

    /**
     * Cancels any pending survey check so it does not refresh a drawer that is being destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSurveyTask();
        backKeyListener = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        updateScreen();

        // The stored time is a millisecond timestamp compared with the current clock; a check runs
        // only once that time has passed.
        long surveyNextTime =
                Preferences.getLong(Preferences.getPreferences(getActivity()), "surveyNextTime");
        if (System.currentTimeMillis() > surveyNextTime) {
            startSurveyTask();
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    /**
     * Removing the old survey row before re-adding it means repeated refreshes leave at most one
     * survey row. Nothing happens if the activity is inactive or the view is gone.
     */
    public void refreshDrawer() {
        MainActivity activity = (MainActivity) getActivity();
        View hostView = getView();
        if (activity != null && activity.isActive() && hostView != null) {
            Logger.INSTANCE.debug(DrawerFragment.class, "refreshDrawer");
            removeSurveyRow(hostView);
            LayoutInflater inflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addSurveyRow(hostView, inflater);
            activity.updateDrawer();
        }
    }

    /**
     * Fills the drawer once both the activity and the fragment's view exist. The order of header,
     * rows, then survey row sets the child counts that removeSurveyRow checks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity ctx = getActivity();
        final View hostView = getView();
        if (ctx != null && hostView != null) {
            LayoutInflater inflater = (LayoutInflater)
                    ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addHeaderImage(hostView, inflater);
            // This API-level choice has to match the one in removeSurveyRow, or the child-count
            // check would compare against the wrong table length.
            if (Build.VERSION.SDK_INT >= 26) {
                addMenuRows(hostView, inflater, apiLevel26MenuRows);
            } else {
                addMenuRows(hostView, inflater, legacyMenuRows);
            }
            addSurveyRow(hostView, inflater);
        }
    }
}
