/*
 * Stores categories in one SQLite table, cat, behind a shared instance from getInstance that opens
 * the connection once and builds a new instance if that connection is closed. Readers query that
 * connection and turn each row into a Category through cursorToCategory. overwriteCategories
 * replaces the whole table in one transaction, while storeCategories changes only current_value of
 * rows already present. onCreate builds the table and its indexes, and onUpgrade swaps the indexes
 * when moving from schema version 1 to 2.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logging.AppLog;
import app.session.Category;

public class CategoryDatabase extends SQLiteOpenHelper {

    /**
     * Shared instance, replaced by getInstance when its connection is found closed.
     */
    private static CategoryDatabase instance = null;

    private SQLiteDatabase database = null;

    private static final String[] createIndexStatements = {
            "CREATE INDEX cat_idx_id ON cat(id);",
            "CREATE INDEX cat_idx_id_type ON cat(id,type);",
            "CREATE INDEX cat_idx_id_type_parent ON cat(id,parent,type);"
    };

    private static final String[] dropIndexStatements = {
            "DROP INDEX IF EXISTS cat_idx_id_type_value ;",
            "DROP INDEX IF EXISTS  cat_idx_id_values;",
            "DROP INDEX IF EXISTS cat_idx_values;"
    };

    /**
     * Only id and current_value are fetched where just the row count matters; rows read this way
     * never reach cursorToCategory, which needs every column.
     */
    private static final String[] lookupColumns = new String[]{"id", "current_value"};

    private CategoryDatabase(Context context) {
        // Schema version 2: during the getReadableDatabase call below, a missing database file
        // runs onCreate and a file at an older version runs onUpgrade.
        super(context, "cat", null, 2);
        database = getReadableDatabase();
    }

    /**
     * Reads columns by name, so the cursor must carry all seven columns, as the queries with a
     * null projection do; sequence_num is stored as INTEGER but read back as text.
     */
    private Category cursorToCategory(Cursor cursor) {
        Category category = new Category();
        category.id = cursor.getString(cursor.getColumnIndex("id"));
        category.name = cursor.getString(cursor.getColumnIndex("name"));
        category.description = cursor.getString(cursor.getColumnIndex("description"));
        category.type = cursor.getString(cursor.getColumnIndex("type"));
        category.parent = cursor.getString(cursor.getColumnIndex("parent"));
        category.value = cursor.getString(cursor.getColumnIndex("current_value"));
        category.seq = cursor.getString(cursor.getColumnIndex("sequence_num"));
        return category;
    }

    /**
     * Creates the instance on the first call or when its connection has been closed. It passes the
     * application context, so the instance does not keep the caller's context, and the method is
     * synchronized so two threads cannot build two instances.
     */
    public static synchronized CategoryDatabase getInstance(Context context) {
        if ((CategoryDatabase.instance == null) || ((CategoryDatabase.instance.database != null) &&
            (!CategoryDatabase.instance.database.isOpen()))) {
            CategoryDatabase.instance = new CategoryDatabase(context.getApplicationContext());
        }
        return CategoryDatabase.instance;
    }

    /** Tells whether a category with this id is stored. */
    public boolean contains(String id) {
        boolean result = false;
        Cursor cursor = database.query("cat", lookupColumns, "id = ?", new String[]{id}, null, null, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    public int countCategories() {
        int result = 0;
        // The count includes type "X" rows, unlike getCategories.
        Cursor cursor = database.query("cat", lookupColumns,
                null,
                null, null, null,
                "parent asc, sequence_num asc, id desc");
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Returns every row, type "X" included, ordered by parent, then sequence number, then id
     * descending; an empty table gives null rather than an empty list.
     */
    public List getAllCategories() {
        List result = null;
        Cursor cursor = database.query("cat", null, null, null, null, null, "parent asc, sequence_num asc, id desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ArrayList();
                do {
                    result.add(cursorToCategory(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Leaves out rows whose type is "X" and returns null when no row matches. Ids are TEXT, so
     * they sort as strings: "10" comes before "9".
     */
    public ArrayList getCategories() {
        ArrayList result = null;
        Cursor cursor = database.query("cat", null,
                "type <> \"X\"",
                null, null, null,
                "id asc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ArrayList();
                do {
                    result.add(cursorToCategory(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Unlike the other readers, this returns an empty list, not null, when no row has the given
     * parent.
     */
    public List getCategoriesByParent(String parent) {
        AppLog.logger.debug(CategoryDatabase.class, "getCategories: " + parent);
        List result = new ArrayList();
        Cursor cursor = database.query("cat", null,
                "parent = ?",
                new String[]{parent},
                null, null,
                "parent asc, sequence_num asc, id desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursorToCategory(cursor));
                } while ((cursor.moveToNext()));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the connection when the object is collected and clears the field.
        if (database != null) {
            database.close();
            database = null;
        }
        super.finalize();
    }

    /**
     * Deletes every row and inserts the given list inside one transaction. A null list returns 0
     * and leaves the table as it was.
     */
    public int overwriteCategories(List categories) {
        int result = 0;
        if (categories != null) {
            AppLog.logger.debug(CategoryDatabase.class, "overwriteCategory categories = " + categories.size());
            database.beginTransaction();
            database.delete("cat", null, null);
            Iterator ic = categories.iterator();
            while (ic.hasNext()) {
                Category category = (Category) ic.next();
                ContentValues values = new ContentValues();
                values.put("id", category.id);
                values.put("name", category.name);
                values.put("description", category.description);
                values.put("type", category.type);
                values.put("parent", category.parent);
                values.put("current_value", category.value);
                values.put("sequence_num", category.seq);
                // A row that breaks a NOT NULL column, such as one with a null name, throws; the
                // catch below logs it and the loop goes on with the next category.
                try {
                    // CONFLICT_REPLACE lets a later entry with the same id replace an earlier one.
                    // Both inserts still count, so a list of three with one repeated id returns 3
                    // but leaves 2 rows.
                    long id = database
                            .insertWithOnConflict("cat", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if (id != -1) {
                        result++;
                    }
                } catch (SQLiteException e) {
                    AppLog.logger.log(Log.INFO, CategoryDatabase.class, "overwriteCategory exception", e);
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return result;
    }

    /**
     * Writes only current_value for each category, matched by id, in one transaction. Ids not in
     * the table add 0, so the return is the number of stored rows changed.
     */
    public int storeCategories(List categories) {
        int updatedRows = 0;
        database.beginTransaction();
        for (Object item : categories) {
            Category category = (Category) item;
            ContentValues values = new ContentValues();
            values.put("current_value", category.value);
            updatedRows += database.update("cat", values, "id = ?", new String[]{category.id});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return updatedRows;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The UNIQUE id is the key that the replace on conflict in overwriteCategories acts on;
        // name, description and type must not be null.
        String categorySQueryString = "CREATE TABLE IF NOT EXISTS cat (id TEXT UNIQUE NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, type TEXT NOT NULL, parent TEXT, sequence_num INTEGER, current_value TEXT);";
        database.execSQL(categorySQueryString);
        for (String createIndexStatement : createIndexStatements) database.execSQL(createIndexStatement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            // Runs only for the exact 1 to 2 step. Any other version pair does nothing. The old
            // indexes give way to the ones onCreate makes.
            for (String dropIndexStatement : dropIndexStatements) database.execSQL(dropIndexStatement);
            for (String createIndexStatement : createIndexStatements) database.execSQL(createIndexStatement);
        }
    }
}
