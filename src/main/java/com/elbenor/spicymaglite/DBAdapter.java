/*
 * Keeps downloaded magazine issues in a local SQLite database, one row per issue with its
 * identifier, title, cover and XML text. Callers construct the adapter and must call open() before
 * any data method, since each one uses the db field that open() sets; they call close() when done.
 * Query methods return live Cursors that the caller reads and closes.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

public class DBAdapter {

    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "spicymag";
    private static final String ISSUES_TABLE = "issues";
    private static final String PURCHASES_TABLE = "purchases";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_ISSUE = "issue";
    public static final String KEY_TITLE = "title";
    public static final String KEY_COVER = "cover";
    public static final String KEY_XML = "xml";

    public static final String KEY_PURCHASE_ID = "purchase_id";
    public static final String KEY_ISSUE_ID = "issue_id";

    private static final String TAG = "DBAdapter";
    private static final String DEBUG_TAG = "DBAdapter";

    private static final String ISSUES_TABLE_CREATE =
        "create table issues (_id integer primary key autoincrement, "
    + "issue text not null, "
        + "title text not null, " + "cover text not null, " + "xml text not null);";
    private static final String PURCHASES_TABLE_CREATE =
        "create table purchases (_id integer primary key autoincrement, "
            + "purchase_id text not null, " + "issue_id text not null);";

    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ISSUES_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs when a stored database below version 3 is opened; it drops the purchases table
            // and leaves the issues table and its rows as they are.
            db.execSQL("DROP TABLE IF EXISTS purchases");

        }
    }

    // open the database
    public DBAdapter open() throws SQLException {
        // getWritableDatabase creates the file or runs onUpgrade when needed, so the first open
        // can be slow. Returning this lets a caller write new DBAdapter(ctx).open() in one
        // expression.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    // close the database
    public void close() {
        DBHelper.close();
    }

    public long insertIssue(String issue, String title, String cover, String xml) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ISSUE, issue);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_COVER, cover);
        initialValues.put(KEY_XML, xml);

        // Returns the new row id, or -1 on failure; the issue column is not unique, so inserting
        // the same issue twice stores two rows.
        return db.insert(ISSUES_TABLE, null, initialValues);
    }

    public boolean deleteIssue(String issue) {
        // The issue is bound as a parameter, so quotes in it need no escaping; true means at least
        // one row, duplicates included, was removed.
        return db.delete(ISSUES_TABLE, KEY_ISSUE + "=?", new String[] {String.valueOf(issue)}) > 0;
    }

    public Cursor getAllIssues() {
        return db.query(ISSUES_TABLE, new String[] {KEY_ROWID, KEY_ISSUE, KEY_TITLE, KEY_COVER,
            KEY_XML}, null, null, null, null, KEY_ISSUE + " ASC");
    }

    public Cursor getIssue(String issue) throws SQLException {
        // distinct=true drops only rows identical in every selected column, and _id differs per
        // row, so duplicates of one issue still come back.
        Cursor mCursor =
            db.query(true, ISSUES_TABLE, new String[] {KEY_ROWID, KEY_ISSUE, KEY_TITLE, KEY_COVER,
                KEY_XML}, KEY_ISSUE + "=?", new String[] {String.valueOf(issue)}, null, null, null, null);
        if (mCursor != null) {
            // With no match the cursor is empty and moveToFirst returns false, so callers should
            // check getCount() before reading columns.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public Cursor getFirstIssue() throws SQLException {
        Cursor mCursor =
            db.query(true, ISSUES_TABLE, new String[] {KEY_ROWID, KEY_ISSUE, KEY_TITLE, KEY_COVER,
                KEY_XML}, null, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public boolean updateIssue(long rowId, String issue, String title, String cover, String xml) {
        ContentValues args = new ContentValues();
        args.put(KEY_ISSUE, issue);
        args.put(KEY_TITLE, title);
        args.put(KEY_COVER, cover);
        args.put(KEY_XML, xml);

        // rowId is a long, so concatenating it yields a plain numeric clause such as _id=7.
        return db.update(ISSUES_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean isOpen() {
        Boolean databaseOpen = false;
        if ((db != null) && db.isOpen()) {
            databaseOpen = true;
        }
        return databaseOpen;
    }

    public void getShelfItems() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(null);
        queryBuilder.appendWhere(null);

        String[] asColumnsToReturn = new String[] {};

        Cursor c =
            queryBuilder.query(db, asColumnsToReturn, null, null, null, null, null);

        // The activity stored in ViewLibrary.activity takes over the cursor's lifecycle, so that
        // static field must be set before this method runs.
        Activity activity = ViewLibrary.activity;
        activity.startManagingCursor(c);
    }
}
