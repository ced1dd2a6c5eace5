package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.MessageDatabase;
import app.db.SourceDatabase;
import app.prefs.AppPrefs;
import app.session.Message;
import app.session.Source;
import model.DeviceUpdate;
import stubs.StandInServer;

/** The server side of registration, token update, sources and the message fetch. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * setUp sets these again for each test; prefs is the config store that the AppPrefs helpers
     * read and write.
     */
    private Context ctx;
    private SharedPreferences prefs;
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getConfigPrefs(ctx);
    }

    /** Registers as a first start does: new keys, a push token, then the server's device id. */
    private DeviceUpdate register() {
        // Unregistering first means registerDevice starts from an empty account, not from an id or
        // key an earlier test left behind.
        AppPrefs.unregisterAccount(ctx);
        AppPrefs.setLanguage(prefs, "en");
        // The token is written straight under the "token" key, so registration runs with token-1
        // stored; the first test later replaces it with token-2.
        prefs.edit().putString("token", "token-1").commit();
        DeviceUpdate upd = ServerSync.registerDevice(ctx, "1.0");
        // The following ServerSync calls in these tests run after this id is stored, as a device
        // that has finished registering.
        AppPrefs.setFcmDeviceId(prefs, upd.deviceId);
        return upd;
    }

    @Test
    public void registersAndUpdatesTheDeviceToken() {
        DeviceUpdate upd = register();
        assertFalse(upd.deviceId.isEmpty());
        // The server timestamp is checked only by its length, 14 characters.
        assertEquals(14, upd.serverTimestamp.length());
        assertNotNull(upd.categories);

        // outcome[0] counts onSynced calls and outcome[1] counts scheduleRetry calls; the
        // anonymous listener can only change a captured local through the elements of a final
        // array.
        final int[] outcome = new int[2];
        ServerSync.SyncListener listener = new ServerSync.SyncListener() {
            public void onSynced(Context context) { outcome[0]++; }
            public void scheduleRetry(Context context, String serverHash, long retryTime) { outcome[1]++; }
        };
        assertTrue(ServerSync.updateDeviceToken("1.0", ctx, listener, "token", "token-2", "type", "f"));
        assertEquals("token-2", server.device(upd.deviceId).get("token"));
        // Exactly one callback must fire for the update: either success or a retry, never both and
        // never neither.
        assertEquals(1, outcome[0] + outcome[1]);
    }

    @Test
    public void refreshesSourcesOncePerVersion() {
        // The first call returns true because it refreshes the table; the last call returns false
        // because the version it sees is unchanged.
        assertTrue(ServerSync.updateSources(ctx));

        HashMap all = SourceDatabase.getInstance(ctx).getAllSources();
        Source weather = (Source) all.get("WTR");
        // The source keyed WTR carries its icon file name and a name for each locale, checked here
        // for zh_TW.
        assertEquals("wtr.png", weather.iconUrl);
        assertEquals("天氣台", weather.getName("zh_TW"));
        assertTrue(AppPrefs.getThumbnailVersion(prefs) > 0);
        // The survey list is stored as a full URL that begins with the app's server_url string
        // resource.
        assertTrue(AppPrefs.getStringOrNull(prefs, "survey_list").startsWith(ctx.getString(hk.gov.solvalia.ogcmn.R.string.server_url)));
        // the same version again leaves the table as it is
        assertFalse(ServerSync.updateSources(ctx));
    }

    @Test
    public void fetchesSignedMessagesIntoTheDatabase() {
        register();
        String id = "sync-" + System.nanoTime();
        server.addMessage(id, "Road closed", "{\"body\":[{\"type\":\"P\",\"val\":\"Closed\"}]}", "m", "TRN");

        Object[] ret = ServerSync.fetchMessages(ctx, "en");

        Message got = null;
        // The fetch may return other messages as well, so the list is scanned for this id.
        for (Object o : (List) ret[0]) if (id.equals(((Message) o).id)) got = (Message) o;
        assertEquals("Road closed", got.subject);
        // The "m" passed to addMessage comes back as type "M", with the message marked private.
        assertEquals("M", got.type);
        assertEquals(1, got.isPrivate);
        assertNotNull(ret[1]);
        MessageDatabase db = MessageDatabase.getInstance(ctx);
        // The fetched list is stored with overwriteMessages and read back by id, to show that the
        // body JSON and the timestamp survive the round trip.
        db.overwriteMessages(new java.util.ArrayList((List) ret[0]));
        assertEquals("{\"body\":[{\"type\":\"P\",\"val\":\"Closed\"}]}", db.getMessage(id).message);
        assertEquals(got.timestamp, db.getMessage(id).timestamp);

        // a request signed with a key the server does not know is refused
        prefs.edit().putString("private-key", Base64.encodeToString(
                generateKeys().getPrivate().getEncoded(), Base64.NO_WRAP)).commit();
        // fetchMessages must throw here; reaching fail() means the refusal was not raised, and the
        // exception must carry code -1.
        try {
            ServerSync.fetchMessages(ctx, "en");
            fail();
        } catch (ServerException e) {
            assertEquals(-1, e.code);
        }
    }

    private static java.security.KeyPair generateKeys() {
        try {
            // NoSuchAlgorithmException is a checked exception, so it is wrapped in an unchecked
            // one and generateKeys can be used inside an expression.
            return CryptoUtils.generateKeyPair();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
