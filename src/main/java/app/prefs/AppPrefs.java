/*
 * Reads and writes the app's configuration in one private SharedPreferences file, with helpers
 * that also accept any SharedPreferences passed in. Many setters hand an uncommitted editor to
 * stampLastUpdate, which adds a lastUpdate time and commits everything in one synchronous commit.
 * Readers such as getFontSize, getTimestamp and getGcmRetries accept values stored either as
 * strings or as typed numbers. When they find a string, they convert it and write the typed value
 * back. Account state moves through the status key: initAppInfo seeds "U", setFcmDeviceId sets
 * "R", updateToken advances it, and unregisterAccount resets the file to "U" with a fresh key
 * pair.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import api.ApiDateUtils;
import api.CryptoUtils;
import api.MessageJson;
import api.StringUtils;

import logging.AppLog;
import app.db.CategoryDatabase;
import app.http.Logger;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Map;

public abstract class AppPrefs {
    /**
     * Commits an editor whose only change is the lastUpdate time.
     */
    public static void touchLastUpdate(SharedPreferences prefs) {
        final Editor ed = prefs.edit();
        stampLastUpdate(ed);
    }

    /**
     * When exist is true the current time is stored; otherwise the key is removed, so getTimestamp
     * on it returns 0.
     */
    public static void setMoreMsgTimestamp(SharedPreferences prefs, boolean exist) {
        if (exist) {
            prefs.edit().putLong("moreMsgTs",
                    System.currentTimeMillis()).commit();
        } else {
            prefs.edit().remove("moreMsgTs").commit();
        }
    }

    /**
     * Hashes the category text built from every category in the database with MD5 and stores the
     * hex digest in the config file; migrateLegacyPrefs removes this key.
     */
    public static void updateCategoryHash(Context ctx) {
        setCategoryHash(ctx, CryptoUtils.md5Hex(
                MessageJson.buildCategoryText(CategoryDatabase.getInstance(ctx).getCategories())));
    }

    public static void setCategoryHash(Context ctx, String hash) {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        prefs.edit().putString("category-hash", hash).commit();
    }

    /**
     * Both ends are needed to set a window; if either is null, both keys are removed, which turns
     * the daily mute off. isDailyMuteInEffect reads the values as integers of the form
     * hour*100+minute.
     */
    public static void setMuteNotiPeriod(SharedPreferences prefs,
            String start, String end) {

        final Editor ed;

        if (start != null && end != null) {
            ed = prefs.edit()
                    .putString("muteNotiStart", start)
                    .putString("muteNotiEnd", end);
        } else {
            ed = prefs.edit()
                    .remove("muteNotiStart")
                    .remove("muteNotiEnd");
        }

        stampLastUpdate(ed);
    }

    /**
     * A null uri removes the key rather than storing anything; otherwise the uri's string form is
     * stored.
     */
    public static void setRingtone(SharedPreferences prefs, Uri uri) {
        if (uri == null) {
            prefs.edit().remove("setting_ringtone").commit();
        } else {
            prefs.edit().putString("setting_ringtone", uri.toString()).commit();
        }
    }

    public static void setServerCategoriesHash(SharedPreferences prefs, String hash) {
        prefs.edit().putString("serverCategoriesHash", hash).commit();
    }

    /**
     * Empty or null ids remove only the list, and the companion timestamp key is left as it was. A
     * non-empty list is stored together with the current time in one commit.
     */
    public static void setServerMsgDeleteList(SharedPreferences prefs, String ids) {
        if (TextUtils.isEmpty(ids)) {
            prefs.edit().remove("serverMsgDeleteList").commit();
        } else {
            prefs.edit()
            .putString("serverMsgDeleteList", ids)
            .putLong("serverMsgDeleteListTimestamp", System.currentTimeMillis())
            .commit();
        }
    }

    /**
     * Sets status for the app and stamps the last update time.
     */
    public static void setStatus(SharedPreferences prefs, String status) {
        stampLastUpdate(prefs.edit().putString("status", status));
    }

    /**
     * Empty or null values remove the key, so getStringOrNull later returns null rather than an
     * empty string.
     */
    public static void setSurveyServerTime(SharedPreferences prefs, String serverTime) {
        if (TextUtils.isEmpty(serverTime)) {
            prefs.edit().remove("surveyServerTime").commit();
        } else {
            prefs.edit().putString("surveyServerTime", serverTime).commit();
        }
    }

    /**
     * Follows the same rule as setSurveyServerTime: an empty or null list removes the key.
     */
    public static void setSurveyList(SharedPreferences prefs, String list) {
        if (TextUtils.isEmpty(list)) {
            prefs.edit().remove("survey_list").commit();
        } else {
            prefs.edit().putString("survey_list", list).commit();
        }
    }

    /**
     * Stores the current time as a long; migrateLegacyPrefs removes this key along with
     * tbnailVersion.
     */
    public static void setThumbnailTimestamp(SharedPreferences prefs) {
        final long now = System.currentTimeMillis();
        prefs.edit().putLong("tbnailTimestamp", now).commit();
    }

    /**
     * getThumbnailVersion returns 0 until this has been called.
     */
    public static void setThumbnailVersion(SharedPreferences prefs, int version) {
        prefs.edit().putInt("tbnailVersion", version).commit();
    }

    /**
     * Updates the token depending on the current status. Status "W" moves to
     * "DRS"; statuses "R" and "TUF" store the token and, unless it is one of the
     * placeholder tokens, set status "TUF". Any other status leaves prefs alone.
     *
     * @return true if updated, false otherwise
     */
    public static boolean updateToken(SharedPreferences prefs, String token) {
        AppLog.logger.log(Log.INFO, AppPrefs.class, "updateToken:" + token, null);

        // Read through getStringOrNull, so a status stored as a non-string type is still compared
        // as text instead of throwing.
        String status = AppPrefs.getStringOrNull(prefs, "status");

        AppLog.logger.log(Log.INFO, AppPrefs.class, status, null);

        boolean ret;
        if ("W".equals(status)) {
            ret = true;
            // Both keys and lastUpdate are written in a single commit by stampLastUpdate.
            stampLastUpdate(prefs.edit()
                    .putString("status", "DRS")
                    .putString("token", token));
        } else if ("R".equals(status) || "TUF".equals(status)) {
            ret = true;
            // With these two marker tokens the status is left as it was, so a device in "R" stays
            // in "R" until a real token arrives.
            if ("----- FAILED_TOKEN -----".equals(token) ||
                    "----- QUERYING_TOKEN -----".equals(token)) {
                stampLastUpdate(prefs.edit()
                        .putString("token", token));
            } else {
                stampLastUpdate(prefs.edit()
                        .putString("status", "TUF")
                        .putString("token", token));
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Counts above 10000 are stored as 100: 20000 becomes 100, while 10000 is kept as is. There is
     * no lower bound.
     */
    public static void setGcmRetries(SharedPreferences prefs, int retries) {
        int bak = retries;
        if (bak > 10000) {
            bak = 100;
        }

        prefs.edit().putInt("gcmRetries", bak).commit();
    }

    /**
     * This is the only commit for every editor passed here: the caller's queued changes and the
     * lastUpdate time are written together in a synchronous commit.
     */
    private static void stampLastUpdate(Editor ed) {
        final long now = System.currentTimeMillis();
        ed.putLong("lastUpdate", now).commit();
    }

    /**
     * Generates a new key pair and queues both encoded keys as Base64 without line breaks, the
     * same flag getKey decodes with. On any exception it logs and returns the editor without key
     * entries, so the caller's commit still goes ahead.
     */
    private static SharedPreferences.Editor storeNewKeys(SharedPreferences.Editor ed) {
        try {
            final KeyPair keys = CryptoUtils.generateKeyPair();
            final PublicKey pubk = keys.getPublic();
            final PrivateKey prvk = keys.getPrivate();
            final byte[] pubBytes = CryptoUtils.getEncodedKey(pubk);
            final byte[] prvBytes = CryptoUtils.getEncodedKey(prvk);
            final String pubBase64 = Base64.encodeToString(pubBytes, Base64.NO_WRAP);
            final String prvBase64 = Base64.encodeToString(prvBytes, Base64.NO_WRAP);
            return ed
                    .putString("public-key", pubBase64)
                    .putString("private-key", prvBase64);
        }
        catch (Exception ex) {
            AppLog.logger.log(AppPrefs.class, "Exception in updateKey: " + ex.getMessage());
        }

        return ed;
    }

    /**
     * getString throws ClassCastException when the stored value is not a string. The fallback
     * reads the raw map and converts the value by string concatenation, so an int 42 comes back as
     * "42". Returns null only when the key is absent or holds null.
     */
    public static String getStringOrNull(SharedPreferences prefs, String key) {
        String ret = null;
        try {
            ret = prefs.getString(key, null);
        }
        catch (ClassCastException ccx) {
            Map all = prefs.getAll();
            if (all.get(key) != null) {
                ret = all.get(key) + "";
            }
        }

        return ret;
    }

    /**
     * Starts from 25 when the key is absent. A legacy string is mapped by parseFontSize and
     * rewritten as an int, while an int is read directly. The result is then clamped to 0..100, so
     * a stored 130 returns 100.
     */
    public static int getFontSize(SharedPreferences prefs) {
        Map all = prefs.getAll();
        int ret = 25;
        if (all != null) {
            Object tmp = all.get("setting_font_size");
            if (tmp != null) {
                if (tmp instanceof String) {
                    ret = AppPrefs.parseFontSize((String)tmp);
                    AppPrefs.setFontSize(prefs, ret);
                } else {
                    ret = prefs.getInt("setting_font_size", 25);
                }
            }
        }

        ret = clampFontSize(ret);
        return ret;
    }

    /**
     * Returns null when the key is absent or decoding throws. The preference name is passed to
     * CryptoUtils.decodeKey together with the decoded bytes.
     */
    public static Key getKey(SharedPreferences prefs, String name) {
        Key k = null;

        final String k64 = getStringOrNull(prefs, name);
        if (k64 != null) {
            final byte[] kBytes = Base64.decode(k64, Base64.NO_WRAP);
            try {
                k = CryptoUtils.decodeKey(name, kBytes);
            } catch (Exception ex) {
                AppLog.logger.log(AppPrefs.class, "Exception in getKey: " + ex.getMessage());
            }
        }

        AppLog.logger.log(AppPrefs.class, "Key is " + (k == null ? "" : "not") + " null");

        return k;
    }

    /**
     * Every Context-based method here reads and writes this one private preferences file.
     */
    public static SharedPreferences getConfigPrefs(Context ctx) {
        final String prefsName = "OGCMN-SP-CFG";
        return ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static int getThumbnailVersion(SharedPreferences prefs) {
        return prefs.getInt("tbnailVersion", 0);
    }

    /**
     * Gets timestamp value. A value stored as a string is parsed and written
     * back as a long.
     */
    public static long getTimestamp(SharedPreferences prefs, String name) {
        // An absent key returns 0 and nothing is written.
        long ret = 0;
        Map all = prefs.getAll();
        if (all != null) {
            Object value = all.get(name);
            if (value != null) {
                if (value instanceof String) {
                    try {
                        ret = Long.parseLong((String)value);
                    } catch (NumberFormatException nfe) {
                        AppLog.logger.log(Log.INFO, AppPrefs.class,
                                "getTimestamp key = " + name + " object = " + value, nfe);
                    }
                    // The string is rewritten as a long even when parsing failed, so an unreadable
                    // value is replaced by 0.
                    AppPrefs.setTimestamp(prefs, name, ret);
                } else {
                    ret = prefs.getLong(name, 0);
                }
            }
        }

        AppLog.logger.log(AppPrefs.class, "getTimestamp[" + name + "] = " + ret);
        return ret;
    }

    /**
     * Uses the same conversion as getTimestamp. A string value is parsed and saved back through
     * setGcmRetries, which applies its 10000 limit, and an unparseable string becomes 0.
     */
    public static int getGcmRetries(SharedPreferences prefs) {
        int a = 0;
        Map m = prefs.getAll();
        if (m != null) {
            Object value = m.get("gcmRetries");
            if (value != null) {
                if (value instanceof String) {
                    try {
                        a = Integer.parseInt((String)value);
                    } catch (Exception ex) {}

                    setGcmRetries(prefs, a);
                } else {
                    a = prefs.getInt("gcmRetries", 0);
                }
            }
        }

        return a;
    }

    /**
     * Seeds first-run values only when lang, status, lastMsgTS and setting_msg_purge_period are
     * all absent. A value of any type counts as present, because getStringOrNull converts
     * non-strings.
     */
    public static void initAppInfo(Context ctx, String appVer) {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);

        if (AppPrefs.getStringOrNull(prefs, "lang") == null &&
                AppPrefs.getStringOrNull(prefs, "status") == null &&
                AppPrefs.getStringOrNull(prefs, "lastMsgTS") == null &&
                AppPrefs.getStringOrNull(prefs, "setting_msg_purge_period") == null) {
            // setLanguage commits on its own, with lastUpdate, before the second commit below.
            AppPrefs.initDefaultLanguage(prefs);
            prefs.edit()
                .putString("status", "U")
                .putString("appRefId", "OGCMN0001")
                .putString("osVer", Build.VERSION.SDK_INT + "")
                .putString("appVer", appVer)
                .commit();
        }
    }

    public static void initDefaultLanguage(SharedPreferences prefs) {
        AppPrefs.setLanguage(prefs, StringUtils.getLanguageTag());
    }

    /**
     * Compares the current UTC time, expressed as hour*100+minute, against a window whose end may
     * fall after midnight.
     */
    public static boolean isDailyMuteInEffect(SharedPreferences prefs) {
        final String sv = AppPrefs.getStringOrNull(prefs, "muteNotiStart");
        final String ev = AppPrefs.getStringOrNull(prefs, "muteNotiEnd");
        boolean ret = false;

        if (!TextUtils.isEmpty(sv) && !TextUtils.isEmpty(ev)) {
            ret = true;
            try {
                final Calendar now = Calendar.getInstance(ApiDateUtils.getUtcZone());
                final int hr = now.get(Calendar.HOUR_OF_DAY);
                final int min = now.get(Calendar.MINUTE);
                final int n = hr * 100 + min;
                final int s = Integer.parseInt(sv);
                int e = Integer.parseInt(ev);

                // An end earlier than the start means the window crosses midnight, so the end is
                // moved into the next day: start 2200 and end 0600 give e = 3000.
                if (e < s) {
                    e += 2400;
                }

                int x = n;

                // Times before the start are treated as next-day times. With the window above,
                // 01:30 gives x = 2530, inside 2200..3000, so mute is on; 12:00 gives x = 3600,
                // which is outside. For a same-day window 0900..1700, 08:00 gives x = 3200, also
                // outside.
                if (n < s) {
                    x += 2400;
                }

                if (x >= s && x <= e) {
                    ret = true;
                } else {
                    ret = false;
                }

                AppLog.logger.log(AppPrefs.class, "isDailyMuteInEffect s:" + sv + "|" + s);
                AppLog.logger.log(AppPrefs.class, "isDailyMuteInEffect e:" + ev + "|" + e);
                AppLog.logger.log(AppPrefs.class, "isDailyMuteInEffect n:" + x);
            } catch (NumberFormatException nfe) {
                AppLog.logger.log(Log.ERROR, AppPrefs.class, "Parse exception", nfe);
            }
        }

        return ret;
    }

    /**
     * Maps the legacy scale strings: "0.75" becomes 0, "1.75" becomes 100, and anything else, null
     * included, becomes 25.
     */
    private static int parseFontSize(String fs) {
        int v = 25;
        final String v75 = "0.75";
        final String v175 = "1.75";

        if (v75.equals(fs)) {
            v = 0;
        } else if (v175.equals(fs)) {
            v = 100;
        }
        return v;
    }

    /**
     * Converts legacy string-typed values to typed ones, drops cached keys and clears two other
     * preference files. All config edits go into one editor that stampLastUpdate commits at the
     * end. The Editor applies removals before puts at commit time, so each remove followed by a
     * put on the same key leaves the new typed value.
     */
    public static void migrateLegacyPrefs(Context ctx) {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        final Editor ed = prefs.edit();
        String tmp = null;

        if (!TextUtils.isEmpty((tmp = AppPrefs.getStringOrNull(prefs, "gcmRetries")))) {
            int x = 0;
            try {
                x = Integer.parseInt(tmp);
            } catch (Exception ex) {}

            ed.remove("gcmRetries");
            ed.putInt("gcmRetries", x);
            AppLog.logger.log(AppPrefs.class, "GCM_RETRIES");
        }

        if (!TextUtils.isEmpty((tmp = AppPrefs.getStringOrNull(prefs, "nextAlarm")))) {
            long now = System.currentTimeMillis();
            long x = 0L;
            try {
                x = Long.parseLong(tmp);
                // An alarm time already in the past is moved one minute past now (now + 60000 ms);
                // an unparseable value becomes now.
                if (x < now) {
                    x = now + 60000L;
                }
            } catch (Exception ex) {
                x = now;
            }

            ed.remove("nextAlarm");
            ed.putLong("nextAlarm", x);

            AppLog.logger.log(AppPrefs.class, "NEXT_ALARM");
        }

        if (!TextUtils.isEmpty((tmp = AppPrefs.getStringOrNull(prefs, "setting_font_size")))) {
            int v = AppPrefs.parseFontSize(tmp);
            ed.remove("setting_font_size");
            ed.putInt("setting_font_size", v);

            AppLog.logger.log(AppPrefs.class, "FONT_SIZE:" + v);
        }

        if (!TextUtils.isEmpty((tmp = AppPrefs.getStringOrNull(prefs, "moreMsgTs")))) {
            final long v = ApiDateUtils.parseLongOrZero(tmp);
            ed.remove("moreMsgTs");
            ed.putLong("moreMsgTs", v);

            AppLog.logger.log(AppPrefs.class, "MORE_MSG_TS");
        }

        // lastUpdate is removed here and then written again by stampLastUpdate, because puts are
        // applied after removals on commit.
        ed
        .remove("lastUpdate")
        .remove("category-hash")
        .remove("tbnailVersion")
        .remove("tbnailTimestamp")
        .remove("purgeTimestamp");

        stampLastUpdate(ed);

        // These two files are cleared with their own commits, after the config commit.
        ctx.getSharedPreferences("OGCMN-SP-CAT_CHILD", Context.MODE_PRIVATE).edit().clear().commit();

        ctx.getSharedPreferences("OGCMN-SP-CAT_DESC", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Logs every config entry as text except the two keys. It then logs the public key's encoded
     * length and its stored Base64 value.
     */
    public static void logAllPrefs(Context ctx) {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        final Map m = prefs.getAll();
        if (m != null && m.size() > 0) {
            final String[] keys = (String[])m.keySet().toArray(new String[m.size()]);
            for (String k : keys) {
                if ("private-key".equals(k) || "public-key".equals(k)) {
                    continue;
                }

                String value = AppPrefs.getStringOrNull(prefs, k);

                AppLog.logger.log(AppPrefs.class, k + ":" + value);
            }

            Key k = AppPrefs.getKey(prefs, "public-key");
            if (k != null) {
                Logger logger = AppLog.logger;
                int encLen = k.getEncoded().length;

                logger.log(AppPrefs.class, "public-key:" + encLen);
                String value = String.valueOf(m.get("public-key"));
                logger.log(AppPrefs.class, "public-key:" + value);
            }

            k = AppPrefs.getKey(prefs, "private-key");
            if (k != null) {
                int encLen = k.getEncoded().length;

                // only the length; the private key itself is not logged
                AppLog.logger.log(AppPrefs.class, "private-key:" + encLen);
            }
        }
    }

    public static void removeSetting(Context ctx, String name) {
        getConfigPrefs(ctx).edit().remove(name).commit();
    }

    /**
     * No clamping happens on write; getFontSize clamps when reading.
     */
    public static void setFontSize(SharedPreferences prefs, int v) {
        prefs.edit().putInt("setting_font_size", v).commit();
    }

    /**
     * Sets timestamp value.
     */
    public static synchronized void setTimestamp(SharedPreferences prefs, String name, long ts) {
        // Synchronized on the AppPrefs class; the commit result is logged but not returned.
        final boolean saved = prefs.edit().putLong(name, ts).commit();
        AppLog.logger.log(AppPrefs.class, "setTimestamp[" + name + "] = " + ts + " ret = " + saved);
    }

    /**
     * Bounds a size to 0..100: -5 gives 0 and 130 gives 100.
     */
    private static int clampFontSize(int v) {
        int ret = v;
        if (ret < 0) {
            ret = 0;
        } else if (ret > 100) {
            ret = 100;
        }

        return ret;
    }

    /**
     * Resets the config file to the unregistered state while keeping lang, termAccepted and
     * appVer. The Editor applies clear() before the puts whatever their order, so the kept values
     * survive, and a null kept value acts as a remove. A new key pair is queued and everything is
     * written in one commit.
     */
    public static void unregisterAccount(Context ctx) {
        AppLog.logger.log(Log.INFO, AppPrefs.class, "unregAccount", null);
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        final String lang = AppPrefs.getStringOrNull(prefs, "lang");
        final String term = AppPrefs.getStringOrNull(prefs, "termAccepted");

        final Editor ed = prefs.edit();
        final String appVer = AppPrefs.getStringOrNull(prefs, "appVer");
        ed.clear()
        .putString("status", "U")
        .putString("fcm", "f")
        .putString("appRefId", "OGCMN0001")
        .putString("osVer", Build.VERSION.SDK_INT + "")
        .putString("lang", lang)
        .putString("termAccepted", term)
        .putString("appVer", appVer);

        AppPrefs
        .storeNewKeys(ed)
        .commit();
    }

    /**
     * Unlike unregisterAccount, this keeps status and every other key. It only rewrites the
     * identity fields, sets fcm to "f" and drops catTimestamp, then commits with lastUpdate.
     */
    public static void resetFcmState(Context ctx) {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(ctx);
        final Editor ed = prefs.edit();
        ed
        .putString("appRefId", "OGCMN0001")
        .putString("osVer", Build.VERSION.SDK_INT + "")
        .putString("fcm", "f")
        .remove("catTimestamp")
        ;

        stampLastUpdate(ed);
    }

    public static void setAppVersion(SharedPreferences prefs, String appVer) {
        prefs.edit().putString("appVer", appVer).commit();
    }

    /**
     * Null removes the key, but an empty string is stored as is, unlike the survey setters.
     */
    public static void setCatTimestamp(SharedPreferences prefs, String ts) {
        if (ts != null) {
            prefs.edit().putString("catTimestamp", ts).commit();
        } else {
            prefs.edit().remove("catTimestamp").commit();
        }
    }

    /**
     * Storing a device id also sets status to "R", which updateToken later moves to "TUF".
     */
    public static void setFcmDeviceId(SharedPreferences prefs, String id) {
        stampLastUpdate(prefs.edit()
                .putString("fcm_devId", id)
                .putString("status", "R"));
    }

    public static void setLanguage(SharedPreferences prefs, String tag) {
        stampLastUpdate(prefs.edit().putString("lang", tag));
    }

    /**
     * moreMsgTs is set to now after every call, including when lastMsgTS is cleared.
     */
    public static void updateLastMsgTimestamp(SharedPreferences prefs, String lastMsgTS) {
        AppLog.logger.log(AppPrefs.class, "updateLastMsgTS : " + lastMsgTS + "|");
        if (TextUtils.isEmpty(lastMsgTS)) {
            prefs.edit().remove("lastMsgTS").commit();
        } else {
            prefs.edit().putString("lastMsgTS", lastMsgTS).commit();
        }
        AppPrefs.setMoreMsgTimestamp(prefs, true);
    }
}
