/*
 * Wraps an SQLite database with two tables: one records photos by an integer uri together with an
 * integer upload flag, and the other stores named string settings. open must run before any other
 * method, because it creates the helper and the writable handle that every query, insert, update
 * and delete uses; close releases them through the helper. Lookups run a query, read the first or
 * last row of the cursor through fixed column indexes, and fall back to 0 or "empty" when nothing
 * matches.
 */
package alvetia.FacebookPhotoBackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FPBDbAdapter {

    /**
     * These column names are shared by the create statements and every query, so renaming one
     * means changing both, plus a version bump so existing databases are rebuilt.
     */
    public static final String KEY_UPLOAD = "upload";
    public static final String KEY_URI = "uri";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SETTING_NAME = "name";
    public static final String KEY_SETTING_VALUE = "value";


    private static final String TAG = "FBDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private static final String SETTING_TABLE = "fbsetting";
    private static final String DATABASE_NAME = "uploaded.db";
    private static final String DATABASE_TABLE = "fbupload";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file, and raising it
     * makes the next open run onUpgrade, which wipes all rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Neither uri nor upload has a unique constraint, so the same uri can be stored more than
     * once, and lookups by uri read only the first matching row.
     */
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE
                    + "(_id integer primary key autoincrement, "
                    + KEY_URI + " integer not null, "
                    + KEY_UPLOAD + " integer not null" + ");";

    /**
     * These are positions within the projection arrays of searchUri, findLastUpdateUri and
     * getSetting, not table column numbers, so reordering those projections silently shifts what
     * is read.
     */
    private static final int COLUM_UPLOAD = 2;
    private static final int COLUM_SETTING_VALUE = 2;
    private static final int COLUM_URI = 1;

    private static final String SETTING_CREATE =
            " create table " + SETTING_TABLE
                    + "(_id integer primary key autoincrement, "
                    + KEY_SETTING_NAME + " text not null, "
                    + KEY_SETTING_VALUE + " text not null" + ");";
    /**
     * Holds the result of the most recent InsertOrUpdate call; each branch of that method assigns
     * it before it is returned.
     */
    private boolean updateSetting;

    private final Context mCtx;

    /**
     * Creates both tables the first time the file is opened, and on a version change drops them
     * and rebuilds them empty.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase adb) {
            adb.execSQL(DATABASE_CREATE);
            adb.execSQL(SETTING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops a table named notes as well as both of this adapter's tables before onCreate
            // recreates the two tables.
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE);
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public FPBDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public FPBDbAdapter open() throws SQLException {
        // A fresh helper is built on every open; getWritableDatabase runs onCreate or onUpgrade
        // when needed and throws SQLiteException if the file cannot be opened for writing.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper closes the database that mDb points to, so mDb must not be used again
        // until open is called.
        mDbHelper.close();
    }


    /**
     * Returns the new _id, or -1 if SQLiteDatabase.insert fails; nothing checks for an existing
     * row with the same uri, so callers use searchUri first to avoid duplicates.
     */
    public long addedphoto(int uri, int upload) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_URI, uri);
        initialValues.put(KEY_UPLOAD, upload);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Return a Cursor over all uploaded photo records in the database
     *
     * @return Cursor over all uploaded photo records
     */
    public Cursor fetchAllUploaded() {

        // The projection order here is _id, upload, uri, unlike searchUri's, so the COLUM_ indexes
        // do not fit this cursor, and the caller must close it.
        return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_UPLOAD, KEY_URI}, null, null, null, null, null);
    }


    /**
     * The name is bound through the ? placeholder, and "empty" stands for a missing setting, so a
     * setting really stored as "empty" cannot be told apart from an absent one.
     */
    public String getSetting(String name) throws SQLException {
        String value = "empty";
        Cursor mCursor = null;
        try {
            mCursor =
                    mDb.query(true, SETTING_TABLE, new String[]{KEY_ROWID,
                                    KEY_SETTING_NAME, KEY_SETTING_VALUE}, KEY_SETTING_NAME + "=?", new String[]{name},
                            null, null, null, null);
        } catch (SQLiteException e) {
        }

        int theRowCount = 0;
        if (mCursor != null) {
            theRowCount = mCursor.getCount();
            if (theRowCount == 0) {
                value = "empty";
            } else {
                mCursor.moveToFirst();
                value = mCursor.getString(COLUM_SETTING_VALUE);
            }
        }
        mCursor.close();
        return value;

    }


    /**
     * Deletes every settings row with this name, so duplicates all go at once; returns true when
     * at least one row was removed.
     */
    public boolean deleteNote(String name) {

        return mDb.delete(SETTING_TABLE, KEY_SETTING_NAME + "=?", new String[]{name}) > 0;
    }


    /**
     * Acts as an upsert keyed on name: ("path_file", "/a") on an empty table inserts and returns
     * false, then ("path_file", "/b") updates every row with that name and returns true, so false
     * means "inserted", not "failed".
     */
    public boolean InsertOrUpdate(String name, String value) throws SQLException {

        ContentValues args = new ContentValues();
        args.put(KEY_SETTING_NAME, name);
        args.put(KEY_SETTING_VALUE, value);
        Cursor mCursor = null;
        try {
            mCursor =
                    mDb.query(true, SETTING_TABLE, new String[]{KEY_ROWID,
                                    KEY_SETTING_NAME, KEY_SETTING_VALUE}, KEY_SETTING_NAME + "=?", new String[]{name},
                            null, null, null, null);
        } catch (SQLiteException e) {
        }

        int theRowCount = 0;
        if (mCursor != null) {

            theRowCount = mCursor.getCount();
            if (theRowCount == 0) {
                updateSetting = false;
                mDb.insert(SETTING_TABLE, null, args);
            } else {
                mCursor.moveToFirst();
                value = mCursor.getString(COLUM_SETTING_VALUE);

                updateSetting =
                        mDb.update(SETTING_TABLE, args, KEY_SETTING_NAME + "=?", new String[]{name}) > 0;
            }
        }
        mCursor.close();
        return updateSetting;
    }


    /**
     * Returns the upload column of the first row whose uri matches, or 0 when none does, so a row
     * stored with upload 0 looks the same as a missing row.
     */
    public int searchUri(int uri) throws SQLException {

        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID,
                                KEY_URI, KEY_UPLOAD}, KEY_URI + "=" + uri, null,
                        null, null, null, null);
        int theRowCount = 0;
        int alredyUpload = 0;
        if (mCursor != null) {
            theRowCount = mCursor.getCount();
            if (theRowCount == 0) {
                alredyUpload = 0;
            } else {
                mCursor.moveToFirst();
                alredyUpload = mCursor.getInt(COLUM_UPLOAD);
            }
        }
        mCursor.close();
        return alredyUpload;
    }

    /**
     * No ORDER BY is given, so moveToLast lands on whichever row SQLite returns last; the result
     * is that row's uri, or 0 for an empty table.
     */
    public int findLastUpdateUri() throws SQLException {

        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID,
                                KEY_URI, KEY_UPLOAD}, null, null,
                        null, null, null, null);
        int theRowCount = 0;
        int imageurl = 0;
        if (mCursor != null) {
            theRowCount = mCursor.getCount();
            if (theRowCount == 0) {
                imageurl = 0;
            } else {
                mCursor.moveToLast();
                imageurl = mCursor.getInt(COLUM_URI);
            }
        }
        mCursor.close();
        return imageurl;
    }

    /**
     * Targets one row by _id rather than by name, and returns true only if that row existed and
     * was changed.
     */
    public boolean updateSetting(long rowId, String name, String value) {
        ContentValues args = new ContentValues();
        args.put(KEY_SETTING_NAME, name);
        args.put(KEY_SETTING_VALUE, value);

        return mDb.update(SETTING_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Matches on the setting value, not the name, and returns the _id in column 0 of the first
     * hit, or 0 when nothing matches, even though the variable is named as a count.
     */
    public int searchFolder(String folderID) throws SQLException {
        Cursor mCursor = null;
        int theRowCount = 0;

        try {
            mCursor =
                    mDb.query(true, SETTING_TABLE, new String[]{KEY_ROWID,
                                    KEY_SETTING_NAME, KEY_SETTING_VALUE}, KEY_SETTING_VALUE + "=?", new String[]{folderID},
                            null, null, null, null);
        } catch (Exception e) {
        }
        if (mCursor != null) {

            theRowCount = mCursor.getCount();
            if (theRowCount == 0) {
                theRowCount = 0;
            } else {
                mCursor.moveToFirst();
                theRowCount = mCursor.getInt(0);
                Utility.log("inside SearchFolder value of foder is " + folderID + "and Rowid =" + theRowCount);
            }
        }
        mCursor.close();
        return theRowCount;
    }


}
