/*
 * Tests category selection at three levels: the CategoryFragment that MainActivity shows at offset
 * 1, the TreeValueHelper rules on a TreeNode tree built by hand, and the UpdateCategoriesService
 * sync. Every test starts a StandInServer and registers a device first, so uploads can be checked
 * through server.device(deviceId), which stores entries named cat.<id> with values T or F. The UI
 * tests poll with waitFor, which advances the main looper while background work finishes. texts
 * flattens the visible labels, so a test can wait until the tree is drawn. register and waitFor
 * are static and are also called from SettingsTest.
 */
package app.messagecategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import api.ServerSync;
import app.db.CategoryDatabase;
import app.prefs.AppPrefs;
import app.rennetia.TreeValueHelper;
import app.session.Category;
import app.tree.TreeNode;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.core.services.UpdateCategoriesService;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import stubs.StandInServer;

/** The message category screen, the background category sync, and the selection rules. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    private Context ctx;
    private StandInServer server;
    /**
     * The server's id for this test's device, used to read what the server stored for it.
     */
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        deviceId = register(ctx);
    }

    /** A registered device, as after the first start: keys, token, language and the server's id. */
    static String register(Context ctx) throws Exception {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        // Unregistering first lets registerDevice run as on a first start; the returned id is then
        // stored so later requests use it.
        AppPrefs.unregisterAccount(ctx);
        AppPrefs.setLanguage(prefs, "en");
        prefs.edit().putString("token", "settings-token").commit();
        String id = ServerSync.registerDevice(ctx, "1.0").deviceId;
        AppPrefs.setFcmDeviceId(prefs, id);
        return id;
    }

    /** Runs the main looper while background tasks finish, until cond holds (at most 10 s). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The loop runs at most 200 rounds, each a 50 ms sleep plus 50 ms of main-looper time,
        // which bounds the wait near 10 s. The sleep lets background threads progress, and idleFor
        // runs whatever they posted back. On timeout it returns without error, and the caller's
        // next assertion reports the failure.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String texts(View v) {
        // Each TextView adds its text followed by "|", so a search for "Alerts|" needs a label
        // ending in that word; groups recurse in child order, and all other views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void screenLoadsTheTreeAndSavesTheChangedSelection() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Offset 1 opens the category screen; the test waits until a leaf label is drawn before
        // touching the tree.
        activity.switchFragment(1);
        final View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Weather alerts"));
        assertTrue(texts(root).contains("Alerts|"));
        final CategoryFragment fragment = (CategoryFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The save bar is GONE while the selection matches the stored one, shows once the
        // selection changes, and hides again after a save completes.
        final View saveBar = root.findViewById(R.id.category_list_layout_scroll);
        assertFalse(fragment.isDirty());
        assertEquals(View.GONE, saveBar.getVisibility());

        // The view tagged "11" is the leaf for category 11; clicking it deselects it, so after
        // saving the server holds F for 11 and an unchanged T for 12.
        root.findViewWithTag("11").performClick();
        assertTrue(fragment.isDirty());
        assertEquals(View.VISIBLE, saveBar.getVisibility());

        root.findViewById(R.id.save_button).performClick();
        // The save bar hiding marks the end of the save round trip, so waiting on it puts the
        // server checks after the upload.
        waitFor(() -> saveBar.getVisibility() == View.GONE);
        assertEquals("F", server.device(deviceId).get("cat.11"));
        assertEquals("T", server.device(deviceId).get("cat.12"));
        assertFalse(fragment.isDirty());
    }

    @Test
    public void menuUsedWhileTheTreeLoadsLeavesTheComingTreeAlone() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<Runnable> queued = new ArrayList<>();
        // Passing queued::add as the AsyncTask executor holds background work in the list, so the
        // test runs the load's background step by hand and decides when its result is delivered.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        try {
            activity.switchFragment(1);
            shadowOf(Looper.getMainLooper()).idle();
            // the load's background step runs; its result is not shown yet
            for (Runnable r : new ArrayList<>(queued)) r.run();
            // The expand-all item is built directly and handed to onOptionsItemSelected while the
            // loaded tree has not yet been delivered.
            RoboMenuItem expandAll = new RoboMenuItem(R.id.expand_all_categories);
            expandAll.setTitle(ctx.getString(R.string.menu_expand_all));
            ((CategoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                    .onOptionsItemSelected(expandAll);
        } finally {
            // Resetting the executor in finally keeps later tests on normal task execution even if
            // the block above throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        final View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Weather alerts"));
        View group = (View) root.findViewWithTag("10").getParent();
        // After the load finishes, group "10" still has its children GONE: the menu choice made
        // before the tree arrived did not expand it.
        assertEquals(View.GONE, group.findViewById(R.id.category_children).getVisibility());
    }

    private static TreeNode node(HashMap nodes, String id, String type, String parent) {
        Category c = new Category();
        c.id = id;
        c.type = type;
        c.parent = parent;
        // Leaves (type B) start as T, selected; every other node starts with a null value.
        c.value = "B".equals(type) ? "T" : null;
        TreeNode n = new TreeNode(c);
        nodes.put(id, n);
        return n;
    }

    @Test
    public void selectionGoesDownToLeavesAndUpAsTheOrOfChildren() {
        HashMap nodes = new HashMap();
        TreeNode root = node(nodes, "0", "X", null);
        TreeNode group = node(nodes, "10", "X", "0");
        root.addChild(group);
        TreeNode weather = node(nodes, "11", "B", "10");
        TreeNode traffic = node(nodes, "12", "B", "10");
        group.addChild(weather);
        group.addChild(traffic);
        CategoryFragment fragment = new CategoryFragment();
        HashMap values = new HashMap();

        // Applying value 1 to the group pushes down to every leaf, and each leaf then stores the
        // string T.
        TreeValueHelper.applyValueRecursively(fragment, values, group, (byte) 1);
        assertEquals("T", traffic.getCategory().value);

        // flipValue turns weather off (F), and updateParentValue recomputes the group from its
        // children: one selected and one not gives 3, which is also recorded in values under the
        // group's id.
        TreeValueHelper.applyValueRecursively(fragment, values, weather, TreeValueHelper.flipValue(weather.getValue()));
        TreeValueHelper.updateParentValue(fragment, nodes, values, weather);
        assertEquals("F", weather.getCategory().value);
        assertEquals(3, group.getValue());
        assertEquals((byte) 3, values.get("10"));

        // a partly selected group flips to all selected
        TreeValueHelper.applyValueRecursively(fragment, values, group, TreeValueHelper.flipValue(group.getValue()));
        assertEquals("T", weather.getCategory().value);
        assertEquals(1, group.getValue());
    }

    @Test
    public void backgroundSyncFetchesThenSendsALocalChange() throws Exception {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        // A server hash that differs from the local one makes the first service run take the
        // server's list, which has two categories.
        AppPrefs.setServerCategoriesHash(prefs, "hash-of-another-selection");
        Robolectric.buildIntentService(UpdateCategoriesService.class, new Intent()).handleIntent();
        ArrayList categories = CategoryDatabase.getInstance(ctx).getCategories();
        assertEquals(2, categories.size());

        ((Category) categories.get(1)).value = "F";
        CategoryDatabase.getInstance(ctx).storeCategories(categories);
        // The second run follows a local edit saved with storeCategories and a catalog timestamp;
        // it must send F for category 12 and leave category-hash set to "commited".
        AppPrefs.setCatTimestamp(prefs, "20240301120000");
        Robolectric.buildIntentService(UpdateCategoriesService.class, new Intent()).handleIntent();
        assertEquals("F", server.device(deviceId).get("cat.12"));
        assertEquals("commited", AppPrefs.getStringOrNull(prefs, "category-hash"));
    }

    @Test
    public void backgroundSyncKeepsALocalChangeWhenSendingFails() throws Exception {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        AppPrefs.setServerCategoriesHash(prefs, "hash-of-another-selection");
        Robolectric.buildIntentService(UpdateCategoriesService.class, new Intent()).handleIntent();
        ArrayList categories = CategoryDatabase.getInstance(ctx).getCategories();
        ((Category) categories.get(1)).value = "F";
        CategoryDatabase.getInstance(ctx).storeCategories(categories);
        AppPrefs.setCatTimestamp(prefs, "20240301120000");

        // the server does not know the device: the upload fails with a server error
        AppPrefs.setFcmDeviceId(prefs, "999999");
        Robolectric.buildIntentService(UpdateCategoriesService.class, new Intent()).handleIntent();
        // the retry sends the local change rather than taking the server's list over it
        AppPrefs.setFcmDeviceId(prefs, deviceId);
        Robolectric.buildIntentService(UpdateCategoriesService.class, new Intent()).handleIntent();
        assertEquals("F", server.device(deviceId).get("cat.12"));
    }
}
