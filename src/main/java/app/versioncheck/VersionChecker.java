package app.versioncheck;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;

import api.RestClient;
import app.filecache.FileCache;
import app.http.HttpResponse;
import app.http.StreamUtil;
import core.AppContext;
import logging.AppLog;
import versioncheck.VersionCheckResult;

/**
 * Downloads the version document, keeps it in VersionCheckDatabase and works out from it what the
 * app must tell the user: an update, an unsupported OS, a decommission notice or a migration.
 */
public final class VersionChecker {
    private static final long MIGRATE_PROMPT_INTERVAL = 24 * 60 * 60 * 1000L;

    private static AppContext config;
    private static Context context;
    private static String appVersion;
    private static String versionUrl;
    private static String appId;
    private static String lastModified;

    private VersionChecker() {
    }

    public static synchronized void initialize(AppContext cfg, String version, String baseUrl,
                                               String url, String id, String tag) {
        config = cfg;
        context = cfg.getApplicationContext();
        appVersion = version;
        versionUrl = url;
        appId = id;
    }

    /** A download is due when nothing is stored or the stored document is older than interval. */
    public static boolean isCheckDue(long interval) {
        VersionCheckDatabase db = VersionCheckDatabase.getInstance(context);
        return db.getSourceString() == null
                || System.currentTimeMillis() - db.getOsDownloadTs() >= interval;
    }

    /** The stored document must be checked again when the last check is older than interval. */
    public static boolean isCheckRequired(long interval) {
        return System.currentTimeMillis() - VersionCheckDatabase.getInstance(context).getOsAppTs() >= interval;
    }

    /** Clears the stored document when it is older than maxAge; returns whether it did. */
    public static boolean purgeOldEntries(long maxAge) {
        VersionCheckDatabase db = VersionCheckDatabase.getInstance(context);
        if (System.currentTimeMillis() - db.getOsDownloadTs() > maxAge) {
            db.clearVersionCheck();
            lastModified = null;
            return true;
        }
        return false;
    }

    /** Downloads the version document and evaluates it; manual asks for a "no update" answer. */
    public static VersionCheckResult fetch(String lang, boolean manual) {
        return download(null, lang, manual);
    }

    /** As fetch, but the stored document is kept when the server has no newer one. */
    public static VersionCheckResult fetchIfModified(String lang, boolean manual) {
        return download(lastModified, lang, manual);
    }

    private static VersionCheckResult download(String since, String lang, boolean manual) {
        VersionCheckDatabase db = VersionCheckDatabase.getInstance(context);
        HttpResponse response = RestClient.fetchIfModified(context, versionUrl, since, AppLog.requestConfig);
        if (response != null && response.statusCode == HttpURLConnection.HTTP_OK && response.body != null) {
            try {
                db.saveVersionInfo(VersionInfo.parse(appId, StreamUtil.readToString(response.body, AppLog.logger)));
                lastModified = FileCache.getLastModified(response);
            } catch (JSONException | IOException e) {
                AppLog.logger.log(VersionChecker.class, "Bad version document: " + e.getMessage());
            } finally {
                response.close();
            }
        }
        return evaluate(db, lang, manual);
    }

    static VersionCheckResult evaluate(VersionCheckDatabase db, String lang, boolean manual) {
        VersionCheckResult result = new VersionCheckResult();
        if (db.getSourceString() == null) {
            result.action = 2;
            return result;
        }
        if (db.isDecommissioned()) {
            result.action = 3;
            result.content = db.getWarningByTag(config, lang, "decommissdetail");
        } else if (!db.isAppVersionSupported(config, appVersion)) {
            result.action = 4;
            result.content = db.getAppUrl(true);
        } else if (db.checkOsSupport() == -2) {
            result.action = 1;
            result.content = db.getNewOsWarningUrl(config, lang);
        } else if (db.isNewAppVersionAvailable(config, appVersion)) {
            result.action = 5;
            result.content = db.getAppUrl(true);
        } else if (manual) {
            result.action = -255;
        }
        String checkUrl = db.getTagValue("migratecheckurl");
        if (db.isMigrated() && !TextUtils.isEmpty(checkUrl)
                && System.currentTimeMillis() - db.getOsMigrateTs() >= MIGRATE_PROMPT_INTERVAL) {
            result.postAction = 1;
            result.urlPrefix = checkUrl;
            result.packageName = db.getTagValue("migrateID");
            result.htmlBody = db.getWarningByTag(config, lang, "migratedetail");
            result.messageHtml = db.getWarningByTag(config, lang, "migrateMessageDetail");
            result.linkHtml = db.getWarningByTag(config, lang, "migratecheckingA1");
            result.qrText = db.getWarningByTag(config, lang, "migratecheckingB1");
            result.qrHtml = db.getTagValue("migrateInstall");
            result.fcmSuffix = db.getTagValue("migrateurl");
        }
        db.saveOsAppTs(System.currentTimeMillis());
        return result;
    }
}
