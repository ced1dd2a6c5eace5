/*
 * Keeps a local table of sources keyed by id, each with an icon URL and names in three languages,
 * behind one shared helper from getInstance. insertSource writes a source and replaces any row
 * with the same id. Sources are read back one at a time or as a map from id to Source, and
 * hasAllSources checks a list of ids against the table. clear empties the table, and the schema
 * stays at version 1 with an empty upgrade.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.session.Source;

import java.util.ArrayList;
import java.util.HashMap;

import api.StringUtils;

import logging.AppLog;

public class SourceDatabase extends SQLiteOpenHelper
{
    /**
     * Run once by onCreate; each name column has its own index plus a version that starts with id.
     */
    private final static String[] sourceIndexes = {
        "CREATE INDEX src_idx_en ON source(name_en);",
        "CREATE INDEX src_idx_tc ON source(name_tc);",
        "CREATE INDEX src_idx_sc ON source(name_sc);",
        "CREATE INDEX src_idx_id_en ON source(id,name_en);",
        "CREATE INDEX src_idx_id_tc ON source(id,name_tc);",
        "CREATE INDEX src_idx_id_sc ON source(id,name_sc);"
    };

    /**
     * Unlike the message helper, this instance is never replaced once it has been created.
     */
    private static SourceDatabase instance = null;

    public static synchronized SourceDatabase getInstance(Context context)
    {
        if (instance == null)
            instance = new SourceDatabase (context.getApplicationContext());
        return instance;
    }

    private SQLiteDatabase db = null;

    private SourceDatabase(Context context)
    {
        super(context, "source", null, 1);

        // Opened writable at construction because clear and insertSource change the table.
        db = getWritableDatabase();
    }

    /*
     * Utility methods
     */

    @Override
    protected void finalize() throws Throwable
    {
        db.close();
        db = null;
        super.finalize();
    }

    /*
     * CRUD data query methods
     */

    private Source readSource(Cursor cursor)
    {
        // Columns are read by name, and the icon column goes into iconUrl.
        Source source = new Source();
        int index = cursor.getColumnIndex("id");
        source.id = cursor.getString(index);
        index = cursor.getColumnIndex("icon");
        source.iconUrl = cursor.getString(index);
        index = cursor.getColumnIndex("name_en");
        source.nameEN = cursor.getString(index);
        index = cursor.getColumnIndex("name_tc");
        source.nameTC = cursor.getString(index);
        index = cursor.getColumnIndex("name_sc");
        source.nameSC = cursor.getString(index);
        return source;
    }

    /**
     * True for null or empty input, and also when no cursor comes back. Otherwise it counts
     * matching rows and returns false when the count differs from the list size: [a, a] with a
     * stored counts 1 against a size of 2 and returns false.
     */
    public boolean hasAllSources(ArrayList sources)
    {
        boolean result = true;
        if (sources != null && sources.size() > 0)
        {
            String sql = "SELECT count(*) FROM source WHERE id in (" + StringUtils.joinEscapedList(", ", sources) + ")";
            AppLog.logger.debug(SourceDatabase.class, "SQL = " + sql);

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst() && cursor.getLong(0) != sources.size())
                    result = false;
                cursor.close();
            }
        }
        return result;
    }

    public void clear()
    {
        db.delete("source", null, null);
    }

    /**
     * Returns null rather than an empty map when the table has no rows; each Source is keyed by
     * its id.
     */
    public HashMap getAllSources()
    {
        HashMap result = null;
        Cursor cursor = db.query("source", null, null, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                result = new HashMap();
                do
                {
                    Source source = readSource(cursor);
                    result.put(source.id, source);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * A null or empty id returns null without running a query.
     */
    public Source getSource(String id)
    {
        Source source = null;
        if (!TextUtils.isEmpty(id))
        {
            final String where = "id = ?";
            final String[] whereArgs = { id };

            Cursor cursor = db.query("source", null, where, whereArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    source = readSource(cursor);
                cursor.close();
            }
        }
        return source;
    }

    /**
     * CONFLICT_REPLACE removes any row with the same primary key id before writing this one; the
     * call returns the new row id, or -1 on error.
     */
    public long insertSource(Source source)
    {
        ContentValues values = new ContentValues();
        values.put("id", source.id);
        values.put("icon", source.iconUrl);
        values.put("name_en", source.nameEN);
        values.put("name_tc", source.nameTC);
        values.put("name_sc", source.nameSC);

        return db.insertWithOnConflict("source", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /*
     * Regular table method
     *  Create Tables
     *  Upgrade version
     */

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // id is the primary key, so insertSource replaces rows by id; icon is NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "source (id TEXT PRIMARY KEY, icon TEXT NOT NULL, name_en TEXT, name_tc TEXT, name_sc TEXT);");

        for (String ddl : sourceIndexes)
            db.execSQL(ddl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

}
