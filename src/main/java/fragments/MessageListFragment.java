/*
 * Shows the messages of one message type from a local database, kept in step with a server, with
 * search filtering, a rotating banner and an action mode for bulk delete and bulk mark read or
 * unread. Work runs in AsyncTasks held in the single currentTask slot. RefreshListTask fetches
 * message deltas, purges old rows, applies the server delete list and reloads messages and source
 * options, and its onPostExecute rebuilds the MessageListAdapter and re-checks saved selections.
 * DeleteMessagesTask and UpdateStatusTask use the same slot. The selectedIds and readIds sets are
 * shared with each adapter and saved in instance state, and the static nextSyncTime limits how
 * often any instance syncs with the server.
 */
package fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.MessageListAdapter;
import adapters.OptionAdapter;
import api.ApiDateUtils;
import api.MessageJson;
import api.ServerException;
import api.ServerSync;
import banner.BannerImageCallback;
import app.http.HttpClient;
import app.messagecategory.BaseFragment;
import app.db.MessageDatabase;
import app.db.SourceDatabase;
import app.dialog.DialogManager;
import app.imageloader.ImageLoader;
import options.SourceOption;
import logging.AppLog;
import app.session.Message;
import app.session.Source;
import app.prefs.AppPrefs;
import app.prefs.BannerPrefs;
import app.rennetia.AppUtils;
import app.rennetia.NotificationHelper;
import app.rennetia.SurveyManager;

import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.MsgDetailsActivity;
import hk.gov.solvalia.ogcmn.ui.activities.MsgRangeFilterActivity;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;
import hk.gov.solvalia.ogcmn.ui.widgets.BannerView;
import hk.gov.solvalia.ogcmn.ui.widgets.SearchToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MessageListFragment extends BaseFragment
        implements BannerView.BannerHost, SwipeRefreshLayout.OnRefreshListener, Filter.FilterListener, TextWatcher,
        AbsListView.MultiChoiceModeListener, SearchToolBar.SearchContainer {

    /**
     * Static, so every instance of this fragment shares it. A refresh syncs with the server only
     * when the current time is past this value. Zero forces the next refresh to sync, and a good
     * sync sets it to now plus 10 seconds. A ServerException, or a resume with a selection still
     * held, sets it to the 2445523200000L block value. refreshList, onRefresh and the daily-mute
     * checks set it back.
     */
    protected static long nextSyncTime = 0l;

    protected String screenName = null;
    /**
     * Holds 127 until onCreate replaces it with the STATE_LIST_MSGTYPE argument. It then limits
     * the database queries and the distinct-source lookup, and it is passed to the search toolbar.
     */
    protected byte msgType = 127;
    /**
     * Adapter row count seen after the last refresh. onPostExecute restores the scroll position
     * only when the new count equals this value, so an added or removed message sends the list
     * back to the top.
     */
    protected int messageCount = 0;
    /**
     * First visible row to scroll back to after a refresh. It is captured on save and before
     * opening details, and it is reset to 0 by pull-to-refresh, by typing a search and by bulk
     * delete.
     */
    protected int listViewPosition = 0;

    /**
     * Ids of the messages checked in action mode. Each adapter receives this set and
     * refreshActionMode and select-all read its size right after adapter calls, so the adapter
     * writes it. It is re-created in restoreState and set to null in onDestroy.
     */
    protected SortedSet selectedIds = null;
    /**
     * Read-state ids handed to each adapter and kept across instance state. An id is dropped here
     * when its message no longer appears after a refresh.
     */
    protected SortedSet readIds = null;

    /**
     * Title resource for the select-all menu item, either select_all or deselect_all.
     * onActionItemClicked compares the item's current title with select_all to choose between
     * selecting everything and ending the mode.
     */
    protected int selectAllTitleRes = R.string.select_all;

    /**
     * At most one refresh, delete or status task runs at a time. Each task sets this back to null
     * in onCancelled while it is still the current task, and startRefreshListTask starts nothing
     * while it is set.
     */
    protected AsyncTask currentTask = null;

    /**
     * Both bitmaps are decoded on the background thread by the first refresh for an allowed user
     * status. They are then passed to each new adapter and recycled in onDestroy.
     */
    protected Bitmap placeholderBitmap = null;
    protected Bitmap checkedBitmap = null;
    /**
     * Created once in onCreate and passed to each adapter the refresh builds.
     */
    protected CheckboxClickListener checkboxListener = null;

    /**
     * Non-null while the bulk-selection mode is shown. refreshList starts a refresh only when this
     * is null, and bulk delete and bulk status changes run only when it is set.
     */
    protected ActionMode actionMode = null;
    /**
     * True while the search toolbar is open. It sets the toolbar's visibility when the view is
     * rebuilt and picks the toggle label. It is saved in instance state.
     */
    protected boolean searching = false;

    /**
     * Rebuilt by every refresh in loadSources. The source picker and formatSource read it, and it
     * is null until the first refresh has loaded sources.
     */
    protected OptionAdapter sourceAdapter = null;
    protected SourceItemClickListener sourceClickListener = null;

    /**
     * Reads the toolbar's FilterCriteria and turns it into the search string that the adapter's
     * filter takes. A non-empty sourceIds string goes in as one list entry without splitting, and
     * an empty one passes a null list. It returns null when there is no view.
     */
    protected String buildSearchText() {
        View v = getView();
        if (v != null) {
            SearchToolBar searchBar = v.findViewById(R.id.search_toolbar);
            FilterCriteria fc = searchBar.getFilterCriteria();

            ArrayList<String> sources = null;
            if (!TextUtils.isEmpty(fc.sourceIds)) {
                sources = new ArrayList<>();
                sources.add(fc.sourceIds);
            }

            return MessageJson.buildSearchCriteria(fc.keywords, sources,
                    fc.startDate, fc.endDate, fc.msgType);
        }
        else {
            return null;
        }
    }

    /**
     * Returns null for a null view, for a list with no adapter yet, or for an adapter of another
     * type. Callers read null as "no list loaded" and skip their work.
     */
    protected MessageListAdapter getMessageAdapter(View v) {
        if (v!=null) {
            ListView messageList = v.findViewById(R.id.message_list);
            ListAdapter adapter = messageList.getAdapter();
            if (adapter!=null && (adapter instanceof MessageListAdapter)) {
                return (MessageListAdapter)adapter;
            }
        }
        return null;
    }

    /**
     * Both refresh layouts report to this fragment's onRefresh, so a pull works on the list and on
     * the empty view alike. Taps open message details, and check changes in multi-choice mode come
     * back through this fragment's listener methods.
     */
    protected void setupListView(View v) {
        SwipeRefreshLayout refreshLayout = setupRefreshLayout(v, R.id.message_refresh_layout);

        // the empty view has its own refresh layout
        SwipeRefreshLayout emptyRefreshLayout = setupRefreshLayout(v, R.id.empty_refresh_layout);

        ListView messageList = refreshLayout.findViewById(R.id.message_list);
        MessageItemClickListener itemListener = new MessageItemClickListener();
        messageList.setOnItemClickListener(itemListener);
        messageList.setMultiChoiceModeListener(this);
    }

    protected SwipeRefreshLayout setupRefreshLayout(View v, int id) {
        SwipeRefreshLayout refreshLayout = v.findViewById(id);
        refreshLayout.setColorSchemeResources(R.color.refresh_scheme);
        refreshLayout.setOnRefreshListener(this);
        return refreshLayout;
    }

    /**
     * Outside action mode, zeroing nextSyncTime makes the refresh sync with the server even inside
     * the 10-second throttle. In action mode it only redraws the rows, so the adapter and the
     * current selection are not replaced.
     */
    public void refreshList() {
        View v = getView();
        if (v!=null) {
            ListView listView = v.findViewById(R.id.message_list);
            if (actionMode==null) {
                nextSyncTime = 0l;
                startRefreshListTask();
            }
            else {
                listView.invalidateViews();
            }

            AppLog.logger.debug(MessageListFragment.class, "onRefreshRequested: listViewPostion = " + listViewPosition + " | actionMode "+String.valueOf(actionMode));
        }
    }

    /**
     * Confirms with the selection count formatted into confirm_bulk_delete. OK leads through
     * DeleteConfirmListener to deleteSelectedMessages, and Cancel does nothing. It returns without
     * a dialog when the activity is gone or when the view, dialogs or adapter is missing.
     */
    protected void showBulkDeleteDialog() {
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return;
        }

        View v = getView();
        if (v==null) {
            return;
        }

        DialogManager dialogs = oa.getDialogs();
        MessageListAdapter adapter = getMessageAdapter(v);
        if (dialogs==null || adapter==null) {
            return;
        }

        dialogs.showAlert(null, String.format(getString(R.string.confirm_bulk_delete), selectedIds.size()),
                android.R.string.ok, dialogs.wrapClickListener(new DeleteConfirmListener()),
                0, null,
                android.R.string.cancel, dialogs.wrapClickListener(null),
                dialogs.wrapKeyListener(null), true);
    }

    /**
     * Same shape as the delete dialog. statusFlag is the status written on OK, 1 for mark read and
     * 0 for mark unread as onActionItemClicked passes them. messageId here is a string resource
     * for the prompt, not a message id.
     */
    protected void showBulkStatusDialog(int statusFlag, int messageId) {
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return;
        }

        View v = getView();
        if (v==null) {
            return;
        }

        DialogManager dialogs = oa.getDialogs();
        MessageListAdapter adapter = getMessageAdapter(v);
        if (dialogs==null || adapter==null) {
            return;
        }

        dialogs.showAlert(null, String.format(getString(messageId), selectedIds.size()),
                android.R.string.ok, dialogs.wrapClickListener(new StatusChoiceListener(statusFlag)),
                0, null,
                android.R.string.cancel, dialogs.wrapClickListener(null),
                dialogs.wrapKeyListener(null), true);
    }

    /**
     * adapter.setSelected adds or removes messageId in selectedIds, which is why the counts are
     * read around it. With 3 left selected the title becomes "3 " plus the selected string and the
     * menu is prepared again. At 0 the mode finishes, which runs onDestroyActionMode.
     */
    protected void refreshActionMode(MessageListAdapter adapter, View item, String messageId, boolean checked) {

        int prevCount = selectedIds.size();

        adapter.setSelected(item, messageId, checked);

        int newCount = selectedIds.size();
        AppLog.logger.debug(MessageListFragment.class, "refreshActionMode: msgId " + messageId + " = "
                + prevCount + "/" + newCount + " / "+String.valueOf(actionMode));

        if (newCount>0) {
            updateModeTitle(newCount);
            // The menu is prepared again to refresh the mark read/unread and select-all state.
            if (actionMode!=null) {
                actionMode.invalidate();
            }
        }
        else {
            if (actionMode!=null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Takes the view as a parameter because onCreateView calls it before getView() returns the new
     * view.
     */
    protected void updateSearchToggleLabel(View v) {
        if (v==null) {
            return;
        }

        TextView tvSearchToggle = v.findViewById(R.id.search_toggle_label);
        tvSearchToggle.setText(searching ? R.string.search_toggle_on : R.string.search_toggle_off);
    }

    protected void resetSearchToolbar() {
        View v = getView();
        if (v!=null) {
            SearchToolBar searchBar = v.findViewById(R.id.search_toolbar);
            searchBar.resetCheckBoxes();
        }
    }

    /**
     * Both sets are re-created on every onCreate, so a saved bundle only adds ids to empty sets.
     * With no bundle, or with missing keys, searching stays false and the count and position stay
     * 0.
     */
    protected void restoreState(Bundle state) {
        // Synchronized because UpdateStatusTask and DeleteMessagesTask read and clear selectedIds
        // on a background thread while the UI thread changes it.
        readIds = Collections.synchronizedSortedSet(new TreeSet());
        selectedIds = Collections.synchronizedSortedSet(new TreeSet());
        if (state!=null) {
            selectAllTitleRes = state.getInt("STATE_SELECTUNCHECK_TITLE_RES", R.string.select_all);

            String[] selections = state.getStringArray("STATE_LIST_SELECTION");
            if (selections!=null && selections.length>0) {
                selectedIds.addAll(Arrays.asList(selections));
            }

            String[] readIdArray = state.getStringArray("STATE_READ_IDS");
            if (readIdArray!=null && readIdArray.length>0) {
                readIds.addAll(Arrays.asList(readIdArray));
            }

            searching = state.getBoolean("STATE_IS_SEARCHING");
            messageCount = state.getInt("STATE_MESSAGE_COUNT");
            listViewPosition = state.getInt("STATE_LISTVIEW_POSITION");
            AppLog.logger.debug(RefreshListTask.class, "restoreInstanceState: msgCnt = "+messageCount+" listViewPosition = "+listViewPosition);
        }

    }

    /**
     * The banner view is tagged with url, which the refresh takes from bannerInfo[1]. The image
     * comes from server_url plus "/banners/android/" plus fileName, so "a.png" loads
     * "<server_url>/banners/android/a.png". Setting this fragment as host routes the banner's
     * close, tracking and dialog calls back here.
     */
    protected void loadBanner(String url, String fileName) {
        View v = getView();
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return;
        }

        if (v==null) {
            return;
        }

        BannerView bv = v.findViewById(R.id.banner_view);
        bv.setBannerHost(this);
        bv.setTag(url);

        ImageLoader imgLoader = oa.getImageLoader();
        if (imgLoader!=null) {
            BannerImageCallback imgCallback = new BannerImageCallback(bv, imgLoader);
            imgLoader.displayImage(oa.getString(R.string.server_url) + "/banners/android/"+fileName, imgCallback);
        }
    }

    /**
     * Runs only while the action mode is active. Any running refresh is cancelled, and
     * DeleteMessagesTask takes the slot.
     */
    protected void deleteSelectedMessages() { // bulk delete
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return;
        }

        View v = getView();
        if (v==null) {
            return;
        }

        if (actionMode==null) {
            return;
        }

        // The ids are copied into a fixed list because the task clears selectedIds before it
        // refreshes.
        List<String> targetIds = Arrays.asList((String[]) selectedIds.toArray(new String[0]));
        setRefreshing(true);
        // Any running refresh is stopped first, so it does not run on beside the new task.
        cancelRefreshTask();
        currentTask = new DeleteMessagesTask(targetIds);
        currentTask.execute(new Void[0]);
    }

    /**
     * Same flow as bulk delete, except that UpdateStatusTask reads selectedIds itself on the
     * background thread.
     */
    protected void updateSelectedStatus(int statusFlag) {
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return;
        }

        View v = getView();
        if (v==null) {
            return;
        }

        if (actionMode==null) {
            return;
        }

        setRefreshing(true);
        cancelRefreshTask();
        currentTask = new UpdateStatusTask(statusFlag);
        currentTask.execute(new Void[0]);
    }

    /**
     * Starts nothing while currentTask is set, so calls from onResume, a pull and closing search
     * that overlap become one refresh. The spinner goes on here, and the task's onCancelled turns
     * it off.
     */
    protected void startRefreshListTask() {
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        View v = getView();

        AppLog.logger.debug(MessageListFragment.class, "startRefreshListTask a = "+String.valueOf(oa) + " v = "+String.valueOf(v));
        if (oa!=null && oa.isAlive() && v!=null && currentTask==null) {
            setRefreshing(true);
            currentTask = new RefreshListTask();
            currentTask.execute(new Void[0]);
        }
    }

    /**
     * Clearing the field at once means the cancelled task's later onCancelled sees currentTask !=
     * this and leaves the spinner and slot to whatever task is started next.
     */
    protected void cancelRefreshTask() {
        if (currentTask!=null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Does nothing when the fragment is detached, the count is 0 or no mode is shown. A count of 5
     * gives the title "5 " plus the selected string.
     */
    protected void updateModeTitle(int newCount) {

        AppLog.logger.debug(MessageListFragment.class, "updateModeTitle mode = "+String.valueOf(actionMode)+"/"+newCount);
        if (getHost()!=null && newCount>0 && actionMode!=null) {
            actionMode.setTitle(newCount + " " + getString(R.string.selected));
        }
    }

    /**
     * The activity is cast to MainActivity, so this only works under that host. Both layouts are
     * set because either the list or the empty view may be showing. Posting each change runs it on
     * the UI thread, even when the call comes from onCancelled.
     */
    protected void setRefreshing(boolean refreshing) {
        OgcmnActivity ma = (MainActivity)getActivity();
        if (ma==null || !ma.isAlive()) {
            return;
        }

        View v = getView();
        if (v==null) {
            return;
        }

        final SwipeRefreshLayout refreshLayout = v.findViewById(R.id.message_refresh_layout);
        refreshLayout.post(new Runnable() {
            public void run() {
                AppLog.logger.debug(MessageListFragment.class, "posted srl = "+String.valueOf(refreshLayout)+" | "+refreshing);
                refreshLayout.setRefreshing(refreshing);
            }
        });

        final SwipeRefreshLayout refreshLayout2 = v.findViewById(R.id.empty_refresh_layout);
        refreshLayout2.post(new Runnable() {
            public void run() {
                AppLog.logger.debug(MessageListFragment.class, "posted empty = "+String.valueOf(refreshLayout2)+" | "+refreshing);
                refreshLayout2.setRefreshing(refreshing);
            }
        });
    }

    /**
     * Only records the keyword for analytics. Filtering happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

        AppLog.logger.debug(MessageListFragment.class,"afterTextChanged: " + s + " | ");

        logEvent("User Exp. Category", "Advanced Search Keyword Action", s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Used by the banner and the search toolbar. It returns null once the activity is gone or no
     * longer alive.
     */
    @Override
    public DialogManager getDialogs() {
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return null;
        }

        return oa.getDialogs();
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }

    /**
     * Called when the banner is closed. It hides the banner view.
     */
    @Override
    public void onClose() {
        View v = getView();
        if (v==null) {
            return;
        }

        View bv = v.findViewById(R.id.banner_view);
        bv.setVisibility(View.GONE);
    }

    /**
     * Shows the source options built by the last refresh in a dialog, with value preselected. A
     * pick goes to SourceItemClickListener, which applies it to the toolbar and dismisses the
     * dialog. Before the first refresh has built sourceAdapter, no dialog is shown.
     */
    @Override
    public void openSourcePicker(String value) {
        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return;
        }

        DialogManager dialogs = oa.getDialogs();
        if (sourceAdapter!=null) {
            ListView lv = (ListView)View.inflate(oa, R.layout.source_list, null);
            lv.setAdapter(sourceAdapter);
            sourceAdapter.setSelectedValue(value);
            lv.setOnItemClickListener(sourceClickListener);
            dialogs.showAlertWithView(null, lv,
                    0, null,
                    0, null,
                    android.R.string.cancel, dialogs.wrapClickListener(null),
                    dialogs.wrapKeyListener(null), true);
        }
    }

    /**
     * With a loaded adapter the label comes from it. Otherwise the first id in the comma list is
     * looked up in SourceDatabase and named in the configured language, so "12,34" gives the name
     * of source "12". It returns null when the activity is gone or value is empty.
     */
    @Override
    public String formatSource(String value) {
        if (sourceAdapter!=null) {
            return sourceAdapter.labelFor(value);
        }
        else {
            OgcmnActivity oa = (OgcmnActivity)getActivity();
            if (oa==null || !oa.isAlive() || TextUtils.isEmpty(value)) {
                return null;
            }

            SourceDatabase db = SourceDatabase.getInstance(oa);
            String[] tokens = value.split(",");
            Source src = db.getSource(tokens[0]);
            SharedPreferences configPrefs = AppPrefs.getConfigPrefs(oa);
            String lang = AppPrefs.getStringOrNull(configPrefs, "lang");
            return src.getName(lang);
        }
    }

    /**
     * Opens MsgRangeFilterActivity with the toolbar's current start and end dates as epoch
     * milliseconds. A date that is missing or does not parse is left out of the bundle. The picked
     * range comes back to onActivityResult under request code 2000.
     */
    @Override
    public void openRangePicker() {
        View v = getView();
        if (v==null) {
            return;
        }

        SearchToolBar searchBar = v.findViewById(R.id.search_toolbar);
        FilterCriteria fc = searchBar.getFilterCriteria();

        AppLog.logger.debug(MessageListFragment.class, "showDateRangeInput: " + fc.toString());

        Intent newIntent = new Intent();
        newIntent.setClass(getContext(), MsgRangeFilterActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();

        Date startDate = ApiDateUtils.parseApiDate(fc.startDate);
        if (startDate!=null) {
            bundle.putLong("STATE_FILTER_CRITERIA_STARTDATE", startDate.getTime());
        }

        Date endDate = ApiDateUtils.parseApiDate(fc.endDate);
        if (endDate!=null) {
            bundle.putLong("STATE_FILTER_CRITERIA_ENDDATE", endDate.getTime());
        }

        newIntent.putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", bundle);

        startActivityForResult(newIntent, 2000);
    }

    //////////////////////////////////////////////////
    // SwipeRefreshLayout.OnRefreshListener

    @Override
    public void onRefresh() {
        // A pull always returns the list to the top. Only the block value is cleared, so a pull
        // within the 10-second throttle after a good sync reloads local data without a server
        // call.
        logEvent("User Exp. Category", "Refresh Message List Action", null);
        listViewPosition = 0;
        if (nextSyncTime==2445523200000L) {
            nextSyncTime = 0l;
        }
        startRefreshListTask();
    }

    //////////////////////////////////////////////////
    // ActionMode.Callback - bulk selection

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returns false while the fragment is detached.
        if (getHost()==null) {
            return false;
        }

        if (item.getItemId()== R.id.action_delete) {
            logEvent("User Exp. Category", "Bulk Delete Message Action", null);
            showBulkDeleteDialog();
            return true;
        }
        else if (item.getItemId() == R.id.action_mark) {
            // The title was set in onPrepareActionMode: mark_read when any selected message is
            // unread, otherwise mark_unread. Status 1 or 0 is chosen from that title.
            if (item.getTitle().equals(getString(R.string.mark_read))) {
                logEvent("User Exp. Category", "Mark Read Message (Bulk) Action", null);
                showBulkStatusDialog(1, R.string.confirm_mark_read);
            }
            else {
                logEvent("User Exp. Category", "Mark Unread Message (Bulk) Action", null);
                showBulkStatusDialog(0, R.string.confirm_mark_unread);
            }
            return true;
        }
        else if (item.getItemId() == R.id.action_select_all) {
            // setAllSelected fills selectedIds, and its size gives the number of list positions
            // checked from 0 upward. With 8 selected, rows 0 to 7 are checked and the title shows
            // 8. The title then switches to deselect_all and the menu is prepared again to show
            // it.
            if (item.getTitle().equals(getString(R.string.select_all))) {
                View v = getView();
                if (v!=null) {
                    MessageListAdapter adapter = getMessageAdapter(v);
                    int msgCount = 0;
                    if (adapter!=null) {
                        adapter.setAllSelected(true);
                        msgCount = selectedIds.size();
                    }
                    ListView messageList = v.findViewById(R.id.message_list);
                    for (int i=0; i<msgCount; i++) {
                        messageList.setItemChecked(i, true);
                    }
                    messageList.invalidateViews();
                    selectAllTitleRes = R.string.deselect_all;
                    if (msgCount>0) {
                        updateModeTitle(msgCount);
                    }
                    actionMode.invalidate();

                    logEvent("User Exp. Category", "Select All Message Action", null);
                }
                return true;
            }
            else {
                // Deselect all ends the mode. onDestroyActionMode then clears the adapter's
                // selection and the list's checked rows.
                AppLog.logger.debug(MessageListFragment.class, "finish in onActionItemClicked");
                selectAllTitleRes = R.string.select_all;
                mode.finish();

                logEvent("User Exp. Category", "Deselect All Message Action", null);
            }
        }
        return false;
    }

    //////////////////////////////////////////////////
    // Fragment

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Clears every message notification once the host activity is created, as this list is
        // shown.
        super.onActivityCreated(savedInstanceState);

        OgcmnActivity oa = (OgcmnActivity)getActivity();
        AppLog.logger.debug(MainActivity.class, "onActivityCreated: msgType = "+msgType+" | "+oa);
        NotificationHelper.cancelAllMessageNotifications(oa);
    }

    /**
     * Request 2000 carries the range picker's dates, which the toolbar applies only when the
     * result is OK with data. Request 3000 is the return from message details and refreshes
     * whatever the result code. Any other request goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==2000 && resultCode==Activity.RESULT_OK && data!=null) {
            View v = getView();
            if (v!=null) {
                SearchToolBar searchBar = v.findViewById(R.id.search_toolbar);
                searchBar.applyIntent(data);

                logEvent("User Exp. Category", "Advanced Search Timestamp Action", searchBar.getRangeLabel());
            }
            return;
        }

        if (requestCode==3000) {
            refreshList();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs arguments holding STATE_STATIC_SCREEN and STATE_LIST_MSGTYPE. restoreState runs first
     * so the sets exist before any view is built. The two listeners are made once and reused by
     * every adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        Bundle state = getArguments();
        screenName = state.getString("STATE_STATIC_SCREEN");
        msgType = state.getByte("STATE_LIST_MSGTYPE");

        setHasOptionsMenu(true);

        checkboxListener = new CheckboxClickListener();
        sourceClickListener = new SourceItemClickListener();
    }

    //////////////////////////////////////////////////
    // ActionMode.Callback - bulk selection

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Keeps the mode, then hides the activity toolbar and turns off pull-to-refresh and search
        // while selecting, and announces the change for accessibility. It returns true even when
        // the activity or view is missing, so the mode still starts.
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.message_action_mode, menu);
        actionMode = mode;

        MainActivity ma = (MainActivity)getActivity();
        View v = getView();
        if (ma==null || !ma.isAlive() || v==null) {
            return true;
        }

        ma.setToolbarVisible(false);
        SwipeRefreshLayout refreshLayout = v.findViewById(R.id.message_refresh_layout);
        refreshLayout.setEnabled(false);
        SearchToolBar searchBar = v.findViewById(R.id.search_toolbar);
        searchBar.setSearchEnabled(false);

        ma.announce("UTTERANCE_ID_CREATE_ACTIONMODE");

        logEvent("User Exp. Category", "Edit Message Action", null);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.message_list_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppLog.logger.debug(MessageListFragment.class, "onCreateView");

        // The toolbar's visibility comes from the saved searching flag. Search is enabled only
        // when no selection was restored; the null check covers a fragment whose sets were
        // cleared.
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        setupListView(view);

        updateSearchToggleLabel(view);

        SearchToolBar searchBar = view.findViewById(R.id.search_toolbar);
        searchBar.setContainer(this, msgType);
        searchBar.setVisibility(searching ? View.VISIBLE : View.GONE);
        searchBar.setSearchEnabled(selectedIds==null || selectedIds.size()==0);

        return view;
    }

    @Override
    public void onDestroy() {
        // The task is cancelled first so it does not rebuild the list while the fragment is torn
        // down. The sets and bitmaps are released after the superclass call.
        cancelRefreshTask();

        MessageListAdapter adapter = getMessageAdapter(getView());
        if (adapter!=null) {
            adapter.release();
        }

        super.onDestroy();

        if (selectedIds!=null) {
            AppLog.logger.debug(MessageListFragment.class, "clear in onDestroy");
            // Setting the field to null is what the background tasks check for (see
            // DeleteMessagesTask and the re-check loop).
            selectedIds.clear();
            selectedIds = null;
        }

        if (readIds!=null) {
            readIds.clear();
            readIds = null;
        }

        actionMode = null;

        if (placeholderBitmap!=null) {
            placeholderBitmap.recycle();
            placeholderBitmap = null;
        }

        if (checkedBitmap!=null) {
            checkedBitmap.recycle();
            checkedBitmap = null;
        }
    }

    //////////////////////////////////////////////////
    // ActionMode.Callback - bulk selection

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Undoes onCreateActionMode. It resets the select-all title, shows the toolbar, turns
        // search and pull-to-refresh back on, deselects every row in the adapter, clears the
        // list's checked rows, and restores the translucent status bar that onPrepareActionMode
        // cleared.
        AppLog.logger.debug(MessageListFragment.class, "onDestroyActionMode: "+mode);

        actionMode = null;
        selectAllTitleRes = R.string.select_all;

        View v = getView();
        MainActivity ma = (MainActivity)getActivity();
        if (ma==null || !ma.isAlive() || v==null) {
            return;
        }

        ma.setToolbarVisible(true);
        SearchToolBar searchBar = v.findViewById(R.id.search_toolbar);
        if (searchBar!=null) {
            searchBar.setSearchEnabled(true);
        }

        MessageListAdapter adapter = getMessageAdapter(v);
        if (adapter!=null) {
            adapter.setAllSelected(false);
        }

        SwipeRefreshLayout refreshLayout = v.findViewById(R.id.message_refresh_layout);
        if (refreshLayout!=null) {
            refreshLayout.setEnabled(true);
            ListView messageList = refreshLayout.findViewById(R.id.message_list);
            if (messageList!=null) {
                messageList.clearChoices();
                messageList.invalidateViews();
            }
        }

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getActivity().getWindow().setStatusBarColor(AppUtils.getColorCompat(getResources(), R.color.status_bar));

        ma.announce("UTTERANCE_ID_DESTROY_ACTIONMODE");
    }

    @Override
    public void onFilterComplete(int i) {
        // Called when the filter started in onTextChanged finishes, with the filtered count as i.
        // Redrawing the rows shows the filtered result.
        AppLog.logger.debug(MessageListFragment.class,"onFilterComplete: " + i);

        View v = getView();
        if (v!=null) {
            ListView lv = v.findViewById(R.id.message_list);
            if (lv!=null) {
                lv.invalidateViews();
            }
        }
    }

    //////////////////////////////////////////////////
    // AbsListView.MultiChoiceModeListener

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, final int position,
                                          long itemId, final boolean checked) {
        // Rows are found by their message-id tag. When the row has no view on screen, the method
        // returns before refreshActionMode runs.
        final View v = getView();
        AppLog.logger.debug(MessageListFragment.class, "onItemCheckedStateChanged v = "+String.valueOf(v));
        if (v==null) {
            return;
        }

        final ListView list = v.findViewById(R.id.message_list);
        final MessageListAdapter adapter = getMessageAdapter(v);
        AppLog.logger.debug(MessageListFragment.class, "onItemCheckedStateChanged  a = "+String.valueOf(adapter)+" / "+list.getCheckedItemCount());
        if (adapter==null) {
            return;
        }

        Message m = adapter.getItem(position);
        if (m==null) {
            return;
        }

        final String messageId = m.id;
        AppLog.logger.debug(MessageListFragment.class, "onItemCheckedStateChanged msgId "+messageId+" :"+position+" = "+checked);

        View targetView = list.findViewWithTag(m.id);
        if (targetView==null) {
            return;
        }

        final View checkbox = targetView.findViewById(R.id.message_checkbox);
        // The checkbox turns edge-on from 0 to -90 degrees in 250 ms. At that point the selection
        // changes and the rows redraw, so the new checkbox image appears. It then turns from 90
        // back to 0 in another 250 ms, a 500 ms flip in total.
        ObjectAnimator animator = ObjectAnimator.ofFloat(checkbox, "rotationY", 0, -90);
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                refreshActionMode(adapter, checkbox, messageId, checked);
                list.invalidateViews();

                ObjectAnimator animator2 = ObjectAnimator.ofFloat(checkbox, "rotationY", 90, 0);
                animator2.setDuration(250);
                animator2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing search hides and resets the toolbar. It clears the sync block when daily mute is
        // in effect and refreshes, so the new adapter is filtered with the reset criteria. Opening
        // shows a reset, enabled toolbar. Either way the label and the options menu are updated.
        if (item.getItemId()==R.id.action_search) {
            OgcmnActivity oa = (OgcmnActivity)getActivity();
            View v = getView();
            if (oa==null || !oa.isAlive() || v==null) {
                return true;
            }

            View filterView = v.findViewById(R.id.search_toolbar);
            if (filterView.getVisibility()==View.VISIBLE) {
                filterView.setVisibility(View.GONE);
                resetSearchToolbar();

                SharedPreferences prefs = AppPrefs.getConfigPrefs(oa);
                if (AppPrefs.isDailyMuteInEffect(prefs)) {
                    nextSyncTime = 0l;
                }
                startRefreshListTask();
                searching = false;
            }
            else {
                logEvent("User Exp. Category", "Advanced Search Action", null);

                filterView.setVisibility(View.VISIBLE);
                resetSearchToolbar();

                SearchToolBar searchBar = (SearchToolBar)filterView;
                searchBar.setSearchEnabled(true);

                searching = true;
            }
            updateSearchToggleLabel(v);
            getActivity().supportInvalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////////
    // ActionMode.Callback - bulk selection

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The mark item defaults to mark_unread and switches to mark_read when any selected
        // message is unread. Without a view or adapter it keeps the default.
        int markIndicator = R.string.mark_unread;
        int markIcon = R.drawable.ic_mark_unread;
        View v = getView();
        if (v!=null) {
            MessageListAdapter adapter = getMessageAdapter(v);
            if (adapter!=null) {
                boolean allReads = adapter.isAllSelectedRead();
                if (!allReads) {
                    markIndicator = R.string.mark_read;
                    markIcon = R.drawable.ic_mark_read;
                }
            }
        }
        menu.findItem(R.id.action_mark).setTitle(markIndicator).setIcon(markIcon);
        // MenuItem.setContentDescription exists from API 26, so older devices keep the title
        // alone.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            menu.findItem(R.id.action_mark).setContentDescription(getString(markIndicator) + getString(R.string.button_suffix));
            menu.findItem(R.id.action_delete).setContentDescription(getString(R.string.delete) + getString(R.string.button_suffix));
        }

        MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
        selectAllItem.setTitle(selectAllTitleRes);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            selectAllItem.setContentDescription(getString(selectAllTitleRes) + getString(R.string.button_suffix));
        }

        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null) {
            return false;
        }

        if (oa.isAlive()) {
            // Only on tablets does the select-all item's icon follow its title.
            if (AppUtils.isTablet(oa)) {
                selectAllItem.setIcon(selectAllTitleRes == R.string.deselect_all ? R.drawable.ic_deselect_all : R.drawable.ic_select_all);
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getActivity().getWindow().setStatusBarColor(AppUtils.getColorCompat(getResources(), R.color.status_bar));
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While the search toolbar is shown, the search icon is dimmed to alpha 0x40 of 0xff and
        // titled hide_search; otherwise it is full alpha and titled advanced_search.
        super.onPrepareOptionsMenu(menu);

        View v = getView();
        if (menu==null || v==null) {
            return;
        }

        View filterView = v.findViewById(R.id.search_toolbar);
        if (filterView==null) {
            return;
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem!=null) {
            if (searchItem.getIcon()!=null) {
                searchItem.getIcon().setAlpha(filterView.getVisibility()==View.VISIBLE ? 0x40 : 0xff);
            }
            searchItem.setTitle(filterView.getVisibility() == View.VISIBLE ?
                    R.string.hide_search : R.string.advanced_search);
        }
    }

    @Override
    public void onResume() {
        // A selection that survived sets the sync block, so this refresh reloads only local
        // messages and re-checks the kept ids. Otherwise daily mute clears the throttle so the
        // refresh syncs. The refresh then starts either way.
        super.onResume();

        AppLog.logger.debug(MessageListFragment.class, "onResume actionMode = "+String.valueOf(actionMode));

        OgcmnActivity oa = (OgcmnActivity)getActivity();
        if (oa==null || !oa.isAlive()) {
            return;
        }

        if (selectedIds!=null && selectedIds.size()>0) {
            nextSyncTime = 2445523200000L;
        }
        else {
            SharedPreferences prefs = AppPrefs.getConfigPrefs(oa);
            if (AppPrefs.isDailyMuteInEffect(prefs)) {
                nextSyncTime = 0l;
            }
        }
        startRefreshListTask();
    }

    /**
     * Writes the keys that restoreState reads. The list position is taken from the first visible
     * row at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("STATE_SELECTUNCHECK_TITLE_RES", selectAllTitleRes);
        state.putBoolean("STATE_IS_SEARCHING", searching);
        state.putStringArray("STATE_LIST_SELECTION", (String[]) selectedIds.toArray(new String[0]));
        state.putInt("STATE_MESSAGE_COUNT", messageCount);
        state.putStringArray("STATE_READ_IDS", (String[]) readIds.toArray(new String[0]));

        View v = getView();
        if (v!=null) {
            ListView list = v.findViewById(R.id.message_list);
            listViewPosition = list.getFirstVisiblePosition();
            state.putInt("STATE_LISTVIEW_POSITION", listViewPosition);
            AppLog.logger.debug(RefreshListTask.class, "onSaveInstanceState: msgCnt = "+messageCount+" listViewPosition = "+listViewPosition);

            // The list's checked rows are cleared. The saved ids are what onPostExecute checks
            // again after the next refresh.
            list.clearChoices();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Each text change rebuilds the search string from all toolbar criteria, not only the
        // text, and filters the adapter. The result comes back through onFilterComplete. The
        // position is reset so the next refresh does not scroll to a row from the unfiltered list.
        AppLog.logger.debug(MessageListFragment.class,"onTextChanged: " + s);
        View v = getView();
        if (v!=null) {
            String jsonText = buildSearchText();

            AppLog.logger.debug(MessageListFragment.class,"onTextChanged: " + jsonText);

            MessageListAdapter adapter = getMessageAdapter(v);
            if (adapter!=null) {
                adapter.getFilter().filter(jsonText, this);
                listViewPosition = 0;
            }
        }
    }

    /**
     * Screen name taken from the STATE_STATIC_SCREEN argument in onCreate.
     */
    @Override
    protected String getScreenName() {
        return screenName;
    }

    protected class DeleteConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteSelectedMessages();
        }
    }

    /**
     * doInBackground does the database and network work and leaves its results in these fields.
     * onPostExecute reads them on the UI thread. Steps after the server fetch check isCancelled,
     * so a cancelled task stops between steps.
     */
    protected class RefreshListTask extends AsyncTask<Void, Void, Void> {
        protected ArrayList messages = null;
        protected HashMap sourceMap = null;
        /**
         * Stays 200 unless a ServerException sets its code. onPostExecute hands it to
         * handleHttpError.
         */
        protected int errorCode = 200;
        /**
         * From BannerPrefs.getRandomBanner. loadBanner receives index 1 as the url and index 0 as
         * the file name.
         */
        protected String[] bannerInfo = null;

        /**
         * Moves the stored lastMsgTS forward to now minus 15 minutes when it is older, and never
         * moves it back. At 10:00, a stored 09:30 becomes 09:45 and a stored 09:50 stays. A
         * missing or unparseable value counts as epoch 0, so it is always advanced.
         */
        protected void adjustNextDelta(SharedPreferences prefs) {
            String lastMsgTSStr = AppPrefs.getStringOrNull(prefs, "lastMsgTS");
            Date lastMsgTS = ApiDateUtils.parseApiDate(lastMsgTSStr);
            if (lastMsgTS==null) {
                lastMsgTS = new Date(0l);
            }
            long correctedValue = System.currentTimeMillis() - 900000L;
            AppLog.logger.debug(RefreshListTask.class, "correctNextMessageDeltaStart: correctedValue = "+correctedValue+" | lastMsgQueryTs = "+lastMsgTS.getTime()+" | "+"lastMsgQueryTsStr = "+lastMsgTSStr);
            if (correctedValue>lastMsgTS.getTime()) {
                AppPrefs.updateLastMsgTimestamp(prefs, ApiDateUtils.formatApiDate(new Date(correctedValue)));
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            AppLog.logger.debug(RefreshListTask.class, "doInBackground timing start - " + System.currentTimeMillis());
            OgcmnActivity a = (OgcmnActivity) getActivity();
            if (a!=null && a.isAlive()) {
                SharedPreferences configPrefs = AppPrefs.getConfigPrefs(a);
                String userStatus = AppPrefs.getStringOrNull(configPrefs, "status");
                Log.d("TEST","doInBackground timing start - "+System.currentTimeMillis()+" -"+userStatus);
                // Only users whose stored status is "R" or "TUF" get a sync or reload. For any
                // other status the fields stay at their defaults.
                if ("R".equals(userStatus) || "TUF".equals(userStatus)) {
                    if (placeholderBitmap == null) {
                        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.message_placeholder);
                    }
                    if (checkedBitmap==null) {
                        checkedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.message_fallback);
                    }

                    MessageDatabase db = MessageDatabase.getInstance(a);
                    // Count before any change. It is compared after the sync, the purge and the
                    // delete list, and the widgets are refreshed once if any step changed it. For
                    // example, 50 before and 55 after the sync marks a change.
                    int msgCnt = db.countMessages();
                    boolean countChanged = false;
                    boolean networkAvailable = getMessageDeltaFromServer(configPrefs);
                    countChanged |= msgCnt != db.countMessages();

                    AppLog.logger.debug(getClass(), "doInBackground 1: networkAvailable = "+networkAvailable+" this = "+this);

                    db.purgeExpired();
                    countChanged |= msgCnt != db.countMessages();

                    AppLog.logger.debug(RefreshListTask.class, "doInBackground 2: networkAvailable = "+networkAvailable);

                    // The survey check runs only when the server fetch succeeded or was skipped by
                    // the throttle.
                    if (!isCancelled() && networkAvailable) {
                        AppLog.logger.debug(RefreshListTask.class, "doInBackground 3a");
                        SurveyManager.checkAndRefresh(a);
                    }
                    if (!isCancelled()) {
                        AppLog.logger.debug(RefreshListTask.class, "doInBackground 3b: networkAvailable = "+networkAvailable);
                        processDeleteList(a, configPrefs, networkAvailable);
                        countChanged |= msgCnt != db.countMessages();
                    }
                    if (countChanged) {
                        MsgListAppWidgetProvider.refreshWidgets(a);
                    }

                    if (!isCancelled()) {
                        AppLog.logger.debug(RefreshListTask.class, "doInBackground 3c: networkAvailable = "+networkAvailable);
                        // Only the message type is set, so every message of that type is loaded.
                        // The search filter is applied later by the adapter in onPostExecute.
                        FilterCriteria criteria = new FilterCriteria();
                        criteria.msgType = msgType;
                        messages = db.getMessages(criteria);
                    }
                    if (!isCancelled()) {
                        Log.d("TEST", "doInBackground: msgCnt = "+msgCnt+"/"+messages.size());
                        AppLog.logger.debug(RefreshListTask.class, "doInBackground: msgCnt = "+msgCnt+"/"+messages.size());
                        loadSources(a, AppPrefs.getStringOrNull(configPrefs, "lang"));
                    }

                    Log.d("TEST", "doInBackground 4: networkAvailable = "+networkAvailable);
                    AppLog.logger.debug(RefreshListTask.class, "doInBackground 4: networkAvailable = "+networkAvailable);
                    if (!isCancelled()) {
                        if (networkAvailable) {
                            loadBanners(a);
                        }
                        // A banner is picked from the stored banners even when the server could
                        // not be reached.
                        bannerInfo = BannerPrefs.getRandomBanner(a);
                    }
                }
            }
            AppLog.logger.debug(RefreshListTask.class, "doInBackground timing end - " + System.currentTimeMillis());
            return null;
        }

        /**
         * Returns true without a fetch while nextSyncTime has not passed, so true means "no
         * failure", not "fetched". It fetches while each batch is full at 100. For example,
         * batches of 100, 100 and 37 take three calls and stop. lastMsgTS is advanced after each
         * batch from results[1], converted from ISO to the API date format.
         */
        protected boolean getMessageDeltaFromServer(SharedPreferences configPrefs) {
            OgcmnActivity a = (OgcmnActivity)getActivity();
            AppLog.logger.debug(RefreshListTask.class, "getMessageDeltaFromServer: nextDelta = "+nextSyncTime+" | now = "+System.currentTimeMillis()+" | "+this);
            if (a!=null && a.isAlive() && System.currentTimeMillis()>nextSyncTime) {
                String lang = AppPrefs.getStringOrNull(configPrefs, "lang");
                MessageDatabase db = MessageDatabase.getInstance(a);
                int nextBatchSize = 100;

                try {
                    while (nextBatchSize >= 100 && !isCancelled()) {
                        Object[] results = ServerSync.fetchMessages(a, lang);
                        ArrayList msgList = (ArrayList) results[0];
                        nextBatchSize = msgList.size();
                        if (nextBatchSize > 0) {
                            int insertResult = db.overwriteMessages(msgList);
                            AppLog.logger.debug(RefreshListTask.class, "getMessageDeltaFromServer: insertResult = " + insertResult);
                        }
                        if (results.length>1) {
                            String lastMsgTS = (String) results[1];
                            if (!TextUtils.isEmpty(lastMsgTS)) {
                                AppPrefs.updateLastMsgTimestamp(configPrefs, ApiDateUtils.isoToApiDate(lastMsgTS));
                            }
                        }
                    }
                    // On success the throttle is set 10 seconds ahead and lastMsgTS is advanced to
                    // at least now minus 15 minutes.
                    nextSyncTime = System.currentTimeMillis() + 10000L;
                    adjustNextDelta(configPrefs);
                    return true;

                } catch (ServerException e) {
                    AppLog.logger.log(Log.WARN, RefreshListTask.class, "getMessageDeltaFromServer: " + e.code, e);
                    errorCode = e.code;
                    // a far-future time keeps later refreshes from syncing
                    nextSyncTime = 2445523200000L;
                } catch (Exception e) {
                    // Other exceptions leave nextSyncTime unchanged, so the next refresh tries the
                    // server again.
                    AppLog.logger.log(Log.WARN, RefreshListTask.class, "getMessageDeltaFromServer: ", e);
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The old adapter is detached before it is released, so the list never draws from a
            // released adapter. The new adapter shares selectedIds and readIds, and the current
            // search string is applied to it at once.
            AppLog.logger.debug(RefreshListTask.class, "onPostExecute timing start - " + System.currentTimeMillis());
            OgcmnActivity a = (OgcmnActivity)getActivity();
            View v = getView();
            if (a!=null && a.isAlive() && v!=null) {

                if (bannerInfo!=null && bannerInfo.length>0) {
                    loadBanner(bannerInfo[1], bannerInfo[0]);
                }

                ListView messageList = v.findViewById(R.id.message_list);
                MessageListAdapter oldAdapter = getMessageAdapter(v);
                messageList.setAdapter(null);
                if (oldAdapter!=null) {
                    oldAdapter.release();
                }

                MessageListAdapter newMessageListAdapter = new MessageListAdapter(a, placeholderBitmap, checkedBitmap,
                        checkboxListener, a.getIconLoader(), sourceMap, messages, selectedIds, readIds);

                messageList.setEmptyView(v.findViewById(R.id.empty_refresh_layout));
                messageList.setAdapter(newMessageListAdapter);
                newMessageListAdapter.getFilter().filter(buildSearchText());

                AppLog.logger.debug(RefreshListTask.class, "onPostExecute: msgCnt = "+messageCount+"/"+newMessageListAdapter.getCount()+" listViewPosition = "+listViewPosition);
                // The position is restored only when the count matches and the row exists. With 40
                // rows before and after and position 12, the list goes to row 12. With 41 rows,
                // messageCount becomes 41 and the list starts at the top.
                if (messageCount==newMessageListAdapter.getCount() && (listViewPosition>=0 && listViewPosition<newMessageListAdapter.getCount())) {
                    AppLog.logger.debug(RefreshListTask.class, "onPostExecute: smoothScrollToPosition called: msgCnt = "+messageCount+"/"+newMessageListAdapter.getCount()+"/"+listViewPosition);
                    messageList.setSelectionFromTop(listViewPosition, 0);
                }
                else {
                    messageCount = newMessageListAdapter.getCount();
                }

                AppLog.logger.debug(RefreshListTask.class, "onPostExecute: selections = "+selectedIds+"/"+messageList.getCheckedItemCount());
                // re-check the selected messages in the new adapter; a selected message that is
                // no longer in the list (purged or deleted on the server) leaves the selection
                if (selectedIds !=null && selectedIds.size()>0) {
                    int selectedCount = 0;
                    // Works on an array copy because the loop removes ids from the set.
                    for (String id : (String[]) selectedIds.toArray(new String[0])) {
                        int position = newMessageListAdapter.indexOfMessageId(id);
                        if (position<0) {
                            selectedIds.remove(id);
                            readIds.remove(id);
                        }
                        else if (selectedIds.contains(id)) {
                            messageList.setItemChecked(position, true);
                            selectedCount++;
                        }
                        // onDestroy may have set selectedIds to null while the loop runs.
                        if (selectedIds ==null) {
                            break;
                        }
                    }
                    // The title is set to the number of rows actually re-checked.
                    updateModeTitle(selectedCount);
                }
                DialogManager dialogs = a.getDialogs();
                if (dialogs !=null) {
                    dialogs.handleHttpError(errorCode);
                }
            }

            // A task that finishes normally does not get onCancelled from AsyncTask, so it is
            // called here to turn off the spinner and free the slot.
            onCancelled();

            AppLog.logger.debug(RefreshListTask.class, "onPostExecute timing end - " + System.currentTimeMillis());
        }

        /**
         * When the server is reachable, the trash config is refreshed at most every 2 hours. With
         * the last sync 90 minutes ago it is skipped. The stored comma-separated delete list is
         * then applied even when offline, writing the same 255 status that bulk delete uses.
         */
        protected void processDeleteList(OgcmnActivity a, SharedPreferences configPrefs, boolean networkAvailable) {
            if (networkAvailable) {
                SharedPreferences prefs = AppPrefs.getConfigPrefs(a);
                long lastTrashConfigSyncTs = AppPrefs.getTimestamp(prefs, "serverMsgDeleteListTimestamp");
                long delta = System.currentTimeMillis() - lastTrashConfigSyncTs;
                if (delta >= 7200000L) {
                    ServerSync.updateTrashConfig(a);
                }
            }
            String serverDeleteList = AppPrefs.getStringOrNull(configPrefs, "serverMsgDeleteList");
            if (!TextUtils.isEmpty(serverDeleteList)) {
                String[] deleteIds = serverDeleteList.split(",");
                AppLog.logger.debug(RefreshListTask.class, "processServerDeleteList: deleteList = "+serverDeleteList);
                List<String> ids = Arrays.asList(deleteIds);

                MessageDatabase db = MessageDatabase.getInstance(getContext());
                db.setStatus(ids, 255);
            }
        }

        /**
         * Groups the sources used by this type's messages by their label in the given language, so
         * two ids with the same name become one option holding both ids. Ids with no Source entry
         * are skipped. The sorted options replace sourceAdapter, and the toolbar's current source
         * is preselected.
         */
        protected void loadSources(OgcmnActivity activity, String lang) {
            SourceDatabase db = SourceDatabase.getInstance(activity);
            sourceMap = db.getAllSources();
            MessageDatabase msgDb = MessageDatabase.getInstance(activity);
            ArrayList<String> srcIds = msgDb.getDistinctSources(msgType);
            HashMap<String, SourceOption> optionMap = new HashMap<>();
            for (String srcId : srcIds) {
                Source src = sourceMap != null ? (Source) sourceMap.get(srcId) : null;
                if (src != null) {
                    Log.d("TEST??>>", srcId + "," + src.id);
                    String label = src.getName(lang);
                    SourceOption option = optionMap.get(label);
                    if (option == null) {
                        option = new SourceOption(src.id, label);
                    }
                    else {
                        option.addSource(src.id);
                    }
                    optionMap.put(label, option);
                }
            }
            if (!isCancelled()) {
                Collection options = optionMap.values();
                SourceOption[] optionArray = (SourceOption[])options.toArray(new SourceOption[options.size()]);
                // Sorted using SourceOption's natural ordering.
                Arrays.sort(optionArray);
                sourceAdapter = new OptionAdapter(getContext(), optionArray);
            }

            View v = getView();
            if (!isCancelled() && v!=null) {
                SearchToolBar searchbar = v.findViewById(R.id.search_toolbar);
                if (searchbar != null) {
                    FilterCriteria criteria = searchbar.getFilterCriteria();
                    sourceAdapter.setSelectedValue(criteria.sourceIds);
                }
            }
        }

        /**
         * Fetches the banner list only when BannerPrefs says it is due, and saves the parsed
         * banners. It returns false on an empty response or an exception, and true when nothing
         * was due.
         */
        protected boolean loadBanners(OgcmnActivity a) {
            boolean refreshed = true;
            if (BannerPrefs.shouldFetchBanners(a) && !isCancelled()) {
                try {
                    String jsonText = HttpClient.fetchString(a, a.getString(R.string.server_url) + "/banners/android.json", AppLog.requestConfig, AppLog.logger);
                    if (!TextUtils.isEmpty(jsonText)) {
                        BannerPrefs.saveBanners(a, MessageJson.parseBanners(jsonText));
                    }
                    else {
                        refreshed = false;
                    }
                } catch (Exception e) {
                    AppLog.logger.log(Log.INFO, RefreshListTask.class, "Adv failed", e);
                    refreshed = false;
                }
            }
            return refreshed;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task cancelled and replaced calls this late; it leaves the new task's spinner and
            // field alone.
            if (currentTask==this) {
                setRefreshing(false);
                currentTask = null;
            }
        }

    }

    /**
     * Writes statusFlag for every selected id, updates the adapter's read state and refreshes the
     * widgets in the background. onPostExecute then redraws the rows. On tablets it also prepares
     * the action mode again, so the mark item reflects the new state.
     */
    protected class UpdateStatusTask extends AsyncTask<Void, Void, Void> {
        protected int statusFlag;

        UpdateStatusTask(int statusFlag) {
            this.statusFlag = statusFlag;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            OgcmnActivity a = (OgcmnActivity)getActivity();
            if (a==null) {
                return null;
            }

            View v = getView();
            if (v==null) {
                return null;
            }

            MessageListAdapter adapter = getMessageAdapter(v);
            if (adapter==null) {
                return null;
            }

            if (selectedIds !=null && selectedIds.size()>0) {
                // The ids are copied from the set at this moment, so changes to the selection made
                // later do not affect this write.
                List<String> targetIds = Arrays.asList((String[]) selectedIds.toArray(new String[0]));
                MessageDatabase db = MessageDatabase.getInstance(a);
                db.setStatus(targetIds, statusFlag);
                adapter.updateReadState(targetIds, statusFlag);
                MsgListAppWidgetProvider.refreshWidgets(a);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            AppLog.logger.debug(UpdateStatusTask.class, "onPostExecute: statusFlag = "+statusFlag);
            OgcmnActivity a = (OgcmnActivity)getActivity();
            View v = getView();
            if (a!=null && a.isAlive() && v!=null) {

                BaseAdapter adapter = getMessageAdapter(v);
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
                ListView messageList = v.findViewById(R.id.message_list);
                messageList.invalidateViews();

                if (actionMode!=null && AppUtils.isTablet(a)) {
                    actionMode.invalidate();
                }
            }

            // Called directly, as in RefreshListTask, to stop the spinner and free the slot after
            // a normal finish.
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task cancelled and replaced calls this late; it leaves the new task's spinner and
            // field alone.
            if (currentTask==this) {
                setRefreshing(false);
                currentTask = null;
            }
        }

    }

    /**
     * A tap marks the message read (status 1) and refreshes the widgets before anything else. It
     * then opens details and returns under request 3000, which triggers refreshList. The first
     * visible row is recorded so that refresh can scroll back when the count is unchanged.
     */
    protected class MessageItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String messageId = (String)view.getTag();
            AppLog.logger.debug(MessageItemClickListener.class, "onItemClick msgId = "+messageId);

            View v = getView();
            if (v==null) {
                return;
            }

            MessageListAdapter adapter = getMessageAdapter(v);
            if (adapter==null) {
                return;
            }

            if (TextUtils.isEmpty(messageId)) {
                return;
            }

            ArrayList targetIds = new ArrayList();
            targetIds.add(messageId);
            MessageDatabase db = MessageDatabase.getInstance(getActivity());
            db.setStatus(targetIds, 1);
            MsgListAppWidgetProvider.refreshWidgets(getContext());

            int msgPosition = adapter.indexOfMessageId(messageId);
            // A message the adapter cannot find is still marked read, but no details screen opens.
            if (msgPosition<0) {
                return;
            }

            logEvent("User Exp. Category", "Enter Message Details Action", null);

            Intent newIntent = new Intent();
            newIntent.setClass(getContext(), MsgDetailsActivity.class);

            Bundle bundle = new Bundle();
            // Passes the adapter's getItemIds() as the "id" list, along with the position of
            // the clicked message.
            bundle.putStringArrayList("id", adapter.getItemIds());

            bundle.putInt("STATE_MSG_POSITION", msgPosition);
            newIntent.putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", bundle);
            AppLog.logger.debug(MessageItemClickListener.class, "onItemClick msgId = "+messageId+" | position = "+msgPosition);

            ListView messageList = v.findViewById(R.id.message_list);
            listViewPosition = messageList.getFirstVisiblePosition();
            startActivityForResult(newIntent, 3000);
        }
    }

    /**
     * Builds on RefreshListTask, so after deleting, the same refresh steps and onPostExecute
     * rebuild the list, and the inherited onCancelled frees the slot. It then finishes the action
     * mode. With an empty id list nothing is written and the refresh body is skipped.
     */
    protected class DeleteMessagesTask extends RefreshListTask {

        protected List pendingMsgIds;

        DeleteMessagesTask(List pendingMsgIds) {
            super();
            this.pendingMsgIds = pendingMsgIds;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            OgcmnActivity a = (OgcmnActivity)getActivity();
            if (a==null) {
                return null;
            }
            if (pendingMsgIds !=null && pendingMsgIds.size()>0) {
                MessageDatabase db = MessageDatabase.getInstance(a);
                // Deletion writes status 255 rather than removing rows, the same status the server
                // delete list applies.
                db.setStatus(pendingMsgIds, 255);
                AppLog.logger.debug(DeleteMessagesTask.class, "clear in doInBackground");
                MsgListAppWidgetProvider.refreshWidgets(a);
                // Cleared before the refresh runs, so the rebuilt adapter starts with no
                // selection. onDestroy may have dropped the set meanwhile.
                SortedSet ids = selectedIds;
                if (ids!=null) {
                    ids.clear();
                }
                listViewPosition = 0;
                // Runs the full refresh, including a server sync when nextSyncTime has passed.
                super.doInBackground();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The list is rebuilt and the slot freed first. Finishing the mode afterwards runs
            // onDestroyActionMode, which restores the toolbar and search.
            super.onPostExecute(unused);
            AppLog.logger.debug(DeleteMessagesTask.class, "finish in onPostExecute");
            if (actionMode!=null) {
                actionMode.finish();
            }
        }

    }

    /**
     * Ignores positions outside the adapter. The chosen option's value goes to the toolbar as the
     * STATE_FILTER_CRITERIA_SOURCE extra, through the same applyIntent path as the range picker's
     * result. The picker dialog is then dismissed.
     */
    class SourceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            View v = getView();
            if (v==null) {
                return;
            }

            if (sourceAdapter==null || position<0 || position>=sourceAdapter.getCount()) {
                return;
            }

            SourceOption option = (SourceOption)(sourceAdapter.getItem(position));
            sourceAdapter.setSelectedValue(option.getValue());

            Intent data = new Intent();
            data.putExtra("STATE_FILTER_CRITERIA_SOURCE", option.getValue());
            SearchToolBar searchBar = v.findViewById(R.id.search_toolbar);
            searchBar.applyIntent(data);

            logEvent("User Exp. Category", "Advanced Search Source Action", searchBar.getSourceLabel());

            DialogManager dialogs = getDialogs();
            if (dialogs!=null) {
                dialogs.dismissDialog();
            }
        }
    }

    /**
     * The checkbox's direct parent must be the row view tagged with the message id. The current
     * state is read from selectedIds, and the list's checked state is flipped. In multi-choice
     * mode that change comes back through onItemCheckedStateChanged, which animates and updates
     * the selection.
     */
    protected class CheckboxClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            View fragmentView = getView();
            if (fragmentView==null) {
                return;
            }

            ViewParent top = v.getParent();
            if (top instanceof View) {
                String messageId = (String)(((View)top).getTag());
                if (TextUtils.isEmpty(messageId)) {
                    return;
                }

                MessageListAdapter adapter = getMessageAdapter(fragmentView);
                if (adapter==null) {
                    return;
                }

                boolean checked = selectedIds.contains(messageId);

                int position = adapter.indexOfMessageId(messageId);
                if (position>=0) {
                    ListView list = fragmentView.findViewById(R.id.message_list);
                    list.setItemChecked(position, !checked);
                }
            }
        }
    }

    /**
     * Carries the chosen status, 1 or 0, from the confirm dialog to updateSelectedStatus.
     */
    class StatusChoiceListener implements DialogInterface.OnClickListener {

        private int statusFlag;

        StatusChoiceListener(int statusFlag) {
            this.statusFlag = statusFlag;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            updateSelectedStatus(statusFlag);
        }
    }
}
