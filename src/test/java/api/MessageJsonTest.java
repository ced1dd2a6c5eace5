/*
 * Robolectric tests of MessageJson cover four cases. They parse a server message list with its
 * latest timestamp and reject an unreadable timestamp. They read a registration reply with its
 * categories, and build a search-criteria text that parses back to the values it was built from.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.Category;
import app.session.Message;
import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;

@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {

    @Test
    public void parsesServerMessagesWithLatest() {
        String body = "{\"messages\":[{\"id\":\"11\",\"subject\":\" Road closed \",\"type\":\"m\","
                + "\"message\":\"{\\\"body\\\":[]}\",\"source\":\"TD\",\"timestamp\":\"20240305T090703.000Z\"},"
                + "{\"id\":\"12\",\"subject\":\"Notice\",\"type\":\"A\",\"timestamp\":\"20240306T000000.000Z\"}],"
                + "\"latest\":\"20240306T000000.000Z\"}";

        // The result is a two-element array: the message list first, then the reply's latest value
        // unchanged.
        Object[] ret = MessageJson.parseMessagesWithLatest(body, "zh_TW");

        assertEquals(2, ret.length);
        assertEquals("20240306T000000.000Z", ret[1]);
        Message m = (Message) ((List) ret[0]).get(0);
        assertEquals("Road closed", m.subject);
        // Server timestamps are rewritten to yyyyMMddHHmmss: 20240305T090703.000Z becomes
        // 20240305090703.
        assertEquals("20240305090703", m.timestamp);
        // Type is upper-cased; the message typed m comes back private (1) and the one typed A does
        // not (0).
        assertEquals("M", m.type);
        assertEquals(1, m.isPrivate);
        // The escaped inner JSON string comes back as plain JSON text, while a message with no
        // message field gets null.
        assertEquals("{\"body\":[]}", m.message);
        assertEquals("TD", m.source);
        assertEquals("zh_TW", m.lang);
        Message n = (Message) ((List) ret[0]).get(1);
        assertEquals(0, n.isPrivate);
        assertNull(n.message);
    }

    @Test(expected = JSONException.class)
    public void rejectsMessageWithUnreadableTimestamp() {
        MessageJson.parseMessagesWithLatest(
                "{\"messages\":[{\"id\":\"1\",\"subject\":\"s\",\"timestamp\":\"yesterday\"}]}", "en");
    }

    @Test
    public void parsesRegistrationCategories() throws JSONException {
        JSONObject reply = new JSONObject("{\"device-id\":\"1001\",\"timestamp\":\"20240305T090703.000Z\","
                + "\"categories\":[{\"id\":\"1\",\"name\":\"Traffic\",\"type\":\"X\"},"
                + "{\"id\":\"2\",\"name\":\"Roads\",\"type\":\"B\",\"parent\":\"1\",\"seq\":\"3\"},"
                + "{\"id\":\"3\",\"name\":\"Rail\",\"type\":\"B\",\"parent\":\"1\",\"value\":\"T\"}]}");

        assertEquals("1001", MessageJson.extractDeviceId(reply));
        List cats = MessageJson.parseCategoriesJson(reply);
        assertEquals(3, cats.size());
        Category roads = (Category) cats.get(1);
        assertEquals("1", roads.parent);
        // A B-type category without a value gets F, one with value T keeps it, and the X-type
        // parent has no value.
        assertEquals("F", roads.value);
        assertEquals("3", roads.seq);
        assertNull(((Category) cats.get(0)).value);
        // Expected text: a first line, then one id-tab-value line for each of categories 2 and 3.
        assertEquals("OGCMN0\tT\n2\tF\n3\tT", MessageJson.buildCategoryText(new ArrayList(cats)));
    }

    @Test
    public void searchCriteriaRoundTripKeepsSourcesAndType() {
        String text = MessageJson.buildSearchCriteria("road", new ArrayList<>(Arrays.asList("TD,HY")),
                "20240301000000", "20240305000000", (byte) 0);

        FilterCriteria fc = MessageJson.extractFilterCriteria(text);

        assertEquals("road", fc.keywords);
        // The sources list holds one comma-joined entry, and that joined string survives the round
        // trip as sourceIds.
        assertEquals("TD,HY", fc.sourceIds);
        assertEquals(0, fc.msgType);
        assertEquals("20240301000000", fc.startDate);
        assertEquals("20240305000000", fc.endDate);
    }
}
