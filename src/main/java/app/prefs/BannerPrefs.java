/*
 * Keeps banner and link strings from the server in a separate private preferences file, along with
 * the UTC time they were saved. saveBanners replaces the whole file and stamps the time.
 * shouldFetchBanners uses that stamp to allow a new fetch once it is more than a day old, and
 * getRandomBanner reads one of slots 1 to 3 at random.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import api.ApiDateUtils;

import logging.AppLog;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class BannerPrefs {
    public static void clearBanners(Context context) {
        SharedPreferences prefs = getBannerPrefs(context);
        Editor ed = prefs.edit();
        ed.clear();
        ed.commit();
    }

    private static SharedPreferences getBannerPrefs(Context context) {
        String bannerPrefsName = "OGCMN-SP-BANNER";
        return context.getSharedPreferences(bannerPrefsName, Context.MODE_PRIVATE);
    }

    public static String[] getRandomBanner(Context context) {
        String[] ret = new String[2];

        SecureRandom rnd = new SecureRandom();
        // nextInt(3) yields 0..2, so the slot is 1, 2 or 3 with equal chance, read from keys
        // banner1/link1 through banner3/link3.
        int index = rnd.nextInt(3) + 1;
        String keyBanner = "banner" + index;
        String keyLink = "link" + index;

        SharedPreferences prefs = BannerPrefs.getBannerPrefs(context);
        ret[0] = prefs.getString(keyBanner, null);
        ret[1] = prefs.getString(keyLink, null);

        AppLog.logger.log(BannerPrefs.class, "index = " + index + " ret = " + ret[0] + " | " + ret[1]);

        // Returns null unless both the banner and its link are set (non-empty) for the picked slot, so callers
        // never get half a pair.
        if (TextUtils.isEmpty(ret[0]) || TextUtils.isEmpty(ret[1])) {
            ret = null;
        }

        return ret;
    }

    public static boolean shouldFetchBanners(Context context) {
        SharedPreferences prefs = getBannerPrefs(context);
        String savedts = prefs.getString("timestamp", null);
        // Returns true when no stamp is saved or it cannot be parsed.
        if (savedts != null) {
            Date saved = ApiDateUtils.parseApiDate(savedts);
            Calendar todayc = Calendar.getInstance(ApiDateUtils.getUtcZone());
            // The cutoff is exactly 24 hours before now: banners saved yesterday at 10:00 block a
            // fetch until 10:00 today.
            todayc.add(Calendar.DAY_OF_MONTH, -1);
            if (saved != null && todayc.getTimeInMillis() < saved.getTime()) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty map leaves the stored banners and timestamp untouched. Otherwise the file is
     * cleared in its own commit, each label is stored under its own key with its value cast to
     * String, and the new timestamp is committed with them.
     */
    public static void saveBanners(Context context, HashMap banners) {
        if (banners.size() > 0) {
            String[] labels = (String[])banners.keySet().toArray(new String[banners.size()]);
            clearBanners(context);
            SharedPreferences prefs = getBannerPrefs(context);
            Editor ed = prefs.edit();
            for (String k : labels) {
                ed.putString(k, (String)banners.get(k));
            }

            ed.putString("timestamp", ApiDateUtils.formatApiDate(Calendar.getInstance(
                    ApiDateUtils.getUtcZone()).getTime())).commit();
        }
    }
}
