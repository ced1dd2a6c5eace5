/*
 * Robolectric tests for reading messages. parseMessage turns a JSON body into one view per item
 * and fills the message's plain text, and the details pager opens stored messages and marks each
 * shown page read. Further tests cover a body image downloaded into the disk cache, the Volley
 * disk cache dropping least recently used entries, the built-in site-check message and the
 * association page. The static helpers stored, openPager, waitFor, views and texts are also used
 * by SiteCheckTest. Pager tests wait on the main looper until the expected text appears, then
 * check the current page and the stored read status.
 */
package app.rennetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.db.MessageDatabase;
import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import app.prefs.AppPrefs;
import app.session.Message;
import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.MsgDetailsActivity;
import stubs.StandInServer;

/** Reading a message in the details pager, its body items, and the association page. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailsTest {
    private static final String BODY = "{\"body\":["
            + "{\"type\":\"P\",\"val\":\"<b>Road</b> closed\"},"
            + "{\"type\":\"I\",\"val\":\"" + StandInServer.BASE + "/sources/images/a.png\",\"alt\":\"Map\"},"
            + "{\"type\":\"A\",\"val\":\"" + StandInServer.BASE + "/docs/about\",\"alt\":\"Notice\"},"
            + "{\"type\":\"BTN\",\"val\":\"-2\",\"alt\":\"Check\"}]}";

    private Context ctx;

    @Before
    public void setUp() {
        StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // the app keeps one database open for its process: close what an earlier test left open
        MessageDatabase.getInstance(ctx).close();
        AppPrefs.setLanguage(AppPrefs.getConfigPrefs(ctx), "en");
        AppPrefs.setFcmDeviceId(AppPrefs.getConfigPrefs(ctx), "100001");
    }

    /**
     * Stores one message with a fixed timestamp and source "ST"; the tests call it twice and
     * expect both messages stored.
     */
    static Message stored(Context ctx, String id, String subject, String body) {
        Message m = new Message();
        m.id = id;
        m.subject = subject;
        m.message = body;
        m.timestamp = "20240301120000";
        m.source = "ST";
        MessageDatabase.getInstance(ctx).overwriteMessages(new ArrayList<>(Arrays.asList(m)));
        return m;
    }

    /**
     * The pager reads the id list and the start position from a Bundle passed as an Intent extra;
     * setup() runs the activity through create, start and resume.
     */
    static MsgDetailsActivity openPager(List<String> ids, int position) {
        Bundle state = new Bundle();
        state.putStringArrayList("id", new ArrayList<>(ids));
        state.putInt("STATE_MSG_POSITION", position);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgDetailsActivity.class)
                .putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", state);
        return Robolectric.buildActivity(MsgDetailsActivity.class, intent).setup().get();
    }

    /** Runs the main looper while background tasks finish, until cond holds (at most 10 s). */
    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; sleeping lets background threads progress and
        // idleFor runs the main-looper tasks that fall due. On timeout it returns quietly and the
        // caller's assertions fail instead.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Depth-first walk that adds each view before its children into out and returns the same list.
     */
    static List<View> views(View root, List<View> out) {
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Joins the text of every TextView in the tree with '|', so a single contains() can look
     * across the whole page.
     */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, new ArrayList<View>())) {
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void parseMessageBuildsOneViewPerBodyItem() {
        MsgDetailsActivity activity = Robolectric.buildActivity(MsgDetailsActivity.class).create().get();
        Message m = new Message();
        m.id = "b1";
        m.message = BODY;

        // The activity is only created, not shown, and serves as the context for the new views.
        ArrayList<?> views = MessageViewBuilder.parseMessage(activity, m);

        assertEquals(4, views.size());
        // The paragraph's HTML is rendered, so the shown text loses its tags.
        assertEquals("Road closed", ((TextView) views.get(0)).getText().toString());
        assertTrue(views.get(1) instanceof ImageView);
        assertEquals(StandInServer.BASE + "/sources/images/a.png", ((View) views.get(1)).getTag());
        TextView link = ((View) views.get(2)).findViewById(R.id.attachment_link);
        assertEquals("Notice", link.getText().toString());
        assertEquals(StandInServer.BASE + "/docs/about", link.getTag());
        assertTrue(((View) views.get(3)).getTag() instanceof RenneTiaCheckController);
        assertEquals("Check", ((TextView) views.get(3)).getText().toString());
        // Plain text keeps the paragraph's raw markup, prefixes the image with "Image: " and the
        // link with "Attachment: ", and does not include the button's label "Check".
        assertEquals("<b>Road</b> closed\n\nImage: Map\n" + StandInServer.BASE + "/sources/images/a.png\n\n"
                + "Attachment: Notice\n" + StandInServer.BASE + "/docs/about\n\n\n", m.plainText);
    }

    @Test
    public void bodyThatIsNotJsonShowsAsOneParagraph() {
        MsgDetailsActivity activity = Robolectric.buildActivity(MsgDetailsActivity.class).create().get();
        Message m = new Message();
        // Not JSON, so the whole body is expected as one paragraph and as the plain text
        // unchanged.
        m.message = "Plain notice www.example.org";

        ArrayList<?> views = MessageViewBuilder.parseMessage(activity, m);

        assertEquals(1, views.size());
        assertEquals("Plain notice www.example.org", ((TextView) views.get(0)).getText().toString());
        assertEquals(m.message, m.plainText);
    }

    @Test
    public void pagerShowsStoredMessagesAndMarksEachShownPageRead() throws Exception {
        stored(ctx, "p1", "First", "{\"body\":[{\"type\":\"P\",\"val\":\"first body\"}]}");
        stored(ctx, "p2", "Second", "{\"body\":[{\"type\":\"P\",\"val\":\"second body\"}]}");
        MessageDatabase db = MessageDatabase.getInstance(ctx);

        // "gone" has no stored message and is dropped from the pages
        final MsgDetailsActivity activity = openPager(Arrays.asList("p1", "gone", "p2"), 2);
        final ViewPager pager = activity.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && texts(pager).contains("second body"));

        // The requested position 2 points at "p2" among three ids; with "gone" dropped, p2 is page
        // 1 of 2, and only that page is marked read at first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, db.getMessage("p2").status);
        assertEquals(0, db.getMessage("p1").status);

        // Moving to the previous page is expected to mark p1 read as well.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_previous));
        waitFor(() -> pager.getCurrentItem() == 0);
        assertEquals(1, db.getMessage("p1").status);
    }

    @Test
    public void bodyImageIsDownloadedShownAndKeptInTheDiskCache() throws Exception {
        final String url = StandInServer.BASE + "/images/map.png";
        stored(ctx, "i1", "Map", "{\"body\":[{\"type\":\"I\",\"val\":\"" + url + "\",\"alt\":\"Map\"}]}");

        MsgDetailsActivity activity = openPager(Arrays.asList("i1"), 0);
        final View pager = activity.findViewById(R.id.pager);
        final ImageView[] image = new ImageView[1];
        waitFor(() -> {
            for (View v : views(pager, new ArrayList<View>())) {
                // The tag must equal the URL and the drawable must be set, so the download is
                // known to have finished.
                if (v instanceof ImageView && url.equals(v.getTag()) && ((ImageView) v).getDrawable() != null) {
                    image[0] = (ImageView) v;
                }
            }
            return image[0] != null;
        });

        assertTrue(image[0] != null);
        // The downloaded image is expected to be the only file in the image_cache directory.
        String[] cached = new File(activity.getCacheDir(), "image_cache").list();
        assertEquals(1, cached.length);
    }

    @Test
    public void diskCacheDropsLeastRecentlyUsedEntriesOverItsLimit() {
        File dir = new File(ctx.getCacheDir(), "lru_test");
        // Limit of 2500 bytes: a and b fit, but a third 1000-byte entry does not. Reading a makes
        // it the most recently used, so putting c is expected to drop b.
        DiskBasedCache cache = new DiskBasedCache(dir, 2500);
        cache.initialize();
        cache.put("a", entry(1000));
        cache.put("b", entry(1000));
        cache.get("a");
        cache.put("c", entry(1000));

        // A fresh cache over the same directory reads what is on disk, so the drop is checked in
        // the files and not only in memory.
        DiskBasedCache reopened = new DiskBasedCache(dir, 2500);
        reopened.initialize();
        assertEquals(1000, reopened.get("a").data.length);
        assertEquals(null, reopened.get("b"));
        assertEquals(1000, reopened.get("c").data.length);
    }

    /**
     * Builds an entry of size data bytes with a ttl one minute ahead.
     */
    private static Cache.Entry entry(int size) {
        Cache.Entry e = new Cache.Entry();
        e.data = new byte[size];
        e.ttl = System.currentTimeMillis() + 60000;
        return e;
    }

    @Test
    public void builtInSiteCheckMessageIsStoredAndOpens() throws Exception {
        // createMessage builds the built-in message for id "-2"; it is stored with the app's
        // message title and type "WC".
        MessageDatabase.getInstance(ctx).overwriteMessages(
                new ArrayList<>(Arrays.asList(MessageViewBuilder.createMessage(ctx, "-2"))));
        Message stored = MessageDatabase.getInstance(ctx).getMessage("-2");
        assertEquals(ctx.getString(R.string.app_message_title), stored.subject);
        assertEquals("WC", stored.type);

        final ViewPager pager = openPager(Arrays.asList("-2"), 0).findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && texts(pager).contains("Check the official site"));
        assertTrue(texts(pager).contains("official site"));
    }

    @Test
    public void associationPageShowsItsText() throws Exception {
        // Waits on the decor view because the page's text appears only after the fragment switch
        // has run on the looper.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchFragment(6);
        final View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains(ctx.getString(R.string.associationMessage)));
        assertTrue(texts(root).contains(ctx.getString(R.string.associationMessage)));
    }

    @Test
    public void pagerOpenedAtItsFirstPageMarksThatPageRead() throws Exception {
        stored(ctx, "z1", "First", "{\"body\":[{\"type\":\"P\",\"val\":\"first body\"}]}");
        stored(ctx, "z2", "Second", "{\"body\":[{\"type\":\"P\",\"val\":\"second body\"}]}");
        MessageDatabase db = MessageDatabase.getInstance(ctx);

        final ViewPager pager = openPager(Arrays.asList("z1", "z2"), 0).findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && texts(pager).contains("first body"));

        // Opening at position 0 marks z1 read and leaves z2 unread.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, db.getMessage("z1").status);
        assertEquals(0, db.getMessage("z2").status);
    }
}
