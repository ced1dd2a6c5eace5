/*
 * Talks to the app's server through signed REST calls and plain JSON downloads, and keeps local
 * preferences and databases in step with the replies. It fetches categories, messages, sources and
 * the trash list, registers the device, and uploads category choices and device updates. The
 * device id and private key are read from the config preferences on each call. Every non-null
 * reply to a signed GET passes through handleReactivation, which starts C2DM registration again
 * when the server flags it. A shared lock keeps category fetches and category uploads from
 * overlapping, and updateDeviceToken feeds the server's category hash to verifyCategoriesHash,
 * which reports back through SyncListener.
 */
package api;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.db.CategoryDatabase;
import app.db.SourceDatabase;
import app.prefs.AppPrefs;
import app.http.HttpClient;
import hk.gov.solvalia.ogcmn.R;
import logging.AppLog;
import model.DeviceUpdate;
import app.session.Message;
import app.session.Source;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerSync {

    /**
     * Monitor held by fetchCategories for its whole request and by updateCategories around its
     * upload, so the two never run at once.
     */
    private static final Object lock = new Object();

    /**
     * Does nothing for an empty hash; otherwise it stores the server hash and picks one of three
     * outcomes. If the server hash matches the local category hash, it reports success, first
     * refreshing the stored hash if that lagged. If state[2], the stored last hash, equals
     * "commited", it reports success and resets the category timestamp to null. In any other case
     * it asks the listener to retry one minute later.
     */
    private static void verifyCategoriesHash(Context context, SyncListener listener, String serverHash) {
        AppLog.logger.debug(ServerSync.class, "checkCategoriesHash: serverHash = " + serverHash);
        if (TextUtils.isEmpty(serverHash)) return;
        final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
        AppPrefs.setServerCategoriesHash(settings, serverHash);
        Object[] state = ServerSync.getCategoriesHashState(context);
        boolean synced = (Boolean) state[0];
        String currentHash = (String) state[1];
        String status = (String) state[2];
        if (serverHash.equals(currentHash)) {
            if (!synced)
                AppPrefs.updateCategoryHash(context);
            listener.onSynced(context);
        } else if ("commited".equals(status)) {
            listener.onSynced(context);
            AppPrefs.setCatTimestamp(settings, null);
        } else {
            listener.scheduleRetry(context, serverHash, System.currentTimeMillis() + 60 * 1000);
        }
    }


    /**
     * Returns {Boolean synced, String currentHash, String lastHash}, where currentHash is the MD5
     * of the category text built from the database and lastHash is the value stored under
     * "category-hash". When nothing is stored yet, the current hash is saved and used, so a first
     * call reports synced as true.
     */
    public static Object[] getCategoriesHashState(Context context) {
        SharedPreferences settings = AppPrefs.getConfigPrefs(context);
        String lastHash = AppPrefs.getStringOrNull(settings, "category-hash");
        String currentHash = CryptoUtils.md5Hex(MessageJson.buildCategoryText(CategoryDatabase.getInstance(context).getCategories()));
        if (TextUtils.isEmpty(lastHash)) {
            AppPrefs.setCategoryHash(context, currentHash);
            lastHash = currentHash;
        }
        AppLog.logger.debug(ServerSync.class, "checkSelfCategoriesHash: lastHash = " + lastHash);

        AppLog.logger.debug(ServerSync.class, "checkSelfCategoriesHash: currentHash = " + currentHash);
        Object[] ret = new Object[]{currentHash.equals(lastHash), currentHash, lastHash};
        AppLog.logger.debug(ServerSync.class, "checkSelfCategoriesHash: ret = " + Arrays.toString(ret));
        return ret;
    }

    /**
     * Requests categories for the stored language, as a delta when a timestamp exists. Returns the
     * parsed list, or null when the reply is missing, has no results or fails JSON parsing. Server
     * errors are rethrown, and any other failure becomes a ServerException with code -1.
     */
    public static List fetchCategories(Context context) throws ServerException {
        synchronized (lock) {
            try {
                final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
                String lang = AppPrefs.getStringOrNull(settings, "lang");

                int categoryCount = CategoryDatabase.getInstance(context).countCategories();
                String since = AppPrefs.getStringOrNull(settings, "catTimestamp");
                // With no category stored, the stored timestamp is ignored and the full category
                // list is requested.
                if (categoryCount < 1) since = null;
                Date sinceDate = null;
                if (since != null) {
                    sinceDate = ApiDateUtils.parseApiDate(since);
                }
                StringBuilder sb = new StringBuilder();
                if (sinceDate != null) {
                    // The since parameter is the age of the stored timestamp in whole seconds, so
                    // a timestamp stored 90 seconds ago sends since=90; a timestamp that parses to
                    // null yields the full request.
                    long pastSec = (System.currentTimeMillis() - sinceDate.getTime()) / 1000;
                    sb.append(context.getString(R.string.server_url) + "/api/categories/?since=").append(pastSec).append("&lang=");
                } else {
                    sb.append(context.getString(R.string.server_url) + "/api/categories/?lang=");
                }
                sb.append(MessageJson.toLangCode(lang));

                String url = sb.toString();
                String devId = AppPrefs.getStringOrNull(settings, "fcm_devId");
                PrivateKey privateKey = (PrivateKey) AppPrefs.getKey(settings, "private-key");

                HashMap result = RestClient.getServer(context, url, devId, privateKey);

                if (result != null) {
                    String resp = (String) result.get("results");
                    // Reactivation is checked before the results are inspected, so it runs even
                    // when the reply has no categories.
                    handleReactivation(context, result);
                    if (!TextUtils.isEmpty(resp))
                        return MessageJson.parseCategories(resp);
                }
            } catch (JSONException ex) {
                AppLog.logger.log(Log.ERROR, ServerSync.class, "Failed to get categories from server", ex);
            } catch (ServerException ex) {
                AppLog.logger.log(Log.ERROR, ServerSync.class, "Failed to get categories", ex);
                throw ex;
            } catch (Exception ex) {
                AppLog.logger.log(Log.ERROR, ServerSync.class, "Failed to get categories", ex);
                throw new ServerException(null, -1);
            }
            return null;
        }
    }


    /**
     * Downloads the trash list and stores the message ids extracted from it. Returns false only
     * for an empty response; an exception is logged and also returns true.
     */
    public static boolean updateTrashConfig(Context context) {
        boolean ret = false;
        try {
            final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
            String response = HttpClient.fetchString(context, context.getString(R.string.server_url) + "/trash/list-trash.json", AppLog.requestConfig, AppLog.logger);
            if (!TextUtils.isEmpty(response)) {
                ret = true;
                String trashList = MessageJson.extractTrashMessageId(response);
                AppPrefs.setServerMsgDeleteList(settings, trashList);
            }
        } catch (Exception e) {
            AppLog.logger.log(Log.ERROR, ServerSync.class, "Exception in getThumbnailConfig", e);
            ret = true;
        }
        return ret;
    }

    /**
     * Fetches one message in the given language with a signed GET. Returns null when there is no
     * reply, no results, or the JSON fails to parse.
     */
    public static Message fetchMessage(Context context, String id, String lang) {

        final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
        String devId = AppPrefs.getStringOrNull(settings, "fcm_devId");
        PrivateKey privateKey = (PrivateKey) AppPrefs.getKey(settings, "private-key");

        String url = context.getString(R.string.server_url) + "/api/messages/" + id + "?lang=" + MessageJson.toLangCode(lang);
        HashMap result = RestClient.getServer(context, url, devId, privateKey);
        if (result != null) {
            String resp = (String) result.get("results");
            handleReactivation(context, result);
            if (resp != null) {
                try {
                    return MessageJson.parseMessage(resp, id, lang);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Fetches up to 100 messages, starting from the delta time when one exists and with no start
     * parameter otherwise. The device id prefers fcm_devId and falls back to devId. Returns the
     * array from parseMessagesWithLatest, or null when there is no reply.
     */
    public static Object[] fetchMessages(Context context, String lang) {

        final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
        PrivateKey privateKey = (PrivateKey) AppPrefs.getKey(settings, "private-key");
        String devId = AppPrefs.getStringOrNull(settings, "devId");
        String fcmDevId = AppPrefs.getStringOrNull(settings, "fcm_devId");
        String deviceId = !TextUtils.isEmpty(fcmDevId) ? fcmDevId : devId;

        // getMessageDeltaSince gives an API-format date, which is converted to ISO 8601 for the
        // start parameter.
        String since = ApiDateUtils.toIso8601FromApiDate(getMessageDeltaSince(context));
        String url = TextUtils.isEmpty(since) ? context.getString(R.string.server_url) + "/api/messages/?count=100&lang=" + MessageJson.toLangCode(lang) :
                context.getString(R.string.server_url) + "/api/messages/?start=" + since + "&count=100&lang=" + MessageJson.toLangCode(lang);

        HashMap result = RestClient.getServer(context, url, deviceId, privateKey);
        if (result != null) {
            Object[] ret = MessageJson.parseMessagesWithLatest((String) result.get("results"), lang);
            handleReactivation(context, result);
            return ret;
        }
        return null;

    }

    /**
     * Returns null on first use, when no last message timestamp is stored. A timestamp that parses
     * to null falls back to 15 days before now in the default time zone. One older than 691200000
     * ms (eight days) is clamped, so a timestamp ten days old becomes now minus eight days.
     */
    private static String getMessageDeltaSince(Context context) {
        final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
        String lastTs = AppPrefs.getStringOrNull(settings, "lastMsgTS");
        AppLog.logger.debug(ServerSync.class, "getMessageDeltaSinceParam : " + lastTs + "|");
        if (TextUtils.isEmpty(lastTs)) {
            // first time
            return null;

        } else {
            Date sinceDate = ApiDateUtils.parseApiDate(lastTs);
            if (sinceDate == null) {
                Calendar d = Calendar.getInstance();
                d.add(Calendar.DATE, -15);
                sinceDate = d.getTime();
            } else {
                long sinceInMilli = System.currentTimeMillis() - sinceDate.getTime();
                // at most 8 days back
                if (sinceInMilli > 691200000L) {
                    AppLog.logger.log(Log.INFO, ServerSync.class, "since too long: " + lastTs, null);
                    sinceDate = new Date(System.currentTimeMillis() - 691200000L);
                }
            }
            return ApiDateUtils.formatApiDate(sinceDate);
        }
    }

    /**
     * Compares the server's source list version with the stored one and acts only when the
     * server's is higher. In that case it downloads the sources, replaces the database contents
     * with them and stores the survey list. For example, stored 3 and server 4 reloads, while
     * stored 3 and server 3 returns false. Every other path, including an empty response or an
     * exception, returns true.
     */
    public static boolean updateSources(Context context) {
        boolean ret = true;
        try {
            final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
            String response = HttpClient.fetchString(context, context.getString(R.string.server_url) + "/sources/list-version.json", AppLog.requestConfig, AppLog.logger);
            if (!TextUtils.isEmpty(response)) {
                int cVer = MessageJson.extractVersion(response);
                int cfg = AppPrefs.getThumbnailVersion(settings);
                AppLog.logger.debug(ServerSync.class, "cVer = " + cfg + " / cfg = " + cVer);
                Log.e("TEST", cVer + " " + cfg);
                if (cVer > cfg) {
                    String cfgResp = HttpClient.fetchString(context, context.getString(R.string.server_url) + "/sources/list-sources.json", AppLog.requestConfig, AppLog.logger);
                    List<Source> sources = MessageJson.parseSources(cfgResp);
                    // The version is recorded only after a non-empty list is stored, so an empty
                    // or failed download is attempted again on the next call.
                    if (sources != null && sources.size() > 0) {
                        SourceDatabase db = SourceDatabase.getInstance(context);
                        db.clear();
                        for (Source s : sources) {
                            db.insertSource(s);
                        }
                        AppPrefs.setThumbnailVersion(settings, cVer);
                    }

                    String sUrl = MessageJson.extractSurveyList(response);
                    AppPrefs.setSurveyList(AppPrefs.getConfigPrefs(context), sUrl);
                    AppLog.logger.debug(ServerSync.class, "sUrl = " + sUrl);
                } else {
                    ret = false;
                }
                // The check timestamp is updated for any non-empty version response, whether or
                // not the version changed.
                AppPrefs.setThumbnailTimestamp(settings);
            }
        } catch (Exception e) {
            AppLog.logger.log(Log.ERROR, ServerSync.class, "Exception in getThumbnailConfig", e);
        }
        return ret;
    }

    /**
     * A "1" in the X-MNOT-Reactivated entry of the reply starts C2DM registration again; any other
     * value or a missing entry does nothing.
     */
    private static void handleReactivation(Context context, HashMap result) {
        String reactivation = (String) result.get("X-MNOT-Reactivated");
        if ("1".equals(reactivation)) {
            AppLog.logger.log(Log.INFO, ServerSync.class, "getMessageDelta: Reactivation required", null);
            ServerSync.registerC2DM(context);
        }
    }

    /**
     * Treats status -100 (FAILED_TOKEN) as success after storing a placeholder token and registering again.
     */
    private static int handleTokenFailure(Context context, int status) {
        if (status == -100) {
            AppLog.logger.debug(ServerSync.class, "Reregister called from processPutServerReactivation");

            AppPrefs.updateToken(AppPrefs.getConfigPrefs(context), "----- FAILED_TOKEN -----");
            registerC2DM(context);
            return 200;
        }
        // Other statuses pass through unchanged; updateCategories and updateDeviceToken both route
        // their status through here.
        return status;
    }

    public static void markPending(Context context) {
        SharedPreferences settings = AppPrefs.getConfigPrefs(context);
        AppPrefs.setStatus(settings, "W");
    }

    /**
     * Sends the registration JSON with a PUT to the device endpoint, without a device id or key.
     * The reply becomes a DeviceUpdate holding the device id, the server timestamp converted to
     * API format, and the categories. A category parse error leaves categories unset but still
     * returns the update; no reply returns null.
     */
    public static DeviceUpdate registerDevice(Context context, String appVersion) throws ServerException {
        JSONObject outJson = MessageJson.packRegistration(context, appVersion);
        Log.d("TEST", "Update device" + outJson.toString());
        JSONObject inJson = RestClient.putServerJson(context, context.getString(R.string.server_url) + "/api/devices/f/", null, outJson, null);
        if (inJson != null) {
            DeviceUpdate upd = new DeviceUpdate();
            upd.deviceId = MessageJson.extractDeviceId(inJson);
            String serverTimestamp = MessageJson.extractServerTimestamp(inJson);
            AppLog.logger.log(Log.INFO, ServerSync.class, "JsonUtils.extractServerTimestamp(inJson) = " + serverTimestamp, null);
            if (!TextUtils.isEmpty(serverTimestamp)) {
                upd.serverTimestamp = ApiDateUtils.isoToApiDate(serverTimestamp);
            }
            AppLog.logger.debug(ServerSync.class, "CommonUtils.iso8601ToApiDateString = " + upd.serverTimestamp);
            try {
                upd.categories = MessageJson.parseCategoriesJson(inJson);
            } catch (JSONException e) {
            }
            return upd;
        }
        return null;
    }

    /**
     * Starts the C2DM registration service, passing an immutable broadcast PendingIntent as the
     * "app" extra. The intent targets the gsf package only when AppUtils reports it available, and
     * the returned component is only logged.
     */
    public static void registerC2DM(Context context) {
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        if (AppUtils.isGoogleGsfAvailable(context)) {
            intent.setPackage("com.google.android.gsf");
        }
        intent.putExtra("app", pIntent);
        intent.putExtra("sender", "YOUR_SENDER_ID");
        AppLog.logger.debug(ServerSync.class, "sender = YOUR_SENDER_ID");
        ComponentName cn = context.startService(intent);
        AppLog.logger.debug(ServerSync.class, "RegisterC2DM, cn = " + String.valueOf(cn));
        if (cn != null) {
            String packageName = cn.getPackageName();
            String mClass = cn.getClassName();
            AppLog.logger.debug(ServerSync.class, "RegisterC2DM, cn = " + packageName + " | " + mClass);
        }
    }

    /**
     * A null list needs no upload and returns true. Otherwise the categories are sent with a
     * signed PUT while holding the lock. The result is true for status 200, including -100 once
     * handleTokenFailure has turned it into 200.
     */
    public static boolean updateCategories(Context context, List categories) throws ServerException {
        if (categories != null) {
            boolean ret;
            JSONObject data = MessageJson.packCategories(categories);
            final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
            PrivateKey privateKey = (PrivateKey) AppPrefs.getKey(settings, "private-key");
            String devId = AppPrefs.getStringOrNull(settings, "fcm_devId");

            synchronized (lock) {
                HashMap result = RestClient.putServer(context, context.getString(R.string.server_url) + "/api/categories/", devId, data, privateKey);
                int status = (Integer) result.get("status");
                status = handleTokenFailure(context, status);
                ret = status == 200;
            }
            return ret;
        }
        return true;
    }

    /**
     * Sends device update fields with a signed PUT to the device endpoint; a missing fcm_devId
     * becomes an empty string, so the path ends at /api/devices/f/. Returns true only when the
     * final status is 200 and the reply carries a category hash.
     */
    public static boolean updateDeviceToken(String appVersion, Context context, SyncListener listener, String... keyValues) throws ServerException {
        final SharedPreferences settings = AppPrefs.getConfigPrefs(context);
        JSONObject data = MessageJson.packUpdateData(appVersion, context, keyValues);
        String devId = AppPrefs.getStringOrNull(settings, "fcm_devId");
        if (devId == null) devId = "";

        PrivateKey privateKey = (PrivateKey) AppPrefs.getKey(settings, "private-key");
        HashMap result = RestClient.putServer(context, context.getString(R.string.server_url) + "/api/devices/f/" + devId, devId, data, privateKey);
        int status = (Integer) result.get("status");
        // When the first key is "token", status -100 is simply counted as 200, without storing a
        // placeholder or registering again; any other update goes through handleTokenFailure.
        if (keyValues != null && keyValues.length != 0 && "token".equals(keyValues[0])) {
            if (status == -100) {
                status = 200;
            }
        } else {
            status = handleTokenFailure(context, status);
        }
        if (status == 200) {
            // A successful update removes the muteNoti setting.
            AppPrefs.removeSetting(context, "muteNoti");
        }
        String catHash = (String) result.get("category-hash");
        if (!TextUtils.isEmpty(catHash)) {
            // verifyCategoriesHash runs whatever the status, so the listener can be notified even
            // when the update failed.
            verifyCategoriesHash(context, listener, catHash);
        }

        return status == 200 && !TextUtils.isEmpty(catHash);
    }

    /**
     * Callbacks from verifyCategoriesHash: onSynced when the local categories match or are treated
     * as committed, and scheduleRetry, with a time one minute ahead, otherwise.
     */
    public interface SyncListener {
        void onSynced(Context context);

        void scheduleRetry(Context context, String serverHash, long retryTime);
    }
}
