/*
 * Shows message categories as a tree that the user can check, uncheck, expand and collapse, and
 * sends the chosen values to a server. Loading starts once the activity exists: a background task
 * fetches categories, overwrites the local CategoryDatabase and builds TreeNode objects into its
 * own maps, then on the UI thread hands them to categoryViews and adds the root's children to the
 * screen. Clicks change node values through TreeValueHelper and record them in dirtyMap, and
 * isDirty compares the tree with the database to decide whether the save sheet shows. dirtyMap and
 * expandCollapseMap outlive recreation through the saved instance state, and currentTask keeps at
 * most one load or save running.
 */
package app.messagecategory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import api.AlarmScheduler;
import api.ApiDateUtils;
import api.CryptoUtils;
import api.MessageJson;
import api.ServerException;
import api.ServerSync;
import app.db.CategoryDatabase;
import app.dialog.DialogManager;
import logging.AppLog;
import app.session.Category;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import app.tree.TreeNode;
import app.rennetia.AppUtils;
import app.rennetia.NotificationHelper;
import app.rennetia.TreeValueHelper;

import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.ui.widgets.OgcmsResponseView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CategoryFragment extends BaseFragment {

	/**
	 * Bundle keys for the two maps that onSaveInstanceState writes and restoreState reads back.
	 */
	private static final String STATE_DIRTY_MAP = "STATE_DIRTY_MAP";
	private static final String STATE_EXPAND_COLLAPSE_MAP = "STATE_EXPAND_COLLAPSE_MAP";
	
    /**
     * Lazily decoded check icons, indexed by node value minus one, so value 1 uses index 0; see
     * getStateBitmap.
     */
    private Bitmap[] iconBitmaps = null;
    private Bitmap expandBitmap = null;
    private Bitmap collapseBitmap = null;
    private View.OnClickListener expandClickListener = null;
    private View.OnClickListener categoryClickListener = null;

    /**
     * Maps each category id to its TreeNode, including the synthetic root under id "0"; null until
     * a load result is shown and again after releaseCategories.
     */
    private HashMap categoryViews = null;
    /**
     * Byte values the user has changed, keyed by category id; reapplied to a freshly built tree by
     * applyNodeStates and cleared after a successful save.
     */
    private HashMap dirtyMap = null;
    /**
     * Expanded flag per group id, kept so that expand and collapse choices survive a reload or
     * recreation.
     */
    private HashMap expandCollapseMap = null;

    private final View.OnClickListener saveClickListener = new SaveClickListener();
    /**
     * The running load or save task; cancelTask stops it before another starts, so two tasks never
     * race on categoryViews.
     */
    private AsyncTask<Void, ?, Void> currentTask = null;

    /**
     * Reuses the existing map object when there is one, so the caller always gets an empty
     * non-null map to fill.
     */
    private HashMap resetCategoryViews() {
        if (categoryViews == null) {
            categoryViews = new HashMap();
        } else {
            categoryViews.clear();
        }
        return categoryViews;
    }

    /**
     * The save button lives inside the category_list_layout_scroll sheet, the same view
     * setListVisible toggles, so the save control shows only while isDirty reports changes.
     */
    private void initViews(View v) {
        View contentSheet = v.findViewById(R.id.category_list_layout_scroll);
        contentSheet.setTag(Boolean.FALSE);
        contentSheet.findViewById(R.id.save_button).setOnClickListener(saveClickListener);
    }

    private void scrollToTop() {
        final View v = getView();
        if (v != null) {
            ScrollView scrollView = v.findViewById(R.id.category_list_scroll);
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Restores only the maps whose bundles exist; onCreate then fills any still-null map with an
     * empty one.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	Bundle bundle = savedInstanceState.getBundle(STATE_DIRTY_MAP);
        	if (bundle != null) {
        		dirtyMap = AppUtils.convertBundleToByteMap(bundle);
        	}
        	
            bundle = savedInstanceState.getBundle(STATE_EXPAND_COLLAPSE_MAP);
        	if (bundle != null) {
        		expandCollapseMap = AppUtils.convertBundleToBooleanMap(bundle);
        	}
        }
    }

    private void showProgress(boolean isVisible) {
        View v = getView();
        if (v != null) {
            final View progressView = v.findViewById(R.id.progress);
            progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            
            // The spoken announcement goes out only when the spinner appears, and only while the
            // activity is alive.
            if (isVisible == true) {
    			final OgcmnActivity activity = (OgcmnActivity) getActivity();
    			if (activity == null || !activity.isAlive()) {
    				return;
    			}
    			
    			activity.announce("UTTERANCE_ID_PROGRESS");
            }
        }
    }

    private void setListVisible(boolean isVisible) {
        final View v = getView();
        if (v != null) {
            final View contentView = v.findViewById(R.id.category_list_layout_scroll);
            contentView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancels any earlier task first, even when it then returns early, so a stale load or save
     * never delivers into this view.
     */
    private void startLoadCategories() {
        final OgcmnActivity activity = (OgcmnActivity) getActivity();
        final View v = getView();

        cancelTask();

        if (activity == null || !activity.isAlive() || v == null) {
            return;
        }

        currentTask = new GetCategoriesTask();
        // Hides an earlier error panel so a retry shows only the spinner until the new result
        // arrives.
        v.findViewById(R.id.category_error).setVisibility(View.GONE);
        showProgress(true);
        currentTask.execute();
    }

    /**
     * Shows a blocking progress dialog from the activity's dialog manager; without that manager
     * nothing is started.
     */
    private void startSaveCategories() {
        final OgcmnActivity activity = (OgcmnActivity) getActivity();
        cancelTask();
        if (activity == null || !activity.isAlive() || activity.getDialogs() == null) {
            return;
        }
        currentTask = new SaveCategoriesTask();
        activity.getDialogs().showProgress(R.string.message_loading_settings);
        currentTask.execute();
    }

    private void cancelTask() {
        if (currentTask != null) {
            // Passing true lets the running background work be interrupted; the field is cleared
            // so a later call does nothing.
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Empties each node's children list before clearing the map, so the tree's links are dropped;
     * afterwards the menu handlers and expand clicks see a null map and do nothing.
     */
    public void releaseCategories() {
        if (categoryViews != null) {
            final Iterator iterator = categoryViews.keySet().iterator();
            while (iterator.hasNext()) {
                final String id = (String) iterator.next();
                final TreeNode node = (TreeNode) categoryViews.get(id);
                final ArrayList children = node.getChildren();
                if (children != null) {
                    children.clear();
                }
            }
            categoryViews.clear();
            categoryViews = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored maps take priority; a first start gets empty maps, so later code can put into
        // them without null checks.
        restoreState(savedInstanceState);
        if (dirtyMap == null) {
            dirtyMap = new HashMap();
        }
        if (expandCollapseMap == null) {
            expandCollapseMap = new HashMap();
        }
        
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the save button here, and the error panel's retry button reloads through
        // startLoadCategories.
        final View view = inflater.inflate(R.layout.category_layout, container, false);
        initViews(view);
        
        final OgcmsResponseView ogcmsResponseView = view.findViewById(R.id.category_error);
		ogcmsResponseView.setGetContentButtonListener(new RetryClickListener());
		return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_menu, menu);
    }

    /**
     * Until a tree is loaded, or once the fragment is detached, menu items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (categoryViews == null || getHost() == null) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.select_all_categories) {
            // The direction comes from the title that onPrepareOptionsMenu set: the "select all"
            // title applies 1 (checked) down every branch, any other title applies 2 (unchecked).
            final boolean headerIsOn = getString(R.string.menu_select_all).equals(item.getTitle().toString());
            // Category 0 is root
            final TreeNode node = (TreeNode) categoryViews.get("0");
            final ArrayList children = node.getChildren();
            final int childCount = children.size();
            for (int i = 0; i < childCount; i++) {
                final TreeNode childNode = (TreeNode) children.get(i);
                TreeValueHelper.applyValueRecursively(this, dirtyMap, childNode, headerIsOn ? (byte) 1 : (byte) 2);
            }
            // Bulk changes may bring the tree back to the stored state, so the save sheet is
            // re-evaluated instead of always shown.
            setListVisible(isDirty());
            scrollToTop();
            result = true;
            logEvent("User Exp. Category", headerIsOn ? "Select All Category Action" : "Deselect All Category Action", null);
        }
        else if (item.getItemId() == R.id.expand_all_categories) {
            // Only group nodes of type "X" other than the root are changed, and each new flag is
            // stored so it survives a reload.
            final boolean expanding = getString(R.string.menu_expand_all).equals(item.getTitle().toString());
            final Iterator iterator = categoryViews.keySet().iterator();
            while (iterator.hasNext()) {
                final String id = (String) iterator.next();
                final TreeNode node = (TreeNode) categoryViews.get(id);
                if (!"0".equals(node.getCategory().id) && "X".equals(node.getCategory().type)) {
                	node.setExpanded(expanding);
                	node.refreshView(this);
                    expandCollapseMap.put(node.getCategory().id, expanding);
                }
            }
            scrollToTop();
            result = true;
            logEvent("User Exp. Category", expanding ? "Expand All Category Action" : "Collapse All Category Action", null);
        }

        if (result == false) {
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_DIRTY_MAP, AppUtils.convertMapToBundle(dirtyMap));
        outState.putBundle(STATE_EXPAND_COLLAPSE_MAP, AppUtils.convertMapToBundle(expandCollapseMap));
    }

    /**
     * Loading waits for this callback because startLoadCategories needs both the activity and the
     * inflated view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoadCategories();
    }

    @Override
    protected String getScreenName() {
        return "Message Category Screen";
    }

    /**
     * Titles are chosen from the current tree each time the menu is prepared, so they match what
     * onOptionsItemSelected reads back.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity == null || !activity.isAlive()) {
            return;
        }
        if (categoryViews == null || categoryViews.size() <= 0) {
            return;
        }
        
        initFragment();

        // bit flags of the leaf values seen; 3 means both selected and unselected leaves exist
        byte selectStates = 0;
        // Counts of expanded and collapsed group nodes; the root "0" is also an "X" node in the
        // map, so its flag counts too.
        int buttonExpand = 0;
        int buttonCollapse = 0;
        final Iterator iterator = categoryViews.values().iterator();
        while (iterator.hasNext()) {
            final TreeNode node = (TreeNode) iterator.next();
            // Only leaf nodes of type "B" feed the flags. Example: leaves valued 1 and then 2 give
            // 1 | 2 = 3, after which no more values are ORed.
            if (selectStates != 3 && "B".equals(node.getCategory().type)) {
                selectStates |= node.getValue();
            }
            if ("X".equals(node.getCategory().type)) {
                if (node.isExpanded()) {
                    buttonExpand++;
                }
                else {
                    buttonCollapse++;
                }
            }
            // Once both leaf states and both group states have been seen, no remaining node can
            // change either title, so the scan stops.
            if (selectStates == 3 && buttonExpand > 0 && buttonCollapse > 0) {
                break;
            }
        }
        // select all
        MenuItem selectAllItem = menu.findItem(R.id.select_all_categories);
        boolean setSelectNot = false;
        // Only when every leaf seen is checked (flags exactly 1) does the item offer to deselect;
        // 0, 2 or 3 offer "select all".
        if (selectStates == 1) {
            setSelectNot = true;
        }
        selectAllItem.setTitle(setSelectNot ? R.string.menu_select_not : R.string.menu_select_all);
        // On API 26 and later the spoken description is the title plus the "button" string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	selectAllItem.setContentDescription((setSelectNot ? getString(R.string.menu_select_not) : getString(R.string.menu_select_all)) + getString(R.string.button));
        }

        // expand all
        MenuItem expandAllItem = menu.findItem(R.id.expand_all_categories);
        boolean setExpandMore = false;
        // If no group is expanded the item offers "expand all"; one expanded group is enough to
        // offer "collapse all".
        if (buttonExpand == 0) {
            setExpandMore = true;
        }
        expandAllItem.setTitle(setExpandMore ? R.string.menu_expand_all : R.string.menu_collapse_all);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	expandAllItem.setContentDescription(getString(setExpandMore ? R.string.menu_expand_all : R.string.menu_collapse_all) + getString(R.string.button));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops any running task before bitmaps and nodes are released, so its result cannot reach
        // freed objects.
        cancelTask();

        if (iconBitmaps != null) {
            for (int i = 0; i < iconBitmaps.length; i++) {
                iconBitmaps[i].recycle();
            }
            iconBitmaps = null;
        }

        if (expandBitmap != null) {
            expandBitmap.recycle();
            expandBitmap = null;
        }

        if (collapseBitmap != null) {
            collapseBitmap.recycle();
            collapseBitmap = null;
        }

        // Clearing the listeners lets the getters build fresh ones if a new tree asks for them.
        categoryClickListener = null;
        expandClickListener = null;

        releaseCategories();

        if (expandCollapseMap != null) {
        	expandCollapseMap.clear();
        	expandCollapseMap = null;
        }
        
        System.gc();
    }

    /**
     * Value 1 gives check_all, 2 check_none and 3 check_partial; 0 or anything above 3 gives null,
     * as does a call made before the fragment is attached, since decoding needs resources.
     */
    public Bitmap getStateBitmap(byte value) {
        if (iconBitmaps == null && getHost() != null) {
            Bitmap[] bmps = new Bitmap[3];
            bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.check_all);
            bmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.check_none);
            bmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.check_partial);
            iconBitmaps = bmps;
        }
        if (iconBitmaps != null && value > 0 && value <= iconBitmaps.length) {
            return iconBitmaps[value - 1];
        }
        return null;
    }

    public View.OnClickListener getCategoryClickListener() {
        if (categoryClickListener == null) {
            categoryClickListener = new CategoryClickListener();
        }
        return categoryClickListener;
    }

    /**
     * Decoded once and cached; while detached it can return null, and TreeNode callers get that
     * null.
     */
    public Bitmap getCollapseBitmap() {
        if (collapseBitmap == null && getHost() != null) {
            collapseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.expand_group_collapse);
        }
        AppLog.logger.debug(CategoryFragment.class, "getCollapseBitmap: " + collapseBitmap);
        return collapseBitmap;
    }

    public Bitmap getExpandBitmap() {
        if (expandBitmap == null && getHost() != null) {
            expandBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.expand_group_expand);
        }
        AppLog.logger.debug(CategoryFragment.class, "getExpandBitmap: " + expandBitmap);
        return expandBitmap;
    }

    public View.OnClickListener getExpandClickListener() {
        if (expandClickListener == null) {
            expandClickListener = new ExpandCollapseClickListener();
        }
        return expandClickListener;
    }

    /**
     * Tells whether the tree differs from the stored categories. Node states are copied onto the
     * list from CategoryDatabase, and the MD5 of its category text is compared before and after. This
     * writes the states into the Category objects that getCategories returned.
     */
    public boolean isDirty() {
    	// With no live activity or no tree there is nothing to compare, so the tree counts as
    	// unchanged. Example: stored value 1 and node value 2 for one id give different category
    	// text and different hashes, so true; ids without a node keep their stored value.
    	final OgcmnActivity activity = (OgcmnActivity) getActivity();
    	if (activity == null || !activity.isAlive() || categoryViews == null) {
    		return false;
    	}
        
        ArrayList categories = CategoryDatabase.getInstance(activity).getCategories();
        final String storedCat = MessageJson.buildCategoryText(categories);
        final int catCount = categories.size();
        for (int i = 0; i < catCount; i++) {
            final Category cat = (Category) categories.get(i);
            AppLog.logger.debug(CategoryFragment.class, "isDirty: " + cat.id + " = " + cat.value);
            if (categoryViews == null) {
                break;
            }
            final TreeNode node = (TreeNode) categoryViews.get(cat.id);
            if (node != null && node.getCategory() != null) {
                cat.value = ((TreeNode) categoryViews.get(cat.id)).getCategory().value;
            }
        }
        final String dirtyCat = MessageJson.buildCategoryText(categories);

        final String stored = CryptoUtils.md5Hex(storedCat);
        final String dirty = CryptoUtils.md5Hex(dirtyCat);

        boolean result = !stored.equals(dirty);

        AppLog.logger.debug(CategoryFragment.class, "isDirty: " + stored + " | " + dirty);

        return result;
    }

    /**
     * Loads categories off the UI thread; resultCode starts at -1 and becomes 200, 304 or the
     * server's error code.
     */
    private class GetCategoriesTask extends AsyncTask<Void, Void, Void> {
        private int resultCode = -1;
        private HashMap loadedItems = null;
        private HashMap loadedViews = null;

        protected Void loadCategories(Void... params) {
            AppLog.logger.debug(GetCategoriesTask.class, "GetCategoriesTask.doInBackground");
            try {
                final OgcmnActivity activity = (OgcmnActivity) getActivity();
                final List categories = ServerSync.fetchCategories(activity);

    			NotificationHelper.cancelDateSettingsNotification(activity);

                // An empty or null fetch is treated as "not modified" (304): the database is left
                // alone but the tree is still built.
                if (categories == null || categories.size() <= 0) {
                    resultCode = 304;
                }
                else {
                    resultCode = 200;

                    if (!isCancelled()) {

                        // The category hash and timestamp are cleared before the overwrite and set
                        // again only after it returns, so an overwrite that throws leaves them
                        // cleared.
                        AppPrefs.setCategoryHash(activity, " ");
                        AppPrefs.setCatTimestamp(AppPrefs.getConfigPrefs(activity), null);

                        int added = CategoryDatabase.getInstance(activity).overwriteCategories(categories);

                        AppLog.logger.debug(GetCategoriesTask.class, "GetCategoriesTask.doInBackground count = " + added);

                        AppPrefs.setCatTimestamp(AppPrefs.getConfigPrefs(activity), ApiDateUtils.formatApiDate(Calendar.getInstance(ApiDateUtils.getUtcZone()).getTime()));
                        AppPrefs.updateCategoryHash(activity);
                    }
                }
                // A synthetic root with id "0" and group type "X" anchors the tree; buildTree
                // starts from it at depth 0.
                Category category = new Category();
                category.id = "0";
                category.type = "X";
                // Each step is skipped once the task is cancelled. The tree is built into the
                // task's own map, and categoryViews takes it only on the UI thread when the result
                // is shown, so a cancelled load never touches it.
                if (!isCancelled()) {
                    loadedItems = new HashMap();
                    loadedViews = new HashMap();
                    TreeValueHelper.buildTree(activity, loadedViews, loadedItems, category, 0);

                }
                if (!isCancelled()) {
                    // Reapplies remembered values and expanded flags, so edits made before a
                    // rotation or reload appear on the new nodes.
                    TreeValueHelper.applyNodeStates(loadedViews, dirtyMap, expandCollapseMap);

                }
            }
            catch (ServerException se) {
                AppLog.logger.log(Log.INFO, GetCategoriesTask.class, "Rest Exception: " + se.code, se);
                resultCode = se.code;
            }
            return null;
        }

        protected void onLoadResult(Void result) {
            final OgcmnActivity activity = (OgcmnActivity) getActivity();
            final View v = getView();

            if (activity != null && activity.isAlive() && v != null) {
                // Both 200 and 304 display the tree; any other code shows the error panel with
                // that code and hides the list.
                if (resultCode == 200 || resultCode == 304) {
                    resetCategoryViews().putAll(loadedViews);
                    // Values are set across the whole tree, using the highest key in loadedItems
                    // as the bound, before any view is attached.
                    TreeValueHelper.traverseAndSetValues(CategoryFragment.this, loadedItems, TreeValueHelper.maxKey(loadedItems));
                    ArrayList children = ((TreeNode) categoryViews.get("0")).getChildren();
                    final ViewGroup container = v.findViewById(R.id.category_list_layout_linear);
                    int gCount = children.size();
                    for (int i = 0; i < gCount; i++) {
                        TreeNode gNode = (TreeNode) children.get(i);
                        // Only the root's direct children are added to the container; deeper nodes
                        // come along inside their parents' views.
                        gNode.getView().setPadding(0, 0, 0, 0);
                        container.addView(gNode.getView());
                    }
                    v.findViewById(R.id.category_list_scroll).setVisibility(View.VISIBLE);
                    setListVisible(isDirty());
                    v.findViewById(R.id.category_error).setVisibility(View.GONE);

    			    // A shown tree ends any pending category alarm.
    			    AlarmScheduler.cancelCategoriesAlarm(activity);
                }
                else {
                    ((OgcmsResponseView) v.findViewById(R.id.category_error)).showError(activity, resultCode);
                    v.findViewById(R.id.category_list_scroll).setVisibility(View.GONE);
                }
            }

            // The options menu shows only when a tree exists; onCancelled is reused to hide the
            // spinner on every path, even when the activity is gone.
            setMenuVisibility(categoryViews != null && categoryViews.size() > 0);
            onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadCategories(params);
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadResult(result);
        }
    }

    private class SaveCategoriesTask extends ProgressTask<Void, Void, Void> {
        private int resultCode = -1;

        /**
         * Copies each node's current value onto the database's own category list by id, then sends
         * that list to the server.
         */
        protected Void saveCategories(Void... params) {
            AppLog.logger.debug(SaveCategoriesTask.class, "UpdateCategoriesTask doInBackground");

            final OgcmnActivity activity = (OgcmnActivity) getActivity();
            final CategoryDatabase config = CategoryDatabase.getInstance(activity);
            List categoryList = config.getCategories();
            final int childCount = categoryList.size();
            for (int i = 0; i < childCount; i++) {
                final Category category = (Category) categoryList.get(i);
                category.value = ((TreeNode) categoryViews.get(category.id)).getCategory().value;
            }

            boolean isSuccess = false;
            try {
                isSuccess = ServerSync.updateCategories(activity, categoryList);
                // Only a confirmed server update writes the list locally and drops the remembered
                // edits; a false return leaves resultCode at -1.
                if (isSuccess) {
                    config.storeCategories(categoryList);
                    dirtyMap.clear();
                    resultCode = 200;
                }
            }
            catch (ServerException se) {
                AppLog.logger.log(Log.INFO, SaveCategoriesTask.class, "Rest Exception: " + se.code, se);
                resultCode = se.code;
                Log.e("TEST", "Rest Exception: " + se.code);
            }
            catch (Exception e) {
            	AppLog.logger.log(Log.ERROR, SaveCategoriesTask.class, "Failed to update categories to server", e);
            	Log.e("TEST", "Failed to update categories to server" + e);
                resultCode = -1;
            }
            finally {
                // Any failure, whether a false return or an exception, clears the category
                // timestamp.
                if (!isSuccess) {
                    AppPrefs.setCatTimestamp(AppPrefs.getConfigPrefs(activity), null);
                }
            }
            return null;
        }

        protected void onSaveResult(Void result) {
            final OgcmnActivity activity = (OgcmnActivity) getActivity();
            if (activity == null || !activity.isAlive()) {
                return;
            }
            final DialogManager dialogs = activity.getDialogs();
            // After a successful save the tree matches storage, so the save sheet is hidden;
            // failures, including the -1 code, go to the dialog manager's HTTP error handling.
            if (resultCode == 200) {
    			NotificationHelper.cancelDateSettingsNotification(activity);

            	setListVisible(false);
            } else {
                if (dialogs != null) {
                    dialogs.handleHttpError(resultCode);
                }
            }
            onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveCategories(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSaveResult(result);
        }
    }

    private class CategoryClickListener implements View.OnClickListener {
        /**
         * The view's tag holds the category id. The node's value is flipped and applied down its
         * subtree, then its ancestors are updated, and finally the save sheet is re-evaluated.
         */
        public void onClick(View v) {
            final String categoryId = (String) v.getTag();
            AppLog.logger.debug(CategoryClickListener.class, "onClick: " + categoryId);
            TreeNode clickedNode = (TreeNode) categoryViews.get(categoryId);
            byte value = clickedNode.getValue();
            TreeValueHelper.applyValueRecursively(CategoryFragment.this, dirtyMap, clickedNode, TreeValueHelper.flipValue(value));
            TreeValueHelper.updateParentValue(CategoryFragment.this, categoryViews, dirtyMap, clickedNode);
            setListVisible(isDirty());
        }
    }

    private class ExpandCollapseClickListener implements View.OnClickListener {
        /**
         * Toggles one group and records its new flag so it survives state saving and reloads.
         */
        public void onClick(View v) {
            if (categoryViews == null) {
                return;
            }
            final String categoryId = (String) v.getTag();
            final TreeNode clickedNode = (TreeNode) categoryViews.get(categoryId);
            clickedNode.toggleExpanded(CategoryFragment.this);
            expandCollapseMap.put(clickedNode.getCategory().id, clickedNode.isExpanded());
        }
    }

    private class SaveClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	logEvent("User Exp. Category", "Save Category Action", null);
            startSaveCategories();
        }
    }

    private class RetryClickListener implements View.OnClickListener {
        /**
         * Retry runs the full load again, which cancels any running task first.
         */
        public void onClick(View v) {
            startLoadCategories();
        }
    }
}
