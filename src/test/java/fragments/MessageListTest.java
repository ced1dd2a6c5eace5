/*
 * Drives the message list on MainActivity's home page against the server. setUp registers a
 * device, stores its id and seeds two messages from different sources. Each test opens the
 * activity and waits for the first sync to finish. It then works the search bar, the date-range
 * picker, the multi-select action mode, row reuse in the adapter, refresh after a server error, or
 * the banner. The static helpers do the waiting and lookups. waitFor polls while advancing the
 * main looper, openList waits for a filled adapter with no task running, and shownIds reads the
 * adapter's message ids in display order. Ids carry a nanoTime suffix so this test's messages
 * never clash with messages earlier tests added to the same server.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import adapters.MessageListAdapter;
import api.ApiDateUtils;
import api.ServerSync;
import app.db.MessageDatabase;
import app.prefs.AppPrefs;
import app.prefs.BannerPrefs;
import app.session.Message;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.MsgRangeFilterActivity;
import hk.gov.solvalia.ogcmn.ui.widgets.SearchToolBar;
import stubs.StandInServer;

/** Message list, search, bulk selection and banner, on MainActivity's home page. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    private StandInServer server;
    private Context ctx;
    private SharedPreferences prefs;
    /**
     * Ids of the two messages seeded in setUp; the road one comes from source TRN and the rain one
     * from source WTR.
     */
    private String roadId;
    private String rainId;

    @Before
    public void setUp() {
        server = StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // the app keeps one open message database; open this test application's own
        MessageDatabase.getInstance(ctx).close();
        prefs = AppPrefs.getConfigPrefs(ctx);
        // Starts from an unregistered account before a fresh device registration is stored below.
        AppPrefs.unregisterAccount(ctx);
        AppPrefs.setLanguage(prefs, "en");
        // commit() writes synchronously, so the token is in place before registerDevice runs.
        prefs.edit().putString("token", "list-token").commit();
        // The server's device id is stored so later syncs are accepted.
        // serverErrorBlocksSyncUntilPullToRefresh swaps it for an unknown id to force an error.
        AppPrefs.setFcmDeviceId(prefs, ServerSync.registerDevice(ctx, "1.0").deviceId);
        AppPrefs.setStatus(prefs, "R");
        // nextSyncTime is static and survives between tests, so it is reset to 0 to let the first
        // sync in each test run at once.
        MessageListFragment.nextSyncTime = 0L;
        roadId = "road-" + System.nanoTime();
        rainId = "rain-" + System.nanoTime();
        // Messages from TRN show the label "Transport Desk" and those from WTR show "Weather
        // Desk", which the filter tests rely on.
        server.addMessage(roadId, "Road closed", body("Harbour road closed tonight"), "M", "TRN");
        server.addMessage(rainId, "Heavy rain", body("Rainstorm warning in force"), "M", "WTR");
    }

    static String body(String text) {
        // Wraps the text as a single P element of the structured body. The text is inserted
        // unescaped, so it must contain no quotes or backslashes.
        return "{\"body\":[{\"type\":\"P\",\"val\":\"" + text + "\"}]}";
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Runs up to 200 rounds of a 50 ms real sleep plus 50 ms of main-looper time. Background
        // threads and posted main-thread work both move forward, for about ten seconds of real
        // time at most.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more after the loop, so a timeout fails the test and does
        // not pass silently.
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        // Walks the view tree depth-first and appends each TextView's text followed by '|'. A row
        // holding "Road closed" and "Transport Desk" yields "Road closed|Transport Desk|" plus the
        // text of any other text views, in child order.
        if (root instanceof TextView) sb.append(((TextView) root).getText()).append('|');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static MainActivity openList() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is ready when the list view has an adapter with at least one row and
        // currentTask is null, meaning the sync task has finished.
        waitFor(() -> adapter(activity) != null && adapter(activity).getCount() > 0
                && fragment(activity).currentTask == null);
        return activity;
    }

    static MessageListFragment fragment(Activity activity) {
        return (MessageListFragment) ((MainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    static MessageListAdapter adapter(Activity activity) {
        ListView list = activity.findViewById(R.id.message_list);
        // Null until the list view has been inflated, which lets openList's wait poll safely
        // before then.
        return list == null ? null : (MessageListAdapter) list.getAdapter();
    }

    static ArrayList<String> shownIds(Activity activity) {
        ArrayList<String> ids = new ArrayList<>();
        MessageListAdapter a = adapter(activity);
        for (int i = 0; i < a.getCount(); i++) ids.add(a.getItem(i).id);
        return ids;
    }

    static void clickPositive() {
        // Idling first makes sure the dialog posted by the previous action is showing. Idling
        // after the click runs the work that the button posts.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listSyncsFromServerAndShowsRows() throws Exception {
        MainActivity activity = openList();

        assertTrue(shownIds(activity).containsAll(Arrays.asList(roadId, rainId)));
        ListView list = activity.findViewById(R.id.message_list);
        // Rows are tagged with their message id, and a row can be found this way only after the
        // list has laid it out.
        waitFor(() -> list.findViewWithTag(roadId) != null);
        String row = texts(list.findViewWithTag(roadId));
        assertTrue(row, row.contains("Road closed") && row.contains("Transport Desk"));
        assertEquals("Messages", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertNotNull(MessageDatabase.getInstance(ctx).getMessage(rainId));
    }

    @Test
    public void serverErrorBlocksSyncUntilPullToRefresh() throws Exception {
        final MainActivity activity = openList();
        final MessageListFragment fragment = fragment(activity);
        // The real device id is saved so it can be restored once the error has been produced.
        String deviceId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        // An id the server does not know makes the refresh below fail.
        AppPrefs.setFcmDeviceId(prefs, "999999");
        fragment.refreshList();
        waitFor(() -> fragment.currentTask == null);
        // After the failed sync, nextSyncTime is set to this fixed value, and the rows already
        // shown stay in the list.
        assertEquals(2445523200000L, MessageListFragment.nextSyncTime);
        assertTrue(shownIds(activity).contains(roadId));

        AppPrefs.setFcmDeviceId(prefs, deviceId);
        final String lateId = "late-" + System.nanoTime();
        server.addMessage(lateId, "Later notice", body("Later"), "M", "TRN");
        // Even with the real id back, a normal refresh leaves the newly added message out while
        // nextSyncTime still holds that value.
        fragment.startRefreshListTask();
        waitFor(() -> fragment.currentTask == null);
        assertFalse(shownIds(activity).contains(lateId));

        // onRefresh, the pull-to-refresh path, syncs anyway, and the late message then shows up.
        fragment.onRefresh();
        waitFor(() -> fragment.currentTask == null && shownIds(activity).contains(lateId));
    }

    @Test
    public void keywordAndSourceFilterTheList() throws Exception {
        final MainActivity activity = openList();
        MessageListFragment fragment = fragment(activity);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        SearchToolBar bar = activity.findViewById(R.id.search_toolbar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        final int all = shownIds(activity).size();
        ((CheckBox) bar.findViewById(R.id.keywordCheckBox)).setChecked(true);
        // Idling lets the checkbox's listener turn on keyword filtering before any text is typed.
        shadowOf(Looper.getMainLooper()).idle();
        // keywords match the subject, not the structured body's JSON
        ((EditText) bar.findViewById(R.id.keywordText)).setText("heavy");
        waitFor(() -> shownIds(activity).equals(Arrays.asList(rainId)));
        ((EditText) bar.findViewById(R.id.keywordText)).setText("val");
        waitFor(() -> shownIds(activity).isEmpty());

        ((EditText) bar.findViewById(R.id.keywordText)).setText("");
        // Clearing the keyword must bring back every row counted before filtering started.
        waitFor(() -> shownIds(activity).size() == all);
        ((CheckBox) bar.findViewById(R.id.sourceCheckBox)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        bar.findViewById(R.id.sourceLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView sources = findList(picker.getWindow().getDecorView());
        // labelFor maps a source code to the label shown in the list and the search bar.
        assertEquals("Transport Desk", fragment.sourceAdapter.labelFor("TRN"));
        int weather = 0;
        while (!"WTR".equals(((options.SourceOption) sources.getAdapter().getItem(weather)).getValue())) weather++;
        // Picking an item filters the list to that source, closes the picker and writes the
        // source's label into sourceText.
        sources.performItemClick(null, weather, 0);
        waitFor(() -> shownIds(activity).contains(rainId) && !shownIds(activity).contains(roadId));
        assertFalse(picker.isShowing());
        waitFor(() -> "Weather Desk".equals(((TextView) bar.findViewById(R.id.sourceText)).getText().toString()));
    }

    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void dateRangeFromPickerFiltersTheList() throws Exception {
        Message old = new Message();
        old.id = "old-" + System.nanoTime();
        old.subject = "Three days ago";
        old.message = body("Older notice");
        // 3 × 86400000 ms is three days, so this message is dated three days back, in the API's
        // date format.
        old.timestamp = ApiDateUtils.formatApiDate(new Date(System.currentTimeMillis() - 3 * 86400000L));
        old.source = "TRN";
        // Written straight into the database, so the message is listed without ever being on the
        // server.
        MessageDatabase.getInstance(ctx).overwriteMessages(new ArrayList<>(Arrays.asList(old)));
        final MainActivity activity = openList();
        assertTrue(shownIds(activity).contains(old.id));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        SearchToolBar bar = activity.findViewById(R.id.search_toolbar);
        ((CheckBox) bar.findViewById(R.id.rangeCheckBox)).setChecked(true);
        bar.findViewById(R.id.rangeLayout).performClick();
        // The range row starts MsgRangeFilterActivity for a result instead of showing a dialog.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MsgRangeFilterActivity.class.getName(), pick.getComponent().getClassName());

        MsgRangeFilterActivity range = Robolectric.buildActivity(MsgRangeFilterActivity.class, pick).setup().get();
        // The start date is set to today, so the three-day-old message falls before the range
        // while today's seeded messages stay inside it.
        Calendar today = Calendar.getInstance();
        ((DatePicker) range.findViewById(R.id.picker_startdate)).updateDate(
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        range.onConfirmClicked(null);
        assertEquals(Activity.RESULT_OK, shadowOf(range).getResultCode());

        // The range activity was built on its own, so its result intent is handed to the fragment
        // by hand, with request code 2000.
        fragment(activity).onActivityResult(2000, Activity.RESULT_OK, shadowOf(range).getResultIntent());
        waitFor(() -> !shownIds(activity).contains(old.id) && shownIds(activity).contains(roadId));
        // Once a range is applied, the range label is filled in.
        assertFalse(((TextView) bar.findViewById(R.id.rangeText)).getText().toString().isEmpty());
    }

    @Test
    public void bulkMarkReadThenDelete() throws Exception {
        final MainActivity activity = openList();
        final MessageListFragment fragment = fragment(activity);
        final ListView list = activity.findViewById(R.id.message_list);
        final MessageDatabase db = MessageDatabase.getInstance(ctx);
        waitFor(() -> list.findViewWithTag(roadId) != null);

        // on a phone the mode's menu follows the checked rows
        list.setItemChecked(adapter(activity).indexOfMessageId(roadId), true);
        // Checking the two rows starts the action mode, and selectedIds follows the checked
        // message ids.
        list.setItemChecked(adapter(activity).indexOfMessageId(rainId), true);
        waitFor(() -> fragment.selectedIds.containsAll(Arrays.asList(roadId, rainId)));
        assertNotNull(fragment.actionMode);
        // The normal toolbar is made invisible while the action mode is showing.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        MenuItem mark = fragment.actionMode.getMenu().findItem(R.id.action_mark);
        // With only unread rows selected, the mark item is titled mark_read.
        assertEquals(ctx.getString(R.string.mark_read), mark.getTitle().toString());
        fragment.onActionItemClicked(fragment.actionMode, mark);
        // Marking asks for confirmation, and the change is applied only after the positive button
        // is pressed.
        clickPositive();
        waitFor(() -> db.getMessage(roadId).isFlagged() && db.getMessage(rainId).isFlagged());

        MenuItem selectAll = fragment.actionMode.getMenu().findItem(R.id.action_select_all);
        // Select all flips the same item's title to deselect_all.
        fragment.onActionItemClicked(fragment.actionMode, selectAll);
        assertEquals(ctx.getString(R.string.deselect_all), selectAll.getTitle().toString());

        // A RoboMenuItem carrying only the delete id is enough for the handler to pick the delete
        // action.
        fragment.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_delete));
        clickPositive();
        // A confirmed delete removes every selected row, ends the action mode, empties the
        // selection and shows the toolbar again.
        waitFor(() -> fragment.actionMode == null && shownIds(activity).isEmpty());
        assertEquals(0, fragment.selectedIds.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void messageFromAnUnlistedSourceLeavesTheListWorking() throws Exception {
        String strayId = "stray-" + System.nanoTime();
        // Source ZZZ has no entry among the known sources, and the list must still load, show it
        // and keep syncing afterwards.
        server.addMessage(strayId, "Stray notice", body("From nowhere"), "M", "ZZZ");
        final MainActivity activity = openList();
        final MessageListFragment fragment = fragment(activity);
        assertTrue(shownIds(activity).containsAll(Arrays.asList(strayId, roadId)));

        final String lateId = "late-" + System.nanoTime();
        server.addMessage(lateId, "Later notice", body("Later"), "M", "TRN");
        // Reset so the refresh below actually syncs and can pick up the late message.
        MessageListFragment.nextSyncTime = 0L;
        fragment.startRefreshListTask();
        waitFor(() -> fragment.currentTask == null && shownIds(activity).contains(lateId));
    }

    @Test
    public void reusedRowShowsNoPreviewOrIconOfItsEarlierMessage() throws Exception {
        String strayId = "stray-" + System.nanoTime();
        server.addMessage(strayId, "Stray notice", body("From nowhere"), "M", "ZZZ");
        final MainActivity activity = openList();
        MessageListFragment fragment = fragment(activity);
        MessageListAdapter a = adapter(activity);
        ListView list = activity.findViewById(R.id.message_list);
        // With a null convertView the adapter inflates a fresh row, here showing the TRN label.
        View row = a.getView(a.indexOfMessageId(roadId), null, list);
        assertTrue(texts(row).contains("Transport Desk"));

        int stray = a.indexOfMessageId(strayId);
        // The same row is reused for the ZZZ message, and since that source has no label, the old
        // label must be cleared.
        a.getView(stray, row, list);
        assertFalse(texts(row), texts(row).contains("Transport Desk"));
        ImageView icon = row.findViewById(R.id.selectIcon);
        // Marking the row selected must show the fragment's checked bitmap in its icon.
        a.setSelected(row, strayId, true);
        a.getView(stray, row, list);
        assertSame(fragment.checkedBitmap, ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // unselected again, the row loads no image of the message it showed before
        a.setSelected(row, strayId, false);
        // About one second of sleeping and looper time, so any late image load for the row's
        // earlier message would have landed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // After deselecting, the icon must show the placeholder bitmap and not an image of the
        // message the row showed before.
        assertSame(fragment.placeholderBitmap, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void selectedMessageDeletedBeforeARefreshLeavesTheSelection() throws Exception {
        final MainActivity activity = openList();
        final MessageListFragment fragment = fragment(activity);
        final ListView list = activity.findViewById(R.id.message_list);
        waitFor(() -> list.findViewWithTag(roadId) != null);
        list.setItemChecked(adapter(activity).indexOfMessageId(roadId), true);
        list.setItemChecked(adapter(activity).indexOfMessageId(rainId), true);
        waitFor(() -> fragment.selectedIds.containsAll(Arrays.asList(roadId, rainId)));

        // Status 255 is written directly, the same value the delete task stores, as
        // bulkDeleteOutlivingTheFragmentFinishes shows.
        MessageDatabase.getInstance(ctx).setStatus(Arrays.asList(roadId), 255);
        fragment.startRefreshListTask();
        waitFor(() -> fragment.currentTask == null && !shownIds(activity).contains(roadId));
        // After the refresh only rainId stays selected, and the list view's checked count agrees
        // with selectedIds.
        assertEquals(Arrays.asList(rainId), new ArrayList<>(fragment.selectedIds));
        assertEquals(1, list.getCheckedItemCount());
    }

    @Test
    public void bulkDeleteOutlivingTheFragmentFinishes() throws Exception {
        final MainActivity activity = openList();
        final MessageListFragment fragment = fragment(activity);
        MessageListFragment.DeleteMessagesTask task = fragment.new DeleteMessagesTask(Arrays.asList(roadId));
        // onDestroy (e.g. on rotation) drops the selection while the task runs in the background
        fragment.selectedIds = null;
        // doInBackground runs on the test thread with selectedIds already null, and it must still
        // complete the delete.
        task.doInBackground();
        // status is compared as a byte, so 255 is cast to match the stored value.
        assertEquals((byte) 255, MessageDatabase.getInstance(ctx).getMessage(roadId).status);
    }

    @Test
    public void bannerIsFetchedShownOpensItsLinkAndCloses() throws Exception {
        final MainActivity activity = openList();
        SharedPreferences banners = ctx.getSharedPreferences("OGCMN-SP-BANNER", 0);
        // The sync has stored slot 1's image file name in the banner preferences.
        assertEquals("banner1.png", banners.getString("banner1", null));
        for (int i = 0; i < 20; i++) {
            // slots 2 and 3 are empty on the server: they never yield a banner without a file and link
            String[] pick = BannerPrefs.getRandomBanner(ctx);
            // Over 20 draws, every pick must be either null or slot 1's file.
            assertTrue(pick == null || "banner1.png".equals(pick[0]));
        }

        // loadBanner is given slot 1's link and file directly, so the banner's display does not
        // depend on the random pick above.
        fragment(activity).loadBanner(banners.getString("link1", null), "banner1.png");
        final View banner = activity.findViewById(R.id.banner_view);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) banner.findViewById(R.id.bannerImage)).getDrawable());

        banner.performClick();
        // Tapping the banner opens its link through the application, so the started activity is
        // read from the application's shadow.
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(StandInServer.BASE + "/docs/about", view.getDataString());

        banner.findViewById(R.id.bannerClose).performClick();
        // The close button hides the banner with GONE, not INVISIBLE.
        assertEquals(View.GONE, banner.getVisibility());
    }
}
