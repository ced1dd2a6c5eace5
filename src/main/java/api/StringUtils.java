/*
 * String helpers for SQL-quoted joins and for locale handling. getLanguageTag reduces the default
 * locale to one of three tags. parseLocale turns "lang_COUNTRY" strings into a Locale and is used
 * by AppUtils.setLocale.
 */
package api;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.AppLog;

public abstract class StringUtils {

    /**
     * A null list gives null. Elements must be Strings, or toArray throws ArrayStoreException.
     */
    public static String joinEscapedList(String delimiter, List list) {
        if (list != null) {
            String[] array = (String[]) list.toArray(new String[list.size()]);
            return joinEscapedArray(delimiter, array);
        } else {
            return null;
        }
    }
    
    /**
     * sqlEscapeString wraps each element in single quotes and doubles any quote inside it. For
     * example, ["a", "b'c"] joined with "," gives 'a','b''c'. An empty array gives an empty
     * string.
     */
    public static String joinEscapedArray(String delimiter, String[] array) {
        if (array != null) {
            List<String> escapedTags = new ArrayList<String>();
            for (String tag : array) {
                escapedTags.add(DatabaseUtils.sqlEscapeString(tag));
            }
            return TextUtils.join(delimiter, escapedTags);
        } else {
            return null;
        }
    }
    
    public static String getLanguageTag() {
        // use only language and country
        Locale locale = Locale.getDefault();
        AppLog.logger.debug(StringUtils.class, "default locale = " + locale.toString());

        String result;
        // Only Chinese is distinguished. zh_CN gives "zh_CN", any other zh country gives "zh_TW",
        // and every other language falls back to "en".
        if ("zh".equals(locale.getLanguage())) {
            if ("CN".equals(locale.getCountry())) {
                result = Locale.SIMPLIFIED_CHINESE.toString();
            } else {
                result = Locale.TRADITIONAL_CHINESE.toString();
            }
        } else {
            result = Locale.ENGLISH.toString();
        }
        return result;
    }

    /**
     * Splits only at the first underscore. "en_US" becomes language en and country US, while
     * "zh_Hant_TW" becomes language zh and country "Hant_TW". A value without an underscore gives
     * a language-only Locale, and a null value throws NullPointerException.
     */
    public static Locale parseLocale(String value) {
        Locale result;
        int firstUnderscore = value.indexOf("_");
        if (firstUnderscore != -1) {
            String language = value.substring(0, firstUnderscore);
            String country = value.substring(firstUnderscore + 1);
            result = new Locale(language, country);
        } else {
            result = new Locale(value);
        }
        return result;
    }
}
