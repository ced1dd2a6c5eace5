/*
 * Keeps survey descriptions in one SQLite table named survey and serves them through a
 * process-wide instance from getInstance. The constructor opens the writable database right away,
 * so onCreate builds the table and its indexes on first use. insert upserts by SCHEMA_ID.
 * countActive and listActive build the same filter: a non-empty title in the requested language
 * and a date range that covers the current time. readRecord turns each matching row back into a
 * SurveyHelper.SurveyItem.
 */
package app.survey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.form.SurveyHelper;

public class SurveyDatabase extends SQLiteOpenHelper
{
    /**
     * Shared instance. It is replaced when its database has been closed.
     */
    private static SurveyDatabase instance = null;
    private SQLiteDatabase database = null;

    /**
     * Each index starts with one language's title column followed by both date columns, which
     * matches the shape of the filter used by countActive and listActive.
     */
    private static final String[] indexStatements = 
    {
    	"CREATE INDEX survey_idx_title_en_date_status ON survey(TITLE_EN,START_DATE_LONG,FINISH_DATE_LONG);",
    	"CREATE INDEX survey_idx_title_tc_date_status ON survey(TITLE_TC,START_DATE_LONG,FINISH_DATE_LONG);",
    	"CREATE INDEX survey_idx_title_sc_date_status ON survey(TITLE_SC,START_DATE_LONG,FINISH_DATE_LONG);"
    };
    
    private SurveyDatabase(Context context)
    {
        // Database file named survey, default cursor factory, schema version 1.
        super(context, "survey", null, 1);
        // Use write DB for init creation
        database = this.getWritableDatabase();
    }
    
    public static synchronized SurveyDatabase getInstance(Context context)
    {
        // A closed connection makes the next caller get a new helper with a freshly opened
        // database.
        if (instance == null || (instance.database != null && instance.database.isOpen() == false))
            instance = new SurveyDatabase(context);

        return (instance);
    }

    /**
     * Expects the cursor to be on a row and to hold every column, since the queries pass a null
     * projection. The dates are epoch milliseconds.
     */
    private SurveyHelper.SurveyItem readRecord(Cursor c)
    {
    	SurveyHelper.SurveyItem item = new SurveyHelper.SurveyItem();
    	
        item.id = c.getString(c.getColumnIndex("SCHEMA_ID"));
        item.titleEn = c.getString(c.getColumnIndex("TITLE_EN"));
        item.titleZhTw = c.getString(c.getColumnIndex("TITLE_TC"));
        item.titleZhCn = c.getString(c.getColumnIndex("TITLE_SC"));
        item.host = c.getString(c.getColumnIndex("HOST_URL"));
        item.specUrl = c.getString(c.getColumnIndex("SCHEMA_PATH"));
        
        item.labelEnUrl = c.getString(c.getColumnIndex("LABEL_EN_URL"));
        item.labelZhTwUrl = c.getString(c.getColumnIndex("LABEL_TC_URL"));
        item.labelZhCnUrl = c.getString(c.getColumnIndex("LABEL_SC_URL"));
        
        item.acaptchaUrl = c.getString(c.getColumnIndex("AUDIO_CAPTCHA_URL"));
        item.vcaptchaUrl = c.getString(c.getColumnIndex("VISUAL_CAPTCHA_URL"));
        item.submitUrl = c.getString(c.getColumnIndex("SUBMIT_URL"));
        
        item.startDate = new Date(c.getLong(c.getColumnIndex("START_DATE_LONG")));
        item.endDate = new Date(c.getLong(c.getColumnIndex("FINISH_DATE_LONG")));
        
        return (item);
    }

    /**
     * Language ids are matched against Locale.toString() forms, zh_TW and zh_CN, and any other id,
     * including null, falls back to the English title. A NULL title also fails the
     * not-equal-to-empty test, so that row is excluded. The current time is bound as text for both
     * parameters, and the bounds are inclusive: a survey from 1000 to 2000 counts at 1000, 1500
     * and 2000.
     */
    public int countActive(String languageId)
    {
        String where =
                (Locale.TRADITIONAL_CHINESE.toString().equals(languageId) ?
                        "TITLE_TC <> '' and " :
                        Locale.SIMPLIFIED_CHINESE.toString().equals(languageId) ?
                                "TITLE_SC <> '' and " :
                                "TITLE_EN <> '' and "
                ) + "START_DATE_LONG <= ? and FINISH_DATE_LONG >= ?"
        ;

        String currTime = "" + System.currentTimeMillis();
        Cursor cursor = database.query("survey", null, where, new String[] { currTime, currTime }, null, null, null);
        int count = 0;
        if (cursor != null)
        {
            count = cursor.getCount();
            cursor.close();
        }
        return (count);
    }

    /**
     * Uses the same filter as countActive and returns an empty list when nothing matches.
     */
    public ArrayList listActive(String languageId)
    {
        ArrayList list = new ArrayList();
        String where =
                (Locale.TRADITIONAL_CHINESE.toString().equals(languageId) ?
                        "TITLE_TC <> '' and " :
                        Locale.SIMPLIFIED_CHINESE.toString().equals(languageId) ?
                                "TITLE_SC <> '' and " :
                                "TITLE_EN <> '' and "
                ) + "START_DATE_LONG <= ? and FINISH_DATE_LONG >= ?"
        ;

        String currTime = "" + System.currentTimeMillis();
        Cursor c = database.query("survey", null, where, new String[] { currTime, currTime }, null, null, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                do 
                {
                    list.add(readRecord(c));
                }
                while (c.moveToNext());
            }
            c.close();
        }
        return (list);
    }

    /**
     * Because SCHEMA_ID is UNIQUE, inserting an existing id replaces the old row. The URL fields
     * must be non-null to pass the NOT NULL constraints, and both dates must be set, since getTime
     * is called on them. The result is the new row id, or -1 on failure.
     */
    public synchronized long insert(SurveyHelper.SurveyItem s)
    {
        ContentValues contentValues = new ContentValues();
        
        contentValues.put("SCHEMA_ID", s.id);

        contentValues.put("TITLE_EN", s.titleEn);
        contentValues.put("TITLE_TC", s.titleZhTw);
        contentValues.put("TITLE_SC", s.titleZhCn);

        contentValues.put("HOST_URL", s.host);
        contentValues.put("SCHEMA_PATH", s.specUrl);

        contentValues.put("LABEL_EN_URL", s.labelEnUrl);
        contentValues.put("LABEL_TC_URL", s.labelZhTwUrl);
        contentValues.put("LABEL_SC_URL", s.labelZhCnUrl);

        contentValues.put("AUDIO_CAPTCHA_URL", s.acaptchaUrl);
        contentValues.put("VISUAL_CAPTCHA_URL", s.vcaptchaUrl);
        contentValues.put("SUBMIT_URL", s.submitUrl);
        
        contentValues.put("START_DATE_LONG", s.startDate.getTime());
        contentValues.put("FINISH_DATE_LONG", s.endDate.getTime());

        return database.insertWithOnConflict("survey", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Closes the connection when the helper is collected, and clears the field so this happens
     * only once.
     */
    @Override protected void finalize() throws Throwable
    {
        if (database != null)
        {
            if (database.isOpen())
                database.close();

            database = null;
        }
        
        super.finalize();
    }

    /**
     * Removes every row, since there is no where clause, and keeps the table and its indexes.
     */
    public synchronized long deleteAll()
    {
        return database.delete("survey", null, null);
    }

    /**
     * Runs only when the database file has no schema yet. The table is created first because the
     * index statements refer to it.
     */
    @Override public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS survey (SCHEMA_ID TEXT UNIQUE NOT NULL, TITLE_EN TEXT, TITLE_TC TEXT, " +
                   "TITLE_SC TEXT, HOST_URL TEXT NOT NULL, " +
                   "SCHEMA_PATH TEXT NOT NULL, " +
                   "LABEL_EN_URL TEXT NOT NULL, " +
                   "LABEL_TC_URL TEXT NOT NULL, " +
                   "LABEL_SC_URL TEXT NOT NULL, " +
                   "AUDIO_CAPTCHA_URL TEXT NOT NULL, " +
                   "VISUAL_CAPTCHA_URL TEXT NOT NULL, " +
                   "SUBMIT_URL TEXT NOT NULL, " +
                   "START_DATE_LONG INTEGER NOT NULL, " +
                   "FINISH_DATE_LONG INTEGER NOT NULL);");
        
        for (String sql : indexStatements)
        	db.execSQL(sql);
    }

    /**
     * A change of version runs no migration steps.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {}
}
