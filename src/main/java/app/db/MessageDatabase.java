/*
 * Stores messages in a local SQLite table named msg, reached through one shared helper instance
 * from getInstance. Reads build a where clause from FilterCriteria, skip rows whose status is 255,
 * and turn each cursor row into a Message via readMessage. Writes insert a batch in one
 * transaction, change status bits for a list of ids, or replace a subject. Purging runs in two
 * steps: it first sets status 255 on old rows, then deletes old rows carrying 255 and returns
 * their ids. Schema version 2 adds the isprivate column and rebuilds every index to include it.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;

import api.ApiDateUtils;

import app.session.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import api.StringUtils;

import app.http.Logger;

import logging.AppLog;

public class MessageDatabase extends SQLiteOpenHelper
{
    /**
     * Run by onCreate and again by onUpgrade; each entry must stay paired with a name in
     * messageIndexNames, because upgrade drops by those names before recreating from this list.
     */
    private final static String[] messageIndexes = {
        "CREATE INDEX msg_idx_id ON msg(id,isprivate);",
        "CREATE INDEX msg_idx_id_ts_status ON msg(id,status,timestamp,isprivate);",
        "CREATE INDEX msg_idx_id_src_ts_status ON msg(id,source,timestamp,status,isprivate);",
        "CREATE INDEX msg_idx_src_status ON msg(source,status,isprivate);",
        "CREATE INDEX msg_idx_status ON msg(status,isprivate);",
    };

    /**
     * Dropped by onUpgrade before the indexes are recreated; a name missing here would make its
     * CREATE INDEX fail, since the statements lack IF NOT EXISTS.
     */
    private final static String[] messageIndexNames = {
        "msg_idx_id", "msg_idx_id_ts_status", "msg_idx_id_src_ts_status", "msg_idx_src_status", "msg_idx_status",
    };

    /**
     * Shared by the whole process; getInstance replaces it once its connection is found closed.
     */
    private static MessageDatabase instance = null;

    /**
     * Synchronized so two threads cannot both build a helper; passing the application context
     * keeps the helper from holding a shorter-lived context.
     */
    public static synchronized MessageDatabase getInstance(Context context)
    {
        // a cached instance is reused unless its database has been closed
        if (instance == null || (instance.db != null && !instance.db.isOpen()))
            instance = new MessageDatabase (context.getApplicationContext());
        return instance;
    }

    /**
     * Opened once in the constructor and used by every query and write; getInstance checks it to
     * decide whether to rebuild.
     */
    private SQLiteDatabase db = null;

    private MessageDatabase(Context context)
    {
        // Database file msg at version 2: a new file runs onCreate and a version 1 file runs
        // onUpgrade.
        super(context, "msg", null, 2);

        // Opening here makes onCreate or onUpgrade run at construction time; getReadableDatabase
        // normally returns a writable connection, which the delete, insert and update methods
        // depend on.
        db = getReadableDatabase();
    }

    /*
     * Utility methods
     */

    private ArrayList collectFilters(FilterCriteria fc)
    {
        AppLog.logger.debug(MessageDatabase.class, "getMsgs: " + fc);

        // The criteria append their own SQL clause strings; with null criteria the list stays
        // empty and callers add only their own clauses.
        ArrayList filters = new ArrayList();
        if (fc != null)
            fc.addSqlClauses(filters);

        return filters;
    }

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

    private Message readMessage(Cursor cursor)
    {
        // Columns are looked up by name, so the cursor must select every message column; status
        // and isprivate are narrowed to byte.
        Message msg = new Message();
        int index = cursor.getColumnIndex("id");
        msg.id = cursor.getString(index);
        index = cursor.getColumnIndex("subject");
        msg.subject = cursor.getString(index);
        index = cursor.getColumnIndex("type");
        msg.type = cursor.getString(index);
        index = cursor.getColumnIndex("message");
        msg.message = cursor.getString(index);
        index = cursor.getColumnIndex("timestamp");
        msg.timestamp = cursor.getString(index);
        index = cursor.getColumnIndex("status");
        msg.status = (byte) cursor.getInt(index);
        index = cursor.getColumnIndex("lang");
        msg.lang = cursor.getString(index);
        index = cursor.getColumnIndex("source");
        msg.source = cursor.getString(index);
        index = cursor.getColumnIndex("isprivate");
        msg.isPrivate = (byte) cursor.getInt(index);
        return msg;
    }

    /**
     * Counts every row, including rows with status 255, by loading the whole table into a cursor;
     * returns 0 if no cursor comes back.
     */
    public int countMessages()
    {
        Cursor cursor = db.query("msg", null, null, null, null, null, null);
        if (cursor != null)
        {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Removes the row outright instead of setting status 255; returns 0 or 1, since id is UNIQUE.
     */
    public int deleteMessage(String id)
    {
        final String where = "id = ?";
        final String[] whereArgs = { id };
        return db.delete("msg", where, whereArgs);
    }

    /**
     * Returns the sorted source names found on rows whose status is not 255; priv is spliced in as
     * a number, so priv 1 gives "... and isprivate = 1 ORDER BY source".
     */
    public ArrayList getDistinctSources(int priv)
    {
        AppLog.logger.debug(MessageDatabase.class, "getDistinctSources");

        ArrayList r = new ArrayList();
        String sql = null;
        // 127 selects sources regardless of the private flag
        if (priv == 127)
            sql = "select distinct source from msg where status <> 255";
        else
            sql = "select distinct source from msg where status <> 255 and isprivate = " + priv;
        // Appended after either branch so both variants sort the same way.
        sql += " ORDER BY source";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            // moveToFirst is false on an empty result, which leaves the list empty.
            if (cursor.moveToFirst())
            {
                do
                {
                    int col = cursor.getColumnIndex("source");
                    String s = cursor.getString(col);
                    r.add(s);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return r;
    }

    /**
     * Returns null for a null id or when no row matches; unlike getMessages, a row with status 255
     * is still returned here.
     */
    public Message getMessage(String id)
    {
        Message msg = null;
        if (id != null)
        {
            final String where = "id = ?";
            final String[] whereArgs = { id };

            Cursor cursor = db.query("msg", null, where, whereArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    msg = readMessage(cursor);
                cursor.close();
            }
        }
        return msg;
    }

    /**
     * Joins the criteria clauses with the status filter, so a single clause c gives "c and status
     * <> 255". Newest timestamp comes first, and id breaks ties between equal timestamps.
     */
    public ArrayList getMessages(FilterCriteria fc)
    {
        Logger logger = AppLog.logger;
        logger.debug(MessageDatabase.class, "getMsgs: criteria = " + fc);

        ArrayList filters = collectFilters(fc);
        // Added last, so the where clause is never empty even when there are no criteria.
        filters.add("status <> 255");
        String where = TextUtils.join (" and ", filters);

        final String order = "timestamp desc, id desc";
        String sql = String.format("select * from %s where %s order by %s", "msg", where, order);
        logger.debug(MessageDatabase.class, "getMsgs: sql = " + sql);

        ArrayList r = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Message msg = readMessage(cursor);
                    r.add(msg);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return r;
    }

    /**
     * Inserts the batch in one transaction and returns how many rows were added. A message with an
     * empty subject is skipped. A row whose insert throws, such as one whose id is already stored
     * under the UNIQUE constraint, is logged and skipped, and the rest continue.
     */
    public int overwriteMessages(ArrayList msgs)
    {
        int count = 0;

        db.beginTransaction();
        try
        {
            if (msgs != null)
            {
                for (Object item : msgs)
                {
                    // Every element must be a Message; any other type throws ClassCastException
                    // and the transaction ends without being committed.
                    Message msg = (Message) item;
                    if (TextUtils.isEmpty(msg.subject))
                        continue;

                    ContentValues values = new ContentValues();
                    values.put("id", msg.id);
                    values.put("type", msg.type);
                    values.put("subject", msg.subject);
                    values.put("message", msg.message);
                    values.put("timestamp", msg.timestamp);
                    values.put("status", msg.status);
                    values.put("lang", msg.lang);
                    values.put("source", msg.source);
                    values.put("isprivate", msg.isPrivate);

                    try
                    {
                        if (db.insertOrThrow("msg", null, values) != -1)
                            ++count;
                    }
                    catch (SQLException e)
                    {
                        AppLog.logger.log(Log.INFO, MessageDatabase.class, "overwriteMessage exception", e);
                    }
                }

                // Marked successful only when msgs is non-null, so a null list commits nothing and
                // returns 0.
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Builds a UTC cutoff by moving today back by the number of days ApiDateUtils.getShiftIndex
     * gives, formats it as an API date, and passes it as both cutoffs; returns the ids of deleted
     * rows.
     */
    public ArrayList purgeExpired()
    {
        Calendar cal = Calendar.getInstance(ApiDateUtils.getUtcZone());
        cal.add(Calendar.DAY_OF_MONTH, -ApiDateUtils.getShiftIndex(cal));
        String date = ApiDateUtils.formatApiDate(cal.getTime());

        AppLog.logger.debug(MessageDatabase.class, "purgeMessages: " + date);
        return purgeOlderThan(date, date);
    }

    /**
     * Status 255 is applied to any listed row. Status 1 sets the read bit and any other value
     * clears it, leaving the other bits alone: a status of 2 becomes 3 with status 1, and a status
     * of 3 becomes 2 with status 0. Rows already at 255 keep it.
     */
    public void setStatus(List list, int status)
    {
        final String ids = StringUtils.joinEscapedList(",", list);
        final String sql;
        // 255 marks a message deleted, bit 1 marks it read
        if (status == 255)
            sql = String.format("UPDATE msg set status = 255 where id in (%s);", ids);
        else if (status == 1)
            sql = String.format("UPDATE msg set status = (status | 1) where status <> 255 and id in (%s);", ids);
        else
            sql = String.format("UPDATE msg set status = (status & ~1) where status <> 255 and id in (%s);", ids);

        AppLog.logger.debug(MessageDatabase.class, "setMsgsStatus: sql = " + sql);
        db.execSQL(sql);
    }

    /**
     * Does nothing when id or subject is empty; rows with status 255 are updated too.
     */
    public void updateSubject(String id, String subject)
    {
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(subject))
        {
            ContentValues values = new ContentValues();
            values.put("subject", subject);

            final String where = "id = ?";
            final String[] whereArgs = { id };
            db.update("msg", values, where, whereArgs);
        }
    }

    /*
     * Regular table method
     *  Create Tables
     *  Upgrade version
     */

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // _id is the row key, while the message id is a separate UNIQUE text column, which is why
        // a repeated id makes overwriteMessages skip that row. A new file already has isprivate,
        // so it starts at version 2.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, subject TEXT NOT NULL, type TEXT NOT NULL, message TEXT, source TEXT, timestamp TEXT, lang TEXT,status INTEGER NOT NULL DEFAULT 0, isprivate INTEGER NOT NULL DEFAULT 0);");

        for (String ddl : messageIndexes)
            db.execSQL(ddl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Runs only for a move to version 2; the ALTER must come before the rebuild because the
        // new index definitions include isprivate.
        if ((oldVersion < 2) && (newVersion == 2))
        {
            AppLog.logger.debug(MessageDatabase.class, "db upgrade");

            db.execSQL("alter table msg add column isprivate INTEGER NOT NULL DEFAULT 0");
            for (String ddl : messageIndexNames)
                db.execSQL("drop index " + ddl);
            for (String ddl : messageIndexes)
                db.execSQL(ddl);
        }
    }

    /*
     * Private methods
     */

    private ArrayList purgeOlderThan(String markBefore, String deleteBefore)
    {
        // Step one sets status 255 on rows older than markBefore, except rows of type WC; step two
        // collects and then deletes rows older than deleteBefore that have status 255. Timestamps
        // compare as text, so the cutoff must use the stored format for the order to hold.
        ContentValues values = new ContentValues();
        values.put("status", 255);
        final String where = "timestamp < ? and type <> ? ";
        final String[] whereArgs = { markBefore, "WC" };
        int count = db.update("msg", values, where, whereArgs);

        Logger logger = AppLog.logger;
        String s = TextUtils.join(", ", whereArgs);
        logger.debug(MessageDatabase.class, "purgeMsgs: set status = " + where + s + " = " + count);

        final String deleteWhere = "timestamp < ? and status = 255";
        final String[] deleteWhereArgs = { deleteBefore };
        final String[] columns = { "id" };
        // Ids are read before the delete because delete returns only a count; both steps use the
        // same where clause and arguments, so they match the same rows.
        Cursor cursor = db.query("msg", columns, deleteWhere, deleteWhereArgs, null, null, null);
        ArrayList r = new ArrayList();
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    int col = cursor.getColumnIndex("id");
                    String id = cursor.getString(col);
                    r.add(id);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        count = db.delete("msg", deleteWhere, deleteWhereArgs);
        s = TextUtils.join(", ", deleteWhereArgs);
        logger.debug(MessageDatabase.class, "purgeMsgs: delete = " + deleteWhere + " " + s + " = " + count);
        
        return r;
    }
    
}
