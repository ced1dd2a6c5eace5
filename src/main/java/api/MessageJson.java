package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.prefs.AppPrefs;

import logging.AppLog;

import app.session.Category;
import app.session.Message;
import app.session.Source;

import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for message in JSON formation.
 */
public abstract class MessageJson {

	/**
     * Constructs all messages into a JSON string
     * @param msgs    array of messages
     */
	public static String toMessagesJson(ArrayList msgs){
        // Returns null rather than an empty collection when the list is null or empty; callers
        // must treat null as "nothing to store".
        JSONObject messageCollection = null;
        JSONArray jsonArray = null;
        if (msgs != null) {

            if (msgs.size() > 0) {
                jsonArray = new JSONArray();
                // Every element is cast to Message, so any other element type fails with
                // ClassCastException, which is not caught here.
                for(Object m : msgs) {
                    JSONObject json = messageToJson((Message)m);
                    if (json != null) {
                        // A message that fails to serialize is dropped, so the output can hold
                        // fewer entries than the input.
                        jsonArray.put(json);
                    }
                }
                messageCollection = new JSONObject();
                try {
                    messageCollection.put("messages", jsonArray);
                    return messageCollection.toString();
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Pack registration data to a JSON
     * Must have 'lang', 'public-key', 'private-key' and 'token' stored in SharedPreference
     * @param c             current Context
     * @param version       software version
     */
    public static JSONObject packRegistration(Context c, String version) {
        SharedPreferences shared = AppPrefs.getConfigPrefs(c);
        String lang = AppPrefs.getStringOrNull(shared, "lang");
        String publicKey = AppPrefs.getStringOrNull(shared, "public-key");
        PrivateKey pk = (PrivateKey) AppPrefs.getKey(shared, "private-key");
        String token = AppPrefs.getStringOrNull(shared, "token");
        JSONObject jsonRegistration = null;
        try {
            // All four values must be present; a missing one is routed through the catch below, so
            // the method returns null and logs only the key and token lengths, not their contents.
            if (lang == null || publicKey == null || pk == null || token == null) {
                throw new JSONException("PackRegistration: Data is missing, lang = " + lang
                        + " key len = " + (publicKey != null ? publicKey.length() : 0)
                        + " token len = " + (token != null ? token.length() : 0));
            }
            // The object is only created after the check, so a caller gets either a complete
            // registration or null, never a partial one.
            jsonRegistration = new JSONObject();
            jsonRegistration
                    .put("app-id", "OGCMN0001")
                    .put("model", Build.MODEL)
                    .put("os-version", Build.VERSION.SDK_INT + ":" + version)
                    .put("token", token)
                    .put("public-key", publicKey)
                    .put("lang", toLangCode(lang))
            ;
        } catch (JSONException e) { 
        	AppLog.logger.log(Log.ERROR, MessageJson.class, "JSON Exception in PackRegistration", e);
        }
        return jsonRegistration;
    }

    /**
     * Pack all boolean category data to a JSON
     * @param cats    List of Category
     */
    public static JSONObject packCategories(List cats) {
        JSONObject jsonObject = null;
        if (cats != null) {
            try {
            	// A non-null list always yields an object with a "categories" array, which is
            	// empty when no category has type "B".
            	jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (Category c : (List<Category>) cats) {
                    // Only boolean categories (type "B") are sent; other types are skipped.
                    if ("B".equals(c.type)) {
                        JSONObject jo = new JSONObject();
                        jo.put("id", c.id);
                        jo.put("value", c.value);
                        jsonArray.put(jo);
                    }
                }
                jsonObject.put("categories", jsonArray);
            } catch (JSONException e) {
            	AppLog.logger.log(Log.ERROR, MessageJson.class, "JSON Exception in packUpdateCategories", e);
            }
        }
        return jsonObject;
    }

    /**
     * Pack data for sending/updating server
     * @param appVersion    Version wanted to contact to server
     * @param ctx            Context if some data is not provide, try to get
     * @param data          key, value pairs of JSON properties name, value
     *                      e.g. key="token", value="ksdfkljsd;bnvlksad"
     *                      If pair stores values, 
     *                      value from preferences will be disregarded
     * @return JSONObject
     */
	public static JSONObject packUpdateData(String appVersion, Context ctx, String... data) {
        // A null varargs array throws NullPointerException here, outside the try block.
        final int len = data.length;
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("os-version", Build.VERSION.SDK_INT + ":" + appVersion);
            if (len >= 2) {
                // Arguments are read as key, value pairs; with an odd count the last key has no
                // value and is ignored, e.g. ("token","x","lang") sends only token.
                for (int i = 0; i < len; i = i + 2) {
                    if ((i + 1) < len) {   //prevent index out-of-bound
                        jo.put(data[i], data[i + 1]);
                    }
                }
            }
            // Set after the caller's pairs, so it always replaces any "category-hash" the caller
            // passed.
            jo.put("category-hash", "Y");
            // The defaults below fill only keys that the caller left empty, so values passed in
            // data take priority.
            if (TextUtils.isEmpty(jo.optString("app-id"))) {
                jo.put("app-id", "OGCMN0001");
            }
            if (TextUtils.isEmpty(jo.optString("type"))) {
                jo.put("type", "f");
            }
            final SharedPreferences shared = AppPrefs.getConfigPrefs(ctx);
            // Falls back to the stored token only when the caller gave none; if neither exists the
            // key stays absent.
            if (TextUtils.isEmpty(jo.optString("token"))) { //no token has set
                final String token = AppPrefs.getStringOrNull(shared, "token");
                if (!TextUtils.isEmpty(token)) {
                    jo.put("token", token);
                }
            }
            if (TextUtils.isEmpty(jo.optString("lang"))) { //no lang has set
                final String lang = AppPrefs.getStringOrNull(shared, "lang");
                if (!TextUtils.isEmpty(lang)) {
                    jo.put("lang", toLangCode(lang));
                }
            }
            // When "mute" was not passed, "0" is sent only if a "muteNoti" preference exists,
            // whatever its stored value is.
            if (TextUtils.isEmpty(jo.optString("mute"))) { //no mute has set
            	final String muteNoti = AppPrefs.getStringOrNull(shared, "muteNoti");
            	if(!TextUtils.isEmpty(muteNoti)) {
            		jo.put("mute", "0");
            	}
            }
            // Uses isNull rather than an empty check, so an empty "daily-mute" passed by the
            // caller is kept.
            if (jo.isNull("daily-mute")) { //no daily mute has set
            	final String muteStart = AppPrefs.getStringOrNull(shared , "muteNotiStart");
            	final String muteEnd = AppPrefs.getStringOrNull(shared , "muteNotiEnd");
            	// Written as "start-end" only when both ends are stored, otherwise as an empty
            	// string, so the key is always present.
            	jo.put("daily-mute", muteStart != null && muteEnd != null ? (muteStart+"-"+muteEnd) : "");
            }
        } catch (JSONException e) {
        	AppLog.logger.log(Log.ERROR, MessageJson.class, "JSON Exception in packUpdateData", e);
        }
        return jo;
    }

    /**
     * Parse banner and link entries from JSON
     * @param responseBody    JSON string
     * @return map of "bannerN" and "linkN" to their values
     * @throws JSONException
     */
	public static HashMap parseBanners(String responseBody) throws JSONException {
        JSONObject msgs = new JSONObject(responseBody);
        HashMap ret = new HashMap();
        // Looks only at the fixed keys banner1..banner3 and link1..link3.
        for(int i = 1 ; i <= 3 ; i++){
            final String bannerKey = "banner" + i, linkKey = "link" + i;
            final String banner = msgs.optString(bannerKey);
            final String link = msgs.optString(linkKey);
            // optString returns "" for a missing key, so both entries of each pair are always
            // added, with empty values when absent.
            if(banner != null && link != null) {
                ret.put(bannerKey, banner);
                ret.put(linkKey, link);
            }
        }
        return ret;
    }

    /**
     * Parse categories from JSON string
     * @param json      JSON string of categories
     */
	public static List parseCategories(String json) throws JSONException{
        // Throws JSONException on unparsable input or when the "categories" array is missing.
        return parseCategoriesJson(new JSONObject(json));
    }

    /**
     * Parse categories from JSON
     * @param json      JSONObject of categories
     * @throws JSONException
     */
	public static List parseCategoriesJson(JSONObject json) throws JSONException {
        // "id", "name" and "type" are required; one missing entry makes the whole parse throw,
        // with no partial list returned.
        final JSONArray categoryArray = json.getJSONArray("categories");
        final int count = categoryArray.length();
        final List ret = new ArrayList<Category>();
        for (int i = 0; i < count; i++) {
            final Category c = new Category();
            JSONObject o = categoryArray.getJSONObject(i);
            c.id = o.getString("id");
            c.name = o.getString("name");
            c.type = o.getString("type");
            if (!o.isNull("description")) {
                c.description = o.getString("description");
            }
            if (!o.isNull("parent")) {
                c.parent = o.getString("parent");
            }
            if (!o.isNull("value")) {
                c.value = o.getString("value");
            }
            // A boolean category with no value defaults to "F".
            if ("B".equals(c.type) && TextUtils.isEmpty(c.value)) {
                c.value = "F";
            }
            if (!o.isNull("seq")) {
                c.seq = o.getString("seq");
            }
            ret.add(c);
        }
        return ret;
    }

    /**
     * Extract criteria from JSON String
     * @param criteria
     */
	public static String extractCriteria(String criteria) {
        String ret = null;
        try {
        	final JSONObject co = new JSONObject(criteria);
        	// Returns "" when the key is missing and null only when the input does not parse.
        	ret = co.optString("criteria");
        } catch (JSONException ignored) { }
        return ret;
    }

    /**
     * Extract device ID from JSON
     * @param jsonObject    JSON containing device-id
     */
	public static String extractDeviceId(JSONObject jsonObject) {
		// Returns "" when "device-id" is missing, after logging the error.
		String deviceId = "";
		try {
			deviceId = jsonObject.getString("device-id");
		} catch(JSONException e) {
			AppLog.logger.log(Log.ERROR, MessageJson.class, "ExtractDeviceId", e);
		}
		return deviceId;
	}

    /**
     * Extract search criteria object from JSON string
     * @param criteria      JSON string
     */
	public static FilterCriteria extractFilterCriteria(String criteria) {
        // Always returns a criteria object; on a parse error it holds whatever fields were set
        // before the failure.
        final FilterCriteria filterCriteria = new FilterCriteria();
        try {
            JSONObject jo = new JSONObject(criteria);
            if (!jo.isNull("keywords")) {
                filterCriteria.keywords = jo.getString("keywords");
            }
            if (!jo.isNull("startDate")) {
                filterCriteria.startDate = jo.getString("startDate");
            }
            if (!jo.isNull("endDate")) {
                filterCriteria.endDate = jo.getString("endDate");
            }
            if (!jo.isNull("sources")) {
                filterCriteria.sourceIds = jo.getString("sources");
            }
            if (!jo.isNull("type")) {
                // The int is narrowed to byte, so values outside -128..127 wrap around.
                filterCriteria.msgType = (byte) jo.getInt("type");
            }

        } catch (JSONException e) {
        	AppLog.logger.log(Log.ERROR, MessageJson.class, "JSON Exception in extractFilterCriteria", e);
        }
        return filterCriteria;
    }

	/**
     * Parses Messages in JSON String
     * @param strMsg        JSON string containing messages
     * @throws JSONException
     */
	public static ArrayList parseMessages(String strMsg, String lang) throws JSONException {
        // Each message uses the lenient parser, which keeps the timestamp string as received.
        JSONObject json = new JSONObject(strMsg);
        ArrayList ret = new ArrayList();
        JSONArray msgs = json.getJSONArray("messages");
        final int count = msgs.length();
        for (int i = 0; i < count; i++) {
            JSONObject msg = msgs.getJSONObject(i);
            Message message = parseMessageObject(msg, lang);
            ret.add(message);
        }
        return ret;
    }

    /**
     * Parses a string into HashMap which map 'c'(code) and 't1'(timestamp)
     * @param strMsg
     */
	public static HashMap parseCodeAndTime(String strMsg) {
        final HashMap<String, String> mapCodeTime = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(strMsg);
            // Both keys are always present after a successful parse, with "" for missing values;
            // on a parse error the map is empty.
            mapCodeTime.put("c", json.optString("c"));
            mapCodeTime.put("t1", json.optString("t1"));
        } catch (JSONException ignored) {
        }
        return mapCodeTime;
    }

    /**
     * Return URL parsed from JSON string
     * @param jsonStr       JSON String
     */
	public static String extractUrl(String jsonStr) {
        String ret = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            ret = jsonObject.optString("url");
        } catch (JSONException ignored) { }
        return ret;
    }

    /**
     * Parse token and status code from server response
     * @param response      HTTP Response
     * @return map of "token" and "statusCode"
     */
	public static HashMap parseTokenStatus(String response) {
        HashMap ret = new HashMap();
        try {
            JSONObject json = new JSONObject(response);
            // On unparsable input the map is empty, so a lookup of "token" gives null rather than
            // "".
            ret.put("token", json.optString("token"));
            ret.put("statusCode", json.optString("statusCode"));
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Parse HTTP response from REST API to create array of message
     * JSON errors are rethrown unchecked
     * @param responseBody    full HTTP Response
     * @return Object[] {msgs, latest, seq}, Object[] {msgs, latest} or Object[] {msgs}
     */
	public static Object[] parseMessagesWithLatest(String responseBody, String lang) {
        JSONObject msgs;
        try {
            msgs = new JSONObject(responseBody);
            ArrayList messages = new ArrayList();
            final JSONArray msgList = msgs.getJSONArray("messages");
            final int len = msgList.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = msgList.getJSONObject(i);
                Message message = parseMessageWithTimestamp(o, lang);
                messages.add(message);
            }

            final Object[] ret;
            // The result array length tells the caller what is present: 3 = messages, latest and
            // seq; 2 = messages and latest; 1 = messages only. "seq" is ignored when "latest" is
            // absent.
            if (!msgs.isNull("latest")) {
            	if (!msgs.isNull("seq")) {
                    ret = new Object[3];
                    // Stored as the raw JSON value, so its type depends on the response, such as
                    // Integer or String.
                    ret[2] = msgs.get("seq");
                } else {
                    ret = new Object[2];
                }
                ret[1] = msgs.getString("latest");
            } else {
            	ret = new Object[1];
    		}
            ret[0] = messages;
            return ret;
        } catch (JSONException e) {
        	// Rethrows the checked JSONException without wrapping it, so callers see a
        	// JSONException that is not declared.
        	throw sneakyThrow(e);
        }
    }

    /**
     * Create an instance from Message class from JSON
     * @param strMsg        JSON string in format of {"subject":..., "message":..., "type":..., "timestamp":...}
     * @param id            id of message
     * @param lang          language of the message
     * @throws JSONException
     */
	public static Message parseMessage(String strMsg, String id, String lang) throws JSONException {
        final Message m = new Message();
        m.id = id;
        m.lang = lang;
        JSONObject msg = new JSONObject(strMsg);
        m.lang = lang; //always set lang
        m.subject = msg.getString("subject");
        m.message = msg.getString("message");
        m.type = msg.getString("type");
        // The timestamp is converted, and a value that cannot be converted fails the whole
        // message.
        m.timestamp = ApiDateUtils.isoToApiDate(msg.getString("timestamp"));
        if (m.timestamp == null) {
            throw new JSONException("error in json timestamp");
        }
        return m;
    }

    //
    // Helper functions 
    //
	
	private static void fillMessage(Message m, JSONObject json, String lang) throws JSONException {
        m.id = json.getString("id");
        // Subject is required; it is trimmed only when not empty.
        if (!TextUtils.isEmpty(m.subject = json.getString("subject"))) {
            m.subject = m.subject.trim();
        }
        if (!json.isNull("type")) {
            final String type = json.getString("type");
            m.type = type.toUpperCase();
            // The type is stored upper-cased, and isPrivate records the case it was received in: 0 if
            // it was already upper case, 1 otherwise. messageToJson uses this flag to restore
            // lower case.
            m.isPrivate = (byte) (type.equals(m.type) ? 0 : 1);
        }

        if (!json.isNull("message")) {
            if (!TextUtils.isEmpty(m.message = json.getString("message"))) {
                m.message = m.message.trim();
            }
        }
        if (!json.isNull("key")) {
            m.key = json.getString("key");
        }
        //fill source
        if (!json.isNull("source")) {
            m.source = json.getString("source");
        }
        if (lang != null) {
        	// A null lang leaves the message's existing lang untouched.
        	m.lang = lang; //set lang
        }
    }

	/**
     * Extract trashed message id from JSON
     * @param response JSON string
     * @return  trashed message id or null
     * @throws JSONException
     */
	public static String extractTrashMessageId(final String response) throws JSONException {
        final JSONObject msg = new JSONObject(response);
        return (!msg.isNull("trash_message_id")) ? msg.getString("trash_message_id") : null;
    }


	/**
     * Extract Server Timestamp from single message JSON
     * @param message JSON of message
     * @return  timestamp or null
     */
	public static String extractServerTimestamp(JSONObject message) {
		String timeAsString = null;
		
		if (!message.isNull("timestamp")) {
			try {
				timeAsString = message.getString("timestamp");
			} catch (JSONException e) {
				AppLog.logger.debug(MessageJson.class, "extractServerTimestamp:" + Log.getStackTraceString(e));
			}
		}
		
        return timeAsString;
    }

    /**
     * Extract attributes from JSON to create Message
     * @param msg           JSON of message
     * @return Message
     * @throws JSONException
     */
    private static Message parseMessageObject(JSONObject msg, String lang) throws JSONException {
        final Message m = new Message();
        fillMessage(m, msg, lang);
        //timestamp is kept as received, without conversion
        if (!msg.isNull("timestamp")) {
            m.timestamp = msg.getString("timestamp");
        }
        return m;
    }

    /**
     * Extract attributes from JSON to create Message
     * @param msg           JSON of message
     * @return Message
     * @throws JSONException
     */
    private static Message parseMessageWithTimestamp(JSONObject msg, String lang) throws JSONException {
        final Message m = new Message();
        fillMessage(m, msg, lang);
        if (!msg.isNull("timestamp")) {
        	// Unlike parseMessageObject, the timestamp is converted here, and an unconvertible
        	// value fails the whole parse; a missing timestamp stays null.
        	if((m.timestamp = ApiDateUtils.isoToApiDate(msg.getString("timestamp"))) == null) {
        		throw new JSONException("error in json timestamp");
        	}
        }        
        return m;
    }

    /**
     * Extract attributes from JSON to create Source
     * @param json           JSON of Source
     * @return Source
     * @throws JSONException
     */
	private static Source parseSource(JSONObject json) throws JSONException {
        final Source s = new Source();
        s.id = json.getString("id");
        if (!json.isNull("icon")) {
            s.iconUrl = json.getString("icon");
        }
        if (!json.isNull("name_en")) {
            s.nameEN = json.getString("name_en");
        }
        if (!json.isNull("name_tc")) {
            s.nameTC = json.getString("name_tc");
        }
        if (!json.isNull("name_sc")) {
            s.nameSC = json.getString("name_sc");
        }

        AppLog.logger.debug(MessageJson.class, "source = " + s);

        return s;
    }

    /**
     * Extract version from sources JSON
     * @param jsonSources   JSON string of sources
     * @return  version, 0 if absent
     * @throws JSONException
     */
	public static int extractVersion(String jsonSources) throws JSONException {
        final JSONObject sources = new JSONObject(jsonSources);
        int ver = 0;
        // Returns 0 when "ver" is absent or null; a non-numeric value throws.
        if (!sources.isNull("ver")) {
            ver = sources.getInt("ver");
        }
        return ver;
    }

    /**
     * Parse sources from JSON string as an array of Source instance
     * @param sources JSON string of sources
     * @throws JSONException
     */
	public static ArrayList parseSources(String sources) throws JSONException {
        final JSONObject json = new JSONObject(sources);
        ArrayList ret = new ArrayList();
        JSONArray sourceArray = json.getJSONArray("sources");
        final int count = sourceArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject src = sourceArray.getJSONObject(i);
            Source source = parseSource(src);
            ret.add(source);
        }
        return ret;
    }

    /**
     * Extract subject from JSON by current language
     * @param msgReceived
     */
	public static String extractSubject(final String msgReceived, final String lang) {
        String msg = null;
        if(!TextUtils.isEmpty(msgReceived)) {
            try {
                JSONObject jsonObj = new JSONObject(msgReceived);
                // Subject is an object keyed by language code, e.g. "en" or "tc"; returns null
                // when the input is empty or malformed.
                msg = jsonObj.getJSONObject("subject").optString(toLangCode(lang));
                AppLog.logger.debug(MessageJson.class, "extractSubjectFromIntentExtraString: ret = " + msg);
            } catch (JSONException ignored) {
            }           
        }
        // Trims only a non-empty result, so null or "" is returned as is.
        return (!TextUtils.isEmpty(msg) ? msg.trim() : msg);
    }

    /**
     * Extract survey list from single message JSON
     * @param singleMessage JSON string of message
     * @return  survey list
     * @throws JSONException
     */
	public static String extractSurveyList(final String singleMessage) throws JSONException {
        final JSONObject msg = new JSONObject(singleMessage);
        // Uses isNull before optString, so a missing or JSON-null list gives null instead of "".
        return (!msg.isNull("survey_list")) ? msg.optString("survey_list") : null;
    }

    /**
     * Constructs Categories into a TXT format
     * @param cats    Array of Category instances
     */
	public static String buildCategoryText(ArrayList cats){
        StringBuilder catBool = new StringBuilder(),
                catStr = new StringBuilder();
        if(cats != null){
        	for(Object cc : cats) {
                Category c = (Category) cc;
                // Categories with no value are left out of the text.
                if(!TextUtils.isEmpty(c.value)) {
                    if(catBool.length() > 0) {
                        catBool.append("\n");
                    }
                    catBool.append(c.id).append("\t").append(c.value);
                }
            }
        }
        if(catBool.length() > 0) {
            catStr.append("\n");
        }
        catStr.append(catBool);
        // Produces lines of "id<TAB>value" after a fixed header line, e.g. header, then "\n5\tT".
        return "OGCMN0\tT" + catStr;
    }

    /**
     * Build Language code , default EN is 'en'
     * @param lang
     */
    public static String toLangCode(final String lang) {
        // Compares against Locale.toString(), e.g. "zh_CN" and "zh_TW"; any other value, including
        // null, maps to "en".
        if(java.util.Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
            return "sc";
        } else if(java.util.Locale.TRADITIONAL_CHINESE.toString().equals(lang)) {
        	return "tc";
        } else {
        	return "en";
        }
    }
    
    /**
     * Build JSON string for search criteria
     * @param keyword
     * @param sources
     * @param dateFrom
     * @param dateTo
     * @param collection    type, 127 for no type filter
     */
	public static String buildSearchCriteria(String keyword, ArrayList sources
            , String dateFrom, String dateTo, byte collection){
        JSONObject jsonObj = new JSONObject();
        try {
            if(!TextUtils.isEmpty(keyword))
                jsonObj.put("keywords", keyword);
            if(!TextUtils.isEmpty(dateFrom))
                jsonObj.put("startDate", dateFrom);
            if(!TextUtils.isEmpty(dateTo))
                jsonObj.put("endDate", dateTo);
            if(sources != null && sources.size() > 0)
                jsonObj.put("sources", TextUtils.join(",", sources));
            // 127 is the reserved value meaning no type filter, so that value is never written.
            if(collection != 127)
                jsonObj.put("type", collection);
        } catch (JSONException e) {
            return null;
        }
        return jsonObj.toString();
    }

    private static JSONObject messageToJson(Message msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", msg.id);
            // A null subject or type throws here; the broad catch turns any such failure into a
            // null result, and the caller skips it.
            json.put("subject", msg.subject.trim());
            String type = msg.type;
            if(msg.isPrivate == 1) {
                // Reverses the upper-casing done in fillMessage so the round-trip keeps the type's
                // original case.
                type = type.toLowerCase(); //output message of state 1 in small cased type
            }
            json.put("type", type);
            if (!TextUtils.isEmpty(msg.timestamp)) {
                json.put("timestamp", msg.timestamp);
            }
            if (!TextUtils.isEmpty(msg.message)) {
                json.put("message", msg.message);
            }
            if (!TextUtils.isEmpty(msg.key)) {
                json.put("key", msg.key);
            }
            if (!TextUtils.isEmpty(msg.source)) {
                json.put("source", msg.source);
            }
            if (!TextUtils.isEmpty(msg.lang)) {
                json.put("lang", msg.lang);
            }
            return json;
        } catch (Exception e) {
        	return null;
        }
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without being declared; the return
        // type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
