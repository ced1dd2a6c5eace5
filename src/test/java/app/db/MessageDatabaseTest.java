/*
 * Exercises MessageDatabase under Robolectric: inserting batches, reading by id, changing status,
 * purging old rows, and filtering with FilterCriteria both in SQL and in memory. The msg helper
 * builds messages stamped a given number of milliseconds before the current clock, formatted by
 * ApiDateUtils. Purge and date-filter cases therefore depend on age relative to now, not on fixed
 * dates. Each test uses its own ids and source codes (ST, PU, FA/FB, TR), so the source filters in
 * one test do not pick up rows another test wrote.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiDateUtils;
import app.session.Message;
import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;

@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to age test messages.
     */
    private static final long DAY = 86400000L;
    private MessageDatabase db;

    @Before
    public void setUp() {
        // the app keeps one database open for its process: close what an earlier test left open
        MessageDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        db = MessageDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Message msg(String id, long ageMillis, String source, String subject, String body) {
        Message m = new Message();
        m.id = id;
        // The timestamp is now minus ageMillis, so msg(…, 10 * DAY, …) gives a message ten days
        // old, in the API date format.
        m.timestamp = ApiDateUtils.formatApiDate(new Date(System.currentTimeMillis() - ageMillis));
        m.source = source;
        m.subject = subject;
        m.message = body;
        return m;
    }

    private static FilterCriteria bySource(String sources) {
        FilterCriteria fc = new FilterCriteria();
        fc.sourceIds = sources;
        // msgType 127 is used for source-only filtering; the type test narrows it to 1, which
        // returns only the message with isPrivate 1.
        fc.msgType = 127;
        return fc;
    }

    @Test
    public void storesReadsAndMarksStatus() {
        ArrayList<Message> batch = new ArrayList<>(Arrays.asList(
                msg("s1", 0, "ST", "Road works", "{\"body\":[]}"),
                msg("s2", 0, "ST", "", "no subject")));
        // The return value is asserted as 1 for this two-message batch, and as 0 when the only
        // message repeats an existing id.
        assertEquals(1, db.overwriteMessages(batch));
        // the same id again is rejected by the UNIQUE id
        assertEquals(0, db.overwriteMessages(new ArrayList<>(Arrays.asList(msg("s1", 0, "ST", "Again", "")))));

        Message read = db.getMessage("s1");
        assertEquals("Road works", read.subject);
        assertEquals("{\"body\":[]}", read.message);
        assertFalse(read.isFlagged());

        // Status values as used here: 1 reads back as flagged, 0 as not flagged, and 255 hides the
        // row from getMessages by source.
        db.setStatus(Arrays.asList("s1"), 1);
        assertTrue(db.getMessage("s1").isFlagged());
        db.setStatus(Arrays.asList("s1"), 0);
        assertFalse(db.getMessage("s1").isFlagged());
        db.setStatus(Arrays.asList("s1"), 255);
        assertTrue(db.getMessages(bySource("ST")).isEmpty());
        // read/unread never brings a deleted row back
        db.setStatus(Arrays.asList("s1"), 1);
        assertTrue(db.getMessages(bySource("ST")).isEmpty());
    }

    @Test
    public void purgeDeletesOldMessagesButKeepsBuiltIns() {
        // The built-in message is thirty days old, older than p1, and has type WC; purge must
        // still keep it, so age alone does not decide.
        Message builtIn = msg("p3", 30 * DAY, "PU", "Welcome", null);
        builtIn.type = "WC";
        db.overwriteMessages(new ArrayList<>(Arrays.asList(
                msg("p1", 10 * DAY, "PU", "Old", null), msg("p2", 0, "PU", "New", null), builtIn)));

        // purgeExpired returns the ids it removed; p1 at ten days old is among them, while p2,
        // just created, stays.
        ArrayList purged = db.purgeExpired();

        assertTrue(purged.contains("p1"));
        assertNull(db.getMessage("p1"));
        assertEquals("New", db.getMessage("p2").subject);
        assertEquals("Welcome", db.getMessage("p3").subject);
    }

    @Test
    public void filterCriteriaSelectsByKeywordSourceDateAndType() {
        Message priv = msg("f4", 0, "FB", "Private bus", null);
        priv.isPrivate = 1;
        db.overwriteMessages(new ArrayList<>(Arrays.asList(
                msg("f1", 0, "FA", "Road closure", null),
                msg("f2", 0, "FB", "Bus diversion", null),
                msg("f3", 5 * DAY, "FA", "Road works", null), priv)));

        FilterCriteria fc = bySource("FA,FB");
        // Keywords are comma separated and matched without regard to case: "ROAD, bus" finds all
        // four messages, since each subject holds either road or bus.
        fc.keywords = "ROAD, bus";
        assertEquals(4, db.getMessages(fc).size());

        fc.keywords = "road";
        String today = ApiDateUtils.formatApiDate(new Date());
        // With start and end both today only f1 remains: f3 also holds road but is five days old,
        // and f2 and f4 do not contain road.
        fc.startDate = today;
        fc.endDate = today;
        ArrayList found = db.getMessages(fc);
        assertEquals(1, found.size());
        assertEquals("f1", ((Message) found.get(0)).id);

        fc = bySource("FB");
        // msgType 1 within source FB returns only f4, the message with isPrivate 1, and leaves out
        // f2.
        fc.msgType = 1;
        found = db.getMessages(fc);
        assertEquals(1, found.size());
        assertEquals("f4", ((Message) found.get(0)).id);
    }

    @Test
    public void filterCriteriaMatchesMessagesInMemory() {
        FilterCriteria fc = new FilterCriteria();
        fc.sourceIds = "FA";
        fc.keywords = "Closure";
        String today = ApiDateUtils.formatApiDate(new Date());
        fc.startDate = today;
        fc.endDate = today;

        // In memory, matches checks source, keyword in the subject and date: m2 fails on source,
        // m3 because the keyword is only in its body, and m4 because it is three days old.
        assertTrue(fc.matches(msg("m1", 0, "FA", "Road closure at noon", "b")));
        assertFalse(fc.matches(msg("m2", 0, "FB", "Road closure at noon", "b")));
        assertFalse(fc.matches(msg("m3", 0, "FA", "Road open", "Closure lifted")));
        assertFalse(fc.matches(msg("m4", 3 * DAY, "FA", "Road closure", "b")));
    }

    @Test
    public void overwriteEndsItsTransactionOnANullListOrAFailedBatch() {
        // A null list returns 0, and getWritableDatabase must show no transaction left open
        // afterwards.
        assertEquals(0, db.overwriteMessages(null));
        assertFalse(db.getWritableDatabase().inTransaction());

        try {
            // The null second element makes the batch throw NullPointerException after t1 comes
            // first in the list; the test then checks that the transaction ended and that t1 is
            // absent.
            db.overwriteMessages(new ArrayList<>(Arrays.asList(msg("t1", 0, "TR", "First", null), null)));
            fail();
        } catch (NullPointerException expected) {
        }
        assertFalse(db.getWritableDatabase().inTransaction());
        // the failed batch is rolled back as a whole
        assertNull(db.getMessage("t1"));
    }

    @Test
    public void inMemoryFilterKeepsTheWholeEndDayAndMatchesEachKeyword() {
        FilterCriteria fc = new FilterCriteria();
        // only an end date, at the start of today: a message later today is within it
        fc.endDate = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(new Date(), false));
        Message later = msg("e1", 0, "FA", "Road closure", "b");
        // The message sits one hour (3,600,000 ms) after that boundary, still today, so an end
        // date of today must cover the whole day and not stop at its first instant.
        later.timestamp = ApiDateUtils.formatApiDate(new Date(ApiDateUtils.getDayBoundary(new Date(), false).getTime() + 3600000L));
        assertTrue(fc.matches(later));

        // comma-separated keywords match a subject holding either word, as the SQL clauses do
        fc = new FilterCriteria();
        fc.keywords = "ROAD, bus";
        // k1 and k2 each match one of the two keywords; k3 matches neither and is rejected.
        assertTrue(fc.matches(msg("k1", 0, "FA", "Road closure", "b")));
        assertTrue(fc.matches(msg("k2", 0, "FB", "Bus diversion", "b")));
        assertFalse(fc.matches(msg("k3", 0, "FA", "Heavy rain", "b")));
    }
}
