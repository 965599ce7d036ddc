/*
 * Creates and versions the local SQLite database through one shared SQLiteOpenHelper. getInstance
 * builds the helper lazily, using double-checked locking on a volatile field. onCreate runs the
 * seven CREATE statements. onUpgrade drops all seven tables and recreates them, so raising
 * DATABASE_VERSION discards every stored row.
 */
package io.yunos.bbs.support.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Constants.
     */
    private static final String DATABASE_NAME = "wanjigonglue.db";
    /**
     * Raising this makes existing installs run onUpgrade, which wipes and recreates all tables.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * SQL sentences for create table.
     */
    private static final String CREATE_GUIDE_CATEGORY_TABLE =
            "create table guide_category(cid integer primary key autoincrement,"
                    + "sort_id text,name test,icon test,"
                    + "icon_hdpi test,icon_xhdpi test,"
                    + "icon_xxhdpi test);";

    /**
     * SQLite accepts the declared type test, and because it contains none of INT, CHAR, CLOB,
     * TEXT, BLOB, REAL, FLOA or DOUB, those columns get NUMERIC affinity, so values that look
     * numeric may be stored as numbers.
     */
    private static final String CREATE_GUIDE_DETAIL_TABLE =
            "create table guide_detail(id integer primary key autoincrement,"
                    + "pid text,title test,tmsid test,herf test);";

    private static final String CREATE_BBS_FORUMS_TABLE =
            "create table bbs_forums(id integer primary key autoincrement,"
                    + "title text,icon test,fid test,topics test,threads test,"
                    + "authority test,head_fid test,head_url test,head_tid test,"
                    + "image_url test,image_text test);";

    private static final String CREATE_CASUAL_PHOTO_TABLE =
            "create table casual_photo(id integer primary key autoincrement,"
                    + "tid text,url text,image text,title text,author text,"
                    + "hits text)";

    private static final String CREATE_PICKED_ADV_TABLE =
            "create table picked_adv(id integer primary key autoincrement,"
                    + "tid text,fid text,url text,image text,title text)";

    private static final String CREATE_PICKED_ICON_TABLE =
            "create table picked_icon(id integer primary key autoincrement,"
                    + "tid text,fid text,url text,activity text,image text,"
                    + "title text)";

    private static final String CREATE_PICKED_LIST_TABLE =
            "create table picked_list(id integer primary key autoincrement,"
                    + "tid text,fid text,image text,title text,author text,"
                    + "num text)";

    /**
     * Volatile is needed for the double-checked locking, so other threads never see a partly built
     * instance.
     */
    private static volatile DatabaseHelper singleton = null;

    /**
     * Constructor.
     * @param context Context
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the shared instance.
     * @param context Context
     * @return DatabaseHelper
     */
    public static DatabaseHelper getInstance(Context context) {
        // Fast path without the lock once the instance exists.
        if (singleton == null) {
            synchronized (DatabaseHelper.class) {
                // Checked again inside the lock, so two threads that both passed the first check
                // build only one helper.
                if (singleton == null) {
                    // Only the first caller's context is used; later callers' context arguments
                    // are ignored.
                    singleton = new DatabaseHelper(context);
                }
            }
        }

        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_GUIDE_CATEGORY_TABLE);
        db.execSQL(CREATE_GUIDE_DETAIL_TABLE);
        db.execSQL(CREATE_BBS_FORUMS_TABLE);
        db.execSQL(CREATE_CASUAL_PHOTO_TABLE);
        db.execSQL(CREATE_PICKED_ADV_TABLE);
        db.execSQL(CREATE_PICKED_ICON_TABLE);
        db.execSQL(CREATE_PICKED_LIST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped before onCreate runs, because the CREATE statements have no IF NOT
        // EXISTS and would fail on tables that already exist.
        deleteAllTable(db);
        onCreate(db);
    }

    /**
     * deleteAll.
     * @param db SQLiteDatabase
     */
    private void deleteAllTable(SQLiteDatabase db) {
        // IF EXISTS lets the drop succeed even when an older schema lacks a table.
        db.execSQL("DROP TABLE IF EXISTS guide_category");
        db.execSQL("DROP TABLE IF EXISTS guide_detail");
        db.execSQL("DROP TABLE IF EXISTS bbs_forums");
        db.execSQL("DROP TABLE IF EXISTS casual_photo");
        db.execSQL("DROP TABLE IF EXISTS picked_adv");
        db.execSQL("DROP TABLE IF EXISTS picked_icon");
        db.execSQL("DROP TABLE IF EXISTS picked_list");
    }
}
