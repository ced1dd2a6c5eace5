/*
 * Turns a JSON array of survey descriptions into SurveyItem objects, keeping only entries that are
 * complete and open at the given time. parseForms parses the array and passes each element to
 * parseForm, which validates fields in a fixed order through parseDate, requireUrl and checkUrl.
 * Any failed check throws ParseException, which parseForm logs and turns into a null that
 * parseForms drops. The label and spec URLs are derived from the host and id. isJsonObject is a
 * separate check for strings that parse as a JSON object.
 */
package app.form;

import android.text.TextUtils;
import android.util.Log;

import util.DateFormats;
import logging.AppLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SurveyHelper {

    /**
     * Filled only by parseForm; at least one title is non-empty, but the others may be empty
     * strings, since optString returns "" for missing keys.
     */
    public static class SurveyItem {
        public String id = null;
        public String titleEn = null;
        public String titleZhTw = null;
        public String titleZhCn = null;
        public String host = null;
        public String specUrl = null;
        public String labelEnUrl = null;
        public String labelZhTwUrl = null;
        public String labelZhCnUrl = null;
        public String acaptchaUrl = null;
        public String vcaptchaUrl = null;
        public String submitUrl = null;
        public Date startDate = null;
        public Date endDate = null;

        /**
         * Compares the language case-insensitively with the text form of the zh_TW and zh_CN
         * locales, so "zh_tw" picks the Traditional URL. "zh-TW", "zh", null or empty input all
         * fall back to the English URL.
         */
        public String getLabelUrl(String language) {
            if (TextUtils.isEmpty(language))
                return labelEnUrl;
            Locale localeTw = Locale.TRADITIONAL_CHINESE;
            Locale localeCn = Locale.SIMPLIFIED_CHINESE;
            String languageLowerCase = language.toLowerCase(Locale.US);
            if (languageLowerCase.equals(localeTw.toString().toLowerCase(Locale.US))) {
                return labelZhTwUrl;
            } else if (languageLowerCase.equals(localeCn.toString().toLowerCase(Locale.US))) {
                return labelZhCnUrl;
            } else {
                return labelEnUrl;
            }
        }

        /**
         * Uses the same matching as getLabelUrl; the chosen title can be an empty string because
         * parseForm requires only one of the three.
         */
        public String getTitle(String language) {
            if (TextUtils.isEmpty(language))
                return titleEn;
            Locale localeTw = Locale.TRADITIONAL_CHINESE;
            Locale localeCn = Locale.SIMPLIFIED_CHINESE;
            String languageLowerCase = language.toLowerCase(Locale.US);
            if (languageLowerCase.equals(localeTw.toString().toLowerCase(Locale.US))) {
                return titleZhTw;
            } else if (languageLowerCase.equals(localeCn.toString().toLowerCase(Locale.US))) {
                return titleZhCn;
            } else {
                return titleEn;
            }
        }
    }

    /**
     * Validates a built URL with java.net.URL and returns it unchanged; a malformed one becomes a
     * ParseException naming targetName.
     */
    private static String checkUrl(
            String targetName,
            String url) throws ParseException {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new ParseException(
                    "Malformed URL " + targetName + ":" + url, 0);
        }
        return url;
    }

    /**
     * A missing field and an empty one both throw, since optString yields ""; text the shared date
     * format cannot parse also throws ParseException.
     */
    private static Date parseDate(JSONObject jsonObject, String fieldName) throws ParseException {
        String fieldValue = jsonObject.optString(fieldName);
        if (TextUtils.isEmpty(fieldValue))
            throw new ParseException("Empty " + fieldName, 0);
        return DateFormats.dateFormat.parse(fieldValue);
    }

    private static String requireUrl(
            JSONObject jsonObject,
            String fieldName) throws ParseException {
        String fieldValue = jsonObject.optString(fieldName);
        if (TextUtils.isEmpty(fieldValue))
            throw new ParseException(
                    "Empty " + fieldName + ": " + fieldValue, 0);
        try {
            new URL(fieldValue);
        } catch (MalformedURLException e) {
            throw new ParseException(
                    "Malformed URL " + fieldName + ":" + fieldValue, 0);
        }
        return fieldValue;
    }

    /**
     * The checks run in this order: dates, open window, id, titles, host, derived URLs, then the
     * three service URLs; the first failure stops parsing. The window is inclusive, so a form
     * whose start or end equals now is kept.
     */
    private static SurveyItem parseForm(JSONObject jsonObject, Date now) {
        if (jsonObject == null) return null;

        try {
            SurveyItem surveyItem = new SurveyItem();
            surveyItem.startDate = parseDate(jsonObject, "start");
            surveyItem.endDate = parseDate(jsonObject, "end");

            if (surveyItem.startDate.getTime() > now.getTime())
                throw new ParseException("Form not effective: startDate", 0);
            if (surveyItem.endDate.getTime() < now.getTime())
                throw new ParseException("Form not effective: finishDate", 0);

            surveyItem.id = jsonObject.optString("id");
            if (TextUtils.isEmpty(surveyItem.id))
                throw new ParseException("Empty schema ID", 0);

            surveyItem.titleEn = jsonObject.optString("title_en");
            surveyItem.titleZhTw = jsonObject.optString("title_zh_TW");
            surveyItem.titleZhCn = jsonObject.optString("title_zh_CN");
            if (TextUtils.isEmpty(surveyItem.titleEn)
                    && TextUtils.isEmpty(surveyItem.titleZhTw)
                    && TextUtils.isEmpty(surveyItem.titleZhCn))
                throw new ParseException("Empty titles", 0);

            surveyItem.host = requireUrl(jsonObject, "host");
            // With host H and id abc, these give H/abc-label-en.json, H/abc-label-zh_TW.json,
            // H/abc-label-zh_CN.json and H/abc-spec.json. Each is checked under the name id.
            surveyItem.labelEnUrl = checkUrl(
                    "id", surveyItem.host + "/" + surveyItem.id + "-label-en.json");
            surveyItem.labelZhTwUrl = checkUrl(
                    "id", surveyItem.host + "/" + surveyItem.id + "-label-zh_TW.json");
            surveyItem.labelZhCnUrl = checkUrl(
                    "id", surveyItem.host + "/" + surveyItem.id + "-label-zh_CN.json");

            surveyItem.specUrl = checkUrl(
                    "id", surveyItem.host + "/" + surveyItem.id + "-spec.json");

            surveyItem.acaptchaUrl = requireUrl(jsonObject, "acaptcha");
            surveyItem.vcaptchaUrl = requireUrl(jsonObject, "vcaptcha");
            surveyItem.submitUrl = requireUrl(jsonObject, "submit");

            return surveyItem;
        } catch (ParseException e) {
            AppLog.logger.log(Log.ERROR, SurveyHelper.class, "Failed to parse form info", e);
        }
        return null;
    }

    /**
     * Never returns null: unparsable content logs a warning and gives an empty list. Elements that
     * are not JSON objects are skipped silently, and invalid or out-of-window ones are skipped
     * after logging. The list holds SurveyItem objects in array order.
     */
    public static ArrayList parseForms(String content, Date now) {
        ArrayList ret = new ArrayList();

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(content);
        } catch (JSONException e) {
            AppLog.logger.log(Log.WARN, SurveyHelper.class, "Failed to parse form list", e);
        }

        if (jsonArray != null) {
            int total = jsonArray.length();
            for (int i = 0 ; i < total; i++) {
                try {
                    SurveyItem surveyItem = parseForm(jsonArray.getJSONObject(i), now);
                    if (surveyItem != null)
                        ret.add(surveyItem);
                } catch (JSONException e) {
                    // Pass
                }
            }
        }
        return ret;
    }

    /**
     * True only for a non-empty string that parses as a JSON object; a JSON array or any other
     * value gives false.
     */
    public static boolean isJsonObject(String json) {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                // Pass
            }
        }
        return jsonObject != null;
    }
}
