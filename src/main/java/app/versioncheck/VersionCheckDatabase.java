/*
 * Stores a downloaded version-check result in one SQLite table of tag, key and value text rows,
 * and answers questions from it. One shared helper, obtained through getInstance, keeps a writable
 * connection open for its lifetime. saveVersionInfo flattens a VersionInfo into rows and wipes the
 * table, but it carries over the app and migrate timestamps and codes. The smaller save methods
 * update those values one row at a time. The query methods read the first matching row and turn
 * its text into a timestamp, code, flag or URL, falling back to a fixed default when the row is
 * missing or unreadable. VersionNumber compares dotted version strings for the app version checks.
 */
package app.versioncheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import core.AppContext;

/**
 * Rows are keyed by tag plus an optional key. Single-valued tags use a null key, map entries use
 * the map key, and the four carried-over numbers use their own tag as the key too.
 */
public class VersionCheckDatabase extends SQLiteOpenHelper {
    /**
     * Process-wide helper shared by every caller of getInstance; it is replaced once its
     * connection has been closed.
     */
    private static VersionCheckDatabase instance;

    private final static String TABLE_NAME = "versioncheck";
    private final static int DATABASE_VERSION = 1;

    // Column names...
    public static final String KEY_TAG = "tag";
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";

    /**
     * Projection passed to the query calls; each method then looks up the value column by name.
     */
    private final String[] columns = new String[] {
            KEY_TAG, KEY_KEY, KEY_VALUE
    };

    /**
     * Writable connection opened once in the constructor and used by every read and write in this
     * class.
     */
    private SQLiteDatabase database = null;

    /**
     * Opens the version check database.
     * @param context Context for using the DB functions...
     */
    private VersionCheckDatabase(Context context) {
        // The database file takes the table's name, so both are called versioncheck.
        // getWritableDatabase below runs onCreate the first time the file is opened.
        super(context, TABLE_NAME, null, DATABASE_VERSION);
        database = getWritableDatabase();
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the held connection when the helper is garbage collected, and clears the field
        // afterwards.
        if (database != null) {
            database.close();
            database = null;
        }
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The key column is quoted with backticks because key is also an SQL keyword. It may be
        // null, while tag and value may not. The primary key on tag plus key lets the single-entry
        // save methods, which always pass a non-null key, overwrite their row through
        // CONFLICT_REPLACE.
        final String TABLE_CREATE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        KEY_TAG + " TEXT NOT NULL, " +
                        "`" + KEY_KEY + "` TEXT, " +
                        KEY_VALUE + " TEXT NOT NULL, " +
                        "PRIMARY KEY (" + KEY_TAG + ", `" + KEY_KEY + "`)" +
                        ");";
        database.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    /**
     * Synchronized so that concurrent callers cannot each build their own helper. The application
     * context is passed on so the singleton does not keep the caller's context.
     */
    public static synchronized VersionCheckDatabase getInstance(Context context) {
        // A new helper, and with it a new connection, is built on first use or when the held
        // connection has been closed.
        if (instance == null || (instance.database != null && !instance.database.isOpen())) {
            instance = new VersionCheckDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Builds the full row list first, reading the carried-over values while the old rows still
     * exist, then clears the table and inserts the list. Each map entry becomes one row under a
     * shared tag; for example, supportedOs {"33": "Y"} gives the row (supportos, 33, Y) that
     * checkOsSupport reads on API 33.
     */
    void saveVersionInfo(VersionInfo vi) {
        ArrayList<String[]> rows = new ArrayList<>();

        rows.add(new String[] { "sourceString", null, vi.sourceString });
        if (vi.supportedOs.size() > 0) {
            for (String k: vi.supportedOs.keySet().toArray(new String[vi.supportedOs.size()])) {
                rows.add(new String[] { "supportos", k, vi.supportedOs.get(k) });
            }
        }
        rows.add(new String[] { "latestappver", null, vi.latestAppVer });
        rows.add(new String[] { "minsupportappver", null, vi.minSupportAppVer });
        if (vi.appUrl.size() > 0) {
            for (String k: vi.appUrl.keySet().toArray(new String[vi.appUrl.size()])) {
                rows.add(new String[] { "appurl", k, vi.appUrl.get(k) });
            }
        }
        if (vi.newOsWarning.size() > 0) {
            for (String k: vi.newOsWarning.keySet().toArray(new String[vi.newOsWarning.size()])) {
                rows.add(new String[] { "newOsWarning", k, vi.newOsWarning.get(k) });
            }
        }
        // Numbers are stored as decimal text; for example, 30 becomes "30".
        rows.add(new String[] { "maxOs", null, vi.osMaxTestedVer + "" });
        rows.add(new String[] { "minOs", null, vi.osMinTestedVer + "" });
        // osAppTs, osMigrateTs, osAppCode and osMigrateCode are read back before the table is
        // cleared further down, so they carry over into the new row set.
        long osAppTs = getOsAppTs();
        // Only a positive timestamp is kept, since getOsAppTs returns 0 for a missing or
        // unparsable row; the osMigrateTs check below follows the same rule.
        if (osAppTs > 0) {
            rows.add(new String[] { "osAppTs", "osAppTs", osAppTs + "" });
        }
        long osMigrateTs = getOsMigrateTs();
        if (osMigrateTs > 0) {
            rows.add(new String[] { "osMigrateTs", "osMigrateTs", osMigrateTs + "" });
        }
        int osAppCode = getOsAppCode();
        // Codes are kept when zero or more, because -1 is what the code getters return when
        // nothing was stored.
        if (osAppCode >= 0) {
            rows.add(new String[] { "osAppCode", "osAppCode", osAppCode + "" });
        }
        int osMigrateCode = getOsMigrateCode();
        if (osMigrateCode >= 0) {
            rows.add(new String[] { "osMigrateCode", "osMigrateCode", osMigrateCode + "" });
        }

        // Each non-empty map adds one row per entry under its own tag. An empty map adds nothing,
        // so that tag is absent after the save.
        if (!vi.migrateCheckingA1.isEmpty()) {
            for (String k: vi.migrateCheckingA1.keySet().toArray(new String[vi.migrateCheckingA1.size()])) {
                rows.add(new String[] { "migratecheckingA1", k, vi.migrateCheckingA1.get(k) });
            }
        }

        if (!vi.migrateCheckingB1.isEmpty()) {
            for (String k: vi.migrateCheckingB1.keySet().toArray(new String[vi.migrateCheckingB1.size()])) {
                rows.add(new String[] { "migratecheckingB1", k, vi.migrateCheckingB1.get(k) });
            }
        }
        if (!vi.migrateCheckingA2.isEmpty()) {
            for (String k: vi.migrateCheckingA2.keySet().toArray(new String[vi.migrateCheckingA2.size()])) {
                rows.add(new String[] { "migratecheckingA2", k, vi.migrateCheckingA2.get(k) });
            }
        }
        if (!vi.migrateCheckingB2.isEmpty()) {
            for (String k: vi.migrateCheckingB2.keySet().toArray(new String[vi.migrateCheckingB2.size()])) {
                rows.add(new String[] { "migratecheckingB2", k, vi.migrateCheckingB2.get(k) });
            }
        }
        if (!vi.migrateDetail.isEmpty()) {
            for (String k: vi.migrateDetail.keySet().toArray(new String[vi.migrateDetail.size()])) {
                rows.add(new String[] { "migratedetail", k, vi.migrateDetail.get(k) });
            }
        }
        if (!vi.migrateMessageDetail.isEmpty()) {
            for (String k: vi.migrateMessageDetail.keySet().toArray(new String[vi.migrateMessageDetail.size()])) {
                rows.add(new String[] { "migrateMessageDetail", k, vi.migrateMessageDetail.get(k) });
            }
        }
        if (!vi.decommissDetail.isEmpty()) {
            for (String k: vi.decommissDetail.keySet().toArray(new String[vi.decommissDetail.size()])) {
                rows.add(new String[] { "decommissdetail", k, vi.decommissDetail.get(k) });
            }
        }

        // Stamps the save time so that getOsDownloadTs can report when the data was last stored.
        long osDownloadTs = System.currentTimeMillis();
        rows.add(new String[] { "osDownloadTs", "osDownloadTs", osDownloadTs + "" });
        osDownloadTs = System.currentTimeMillis();
        rows.add(new String[] { "osDownloadTs", "osDownloadTs", osDownloadTs + "" });


        // These fields are joined with an empty string and stored as text, so a null field is
        // stored as the text null. The two flags become Y or N, the form isMigrated and
        // isDecommissioned test for.
        rows.add(new String[] { "migrateID", null, vi.migrateId + "" });
        rows.add(new String[] { "migrateInstall", null, vi.migrateInstall + "" });
        rows.add(new String[] { "migrateiAMSmart", null, vi.migrateIamSmart + "" });
        rows.add(new String[] { "migrateurl", null, vi.migrateUrl + "" });
        rows.add(new String[] { "migratecheckurl", null, vi.migrateCheckUrl + "" });
        rows.add(new String[] { "ismigrate", null, "" + (vi.migrateOsEnabled ? "Y" : "N") });
        rows.add(new String[] { "isdecommiss", null, "" + (vi.decommissioned ? "Y" : "N") });

        // Clearing first removes every old row, including entries whose keys no longer appear in
        // vi; only the values gathered above remain.
        database.delete(TABLE_NAME, null, null);
        ContentValues values = new ContentValues();
        for (String[] row: rows) {
            // One ContentValues object is reused for all rows, so it is cleared before each row.
            values.clear();
            values.put(KEY_TAG, row[0]);
            values.put(KEY_KEY, row[1]);
            values.put(KEY_VALUE, row[2]);
            database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Writes or overwrites the single osAppTs row without touching the rest of the table; the
     * three methods below do the same for their own tag.
     */
    void saveOsAppTs(long ts) {
        ContentValues values = new ContentValues();
        values.put(KEY_TAG, "osAppTs");
        values.put(KEY_KEY, "osAppTs");
        values.put(KEY_VALUE, ts + "");
        database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveOsMigrateTs(long ts) {
        ContentValues values = new ContentValues();
        values.put(KEY_TAG, "osMigrateTs");
        values.put(KEY_KEY, "osMigrateTs");
        values.put(KEY_VALUE, ts + "");
        database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void saveOsAppCode(int code) {
        ContentValues values = new ContentValues();
        values.put(KEY_TAG, "osAppCode");
        values.put(KEY_KEY, "osAppCode");
        values.put(KEY_VALUE, code + "");
        database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void saveOsMigrateCode(int code) {
        ContentValues values = new ContentValues();
        values.put(KEY_TAG, "osMigrateCode");
        values.put(KEY_KEY, "osMigrateCode");
        values.put(KEY_VALUE, code + "");
        database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the stored app timestamp. A missing row, an empty value or non-numeric text all give
     * 0; for example, "abc" gives 0 and "12345" gives 12345.
     */
    long getOsAppTs() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ? and " + KEY_KEY + " = ?", new String[]{"osAppTs", "osAppTs"}, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }
        long result = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Long.valueOf(value);
            } catch (NumberFormatException nfe) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Unlike the other timestamp getters, a missing or unreadable value gives the current time
     * rather than 0, so a caller sees the data as just downloaded when no stamp exists.
     */
    long getOsDownloadTs() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ? and " + KEY_KEY + " = ?", new String[]{"osDownloadTs", "osDownloadTs"}, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }
        long result = System.currentTimeMillis();
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Long.valueOf(value);
            } catch (NumberFormatException nfe) {
                result = System.currentTimeMillis();
            }
        }

        return result;
    }

    /**
     * Same parsing as getOsAppTs, applied to the osMigrateTs row: the result is 0 when the value
     * is absent or unreadable.
     */
    long getOsMigrateTs() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ? and " + KEY_KEY + " = ?", new String[]{"osMigrateTs", "osMigrateTs"}, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }
        long result = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Long.valueOf(value);
            } catch (NumberFormatException nfe) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Returns the stored code, or -1 when the row is missing, empty or not an integer. Unlike the
     * timestamp getters, it logs nothing when the value column is absent.
     */
    int getOsAppCode() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ? and " + KEY_KEY + " = ?", new String[]{"osAppCode", "osAppCode"}, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        int result = -1;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.valueOf(value);
            } catch (NumberFormatException nfe) {
                result = -1;
            }
        }

        return result;
    }

    /**
     * Same rules as getOsAppCode, applied to the osMigrateCode row: the result is -1 when the
     * value is absent or not an integer.
     */
    int getOsMigrateCode() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ? and " + KEY_KEY + " = ?", new String[]{"osMigrateCode", "osMigrateCode"}, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        int result = -1;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.valueOf(value);
            } catch (NumberFormatException nfe) {
                result = -1;
            }
        }

        return result;
    }

    /**
     * Treats the app as supported unless a non-empty minsupportappver row exists and appVersion is
     * below it, so an empty table gives true.
     */
    boolean isAppVersionSupported(AppContext ctx, String appVersion) {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ?", new String[] { "minsupportappver" }, null, null, null);
        String min = null;
        boolean supported = true;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    min = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }

                if (min != null && min.length() > 0) {
                    // A null or empty appVersion parses as 0.0.0, so it falls below any stored
                    // minimum that parses higher than 0.0.0.
                    VersionNumber current = new VersionNumber();
                    current.parse(appVersion);

                    // compareTo parses min itself. So supported is false only when appVersion is
                    // strictly lower, for example "1.2.0" against min "1.3" gives -1.
                    if (current.compareTo(min) < 0) {
                        supported = false;
                    }
                }
            }
            cursor.close();
        }
        Log.e("TEST999", "isAppVersionSupported: min = " + min + " " + appVersion);
        ctx.getLogger().log(VersionCheckDatabase.class, "isAppVersionSupported: min = " + min + " " + appVersion);

        return supported;
    }


    boolean isNewAppVersionAvailable(AppContext ctx, String appVersion) {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ?", new String[] { "latestappver" }, null, null, null);
        String max = null;
        boolean available = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    max = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }

                if (max != null && max.length() > 0) {
                    // Here the stored value is parsed and appVersion is the argument, the reverse
                    // of isAppVersionSupported. A positive result therefore means the stored
                    // version is ahead; for example, max "2.1" against "2.0.5" gives 1.
                    VersionNumber maxver = new VersionNumber();
                    maxver.parse(max);

                    // True only when the stored latest version is strictly higher than appVersion.
                    // No row or an empty value gives false.
                    available = maxver.compareTo(appVersion) > 0;
                }
            }
            cursor.close();
        }
        ctx.getLogger().log(VersionCheckDatabase.class, "isNewAppVersionAvailable: max = " + max + " " + appVersion);

        return available;
    }

    /**
     * Returns the value of the first row the query yields for tag, or null when none exists. For
     * tags saved with several keys no ORDER BY is given, so this code does not fix which row is
     * chosen.
     */
    String getTagValue(String tag) {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ?", new String[] { tag }, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }
        return value;
    }

    String getAppUrl(boolean withDefault) {
        // Looks up the appurl row keyed by this device's API level as decimal text; for example,
        // API 34 uses the key "34".
        Cursor cursor = database.rawQuery(String.format("select %s from %s where %s = \"%s\" and %s = \"%d\"", KEY_VALUE, TABLE_NAME, KEY_TAG, "appurl", KEY_KEY, Build.VERSION.SDK_INT), null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }

        if (value == null && withDefault) {
            // no entry for this OS version, fall back to the entry for any version
            cursor = database.rawQuery(String.format("select %s from %s where %s = \"%s\" and %s = \"%s\"", KEY_VALUE, TABLE_NAME, KEY_TAG, "appurl", KEY_KEY, "*"), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                    if (columnIndex >= 0) {
                        value = cursor.getString(columnIndex);
                    } else {
                        android.util.Log.e("Database", "Column value not found in cursor");
                    }
                }
                cursor.close();
            }
        }

        return value;
    }

    // -1: no version data, 0: OS supported, -2: OS not supported, 1: no entry for this OS version
    int checkOsSupport() {
        // A missing sourceString row means nothing has been saved since the last clear, and this
        // is reported as -1 before any OS row is read.
        if (getSourceString() == null) {
            return -1;
        }

        // The supportos key is the API level as text, such as "33". A row holding Y gives 0, any
        // other non-empty value such as N gives -2, and an empty value leaves the default of 1.
        Cursor cursor = database.rawQuery(String.format("select %s from %s where %s = \"%s\" and %s = \"%d\"", KEY_VALUE, TABLE_NAME, KEY_TAG, "supportos", KEY_KEY, Build.VERSION.SDK_INT), null);
        String value = null;
        int supportState = 1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }

                if (value != null && value.length() > 0) {
                    supportState = "Y".equals(value) ? 0 : -2;
                }
            }
            cursor.close();
        }

        return supportState;
    }

    /**
     * Maps the app language to a code, builds the key as the API level, a bar and that code, then
     * falls back to a wildcard API level. For example, lang zh_TW on API 34 tries 34|zh-HK and
     * then *|zh-HK; the result is null when neither row exists.
     */
    String getNewOsWarningUrl(AppContext ctx, String lang) {
        ctx.getLogger().log(VersionCheckDatabase.class, "getNewOsWarningUrl: currentLang = " + lang);
        String langCode = "";
        // Locale.toString gives zh_CN and zh_TW for the two Chinese locales. Every other language,
        // including a null lang, maps to en.
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
            langCode = "zh-CN";
        } else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang)) {
            langCode = "zh-HK";
        } else {
            langCode = Locale.ENGLISH.toString();
        }
        langCode = langCode.replace("_", "-");
        String key = "" + Build.VERSION.SDK_INT + "|" + langCode;
        ctx.getLogger().log(VersionCheckDatabase.class, "getNewOsWarningUrl: key = " + key);
        Cursor cursor = database.rawQuery(String.format("select %s from %s where %s = \"%s\" and %s = \"%s\"", KEY_VALUE, TABLE_NAME, KEY_TAG, "newOsWarning", KEY_KEY, key), null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }

        if (value == null) {
            cursor = database.rawQuery(String.format("select %s from %s where %s = \"%s\" and %s = \"%s\"", KEY_VALUE, TABLE_NAME, KEY_TAG, "newOsWarning", KEY_KEY, "*|" + langCode), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                    if (columnIndex >= 0) {
                        value = cursor.getString(columnIndex);
                    } else {
                        android.util.Log.e("Database", "Column value not found in cursor");
                    }
                }
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Uses the same language mapping as getNewOsWarningUrl, but the key is the language code alone
     * and the tag comes from the caller. For example, tag migratedetail with lang zh_CN reads the
     * row (migratedetail, zh-CN); no wildcard fallback is tried.
     */
    String getWarningByTag(AppContext ctx, String lang, String tag) {
        ctx.getLogger().log(VersionCheckDatabase.class, "getNewOsWarningUrl: currentLang = " + lang);
        String langCode = "";
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
            langCode = "zh-CN";
        } else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang)) {
            langCode = "zh-HK";
        } else {
            langCode = Locale.ENGLISH.toString();
        }
        langCode = langCode.replace("_", "-");
        ctx.getLogger().log(VersionCheckDatabase.class, "getNewOsWarningUrl: key = " + langCode);
        // Tag and key are passed as bound arguments rather than being formatted into the SQL text.
        Cursor cursor = database.rawQuery(String.format("select %s from %s where %s = ? and %s = ?", KEY_VALUE, TABLE_NAME, KEY_TAG, KEY_KEY), new String[] { tag, langCode });
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }

        return value;
    }

    /**
     * Returns the raw source text saved by saveVersionInfo, or null when nothing has been saved;
     * checkOsSupport relies on that null to recognise an empty table.
     */
    String getSourceString() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ?", new String[] { "sourceString" }, null, null, null);
        String sourceString = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    sourceString = cursor.getString(columnIndex);
                } else {
                    android.util.Log.e("Database", "Column value not found in cursor");
                }
            }
            cursor.close();
        }
        return sourceString;
    }

    /**
     * Only the exact text Y gives true. A missing row, N, an empty value or a lower-case y all
     * give false.
     */
    boolean isDecommissioned() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ?", new String[] { "isdecommiss" }, null, null, null);
        String value = null;
        boolean decommissioned = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                }

                if (value != null && !value.isEmpty()) {
                    decommissioned = value.equals("Y");
                }
            }
            cursor.close();
        }

        return decommissioned;
    }

    /**
     * Same rule as isDecommissioned, applied to the ismigrate row: only the exact text Y gives
     * true.
     */
    boolean isMigrated() {
        Cursor cursor = database.query(TABLE_NAME, this.columns, KEY_TAG + " = ?", new String[] { "ismigrate" }, null, null, null);
        String value = null;
        boolean migrated = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(KEY_VALUE);
                if (columnIndex >= 0) {
                    value = cursor.getString(columnIndex);
                }

                if (value != null && !value.isEmpty()) {
                    migrated = value.equals("Y");
                }
            }
            cursor.close();
        }

        return migrated;
    }

    /**
     * Deletes every row, including the carried-over timestamps and codes. Afterwards
     * checkOsSupport returns -1, both flags read false and the timestamp and code getters fall
     * back to their defaults.
     */
    void clearVersionCheck() {
        database.delete(TABLE_NAME, null, null);
    }


    /**
     * Three-part version number held as ints. It is a non-static inner class, so each instance is
     * tied to the enclosing helper.
     */
    class VersionNumber {
        public int patch;
        public int minor;
        public int major;

        VersionNumber() {
            patch = minor = major = 0;
        }

        /**
         * Parses vs into a fresh instance and compares major, then minor, then patch, returning 1,
         * 0 or -1. For example, 1.10.0 against 1.9.9 gives 1, because 10 is greater than 9 as a
         * number.
         */
        int compareTo(String vs) {
            VersionNumber c = new VersionNumber();
            c.parse(vs);

            if (major > c.major || (major == c.major && minor > c.minor) || (major == c.major && minor == c.minor && patch > c.patch)) {
                return 1;
            }

            if (major == c.major && minor == c.minor && patch == c.patch) {
                return 0;
            }

            return -1;
        }

        void parse(String s) {
            if (s != null && s.length() > 0) {
                try {
                    // TextUtils.split takes a regular expression, hence the escaped dot.
                    String[] split = TextUtils.split(s, "\\.");

                    if (split.length >= 1) {
                        major = Integer.parseInt(split[0]);
                    }

                    if (split.length >= 2) {
                        minor = Integer.parseInt(split[1]);
                    }

                    if (split.length >= 3) {
                        patch = Integer.parseInt(split[2]);
                    }
                } catch (NumberFormatException ex) {
                    // keep the parts parsed so far
                }
            }
        }
    }
}
