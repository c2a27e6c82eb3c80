/*
 * Defines the app's SQLite schema through SQLiteOpenHelper. onCreate runs seven CREATE TABLE
 * statements on a new database. When DATABASE_VERSION is higher than the stored version, onUpgrade
 * drops every table named in TABLES and rebuilds them through onCreate, so all stored rows are
 * lost. Content rows are keyed by their text id, and link tables tie them to sections, images and
 * keywords. Each link table's UNIQUE ... ON CONFLICT REPLACE clause makes a repeated insert
 * overwrite the earlier row.
 */
package com.lee.news.provider;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the news reader SQLite database; an upgrade drops and recreates every table.
 */
public class NewsReaderDatabase extends SQLiteOpenHelper {
    private static final String TAG = makeLogTag("NewsReaderDatabase");

    private static final String DATABASE_NAME = "newsreader.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which wipes all data.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Must name every table that onCreate creates. A table missing here would survive an upgrade,
     * and its CREATE TABLE, which has no IF NOT EXISTS, would then fail.
     */
    private static final String[] TABLES = {
            "content", "content_sections", "content_images", "content_keywords", "images",
            "comments", "analytics"
    };

    /**
     * UNIQUE (id) ON CONFLICT REPLACE means that storing an item again deletes its old row and
     * inserts a new one with a new _id. Of the text columns, only cTextNoCase1 compares
     * case-insensitively.
     */
    private static final String CREATE_CONTENT = "CREATE TABLE content ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_at INTEGER,"
            + "id TEXT NOT NULL,"
            + "title TEXT,"
            + "url TEXT,"
            + "canonical TEXT,"
            + "type TEXT,"
            + "revision INTEGER,"
            + "starttime INTEGER,"
            + "sections TEXT,"
            + "keywords TEXT,"
            + "internal_keywords TEXT,"
            + "last_updated INTEGER,"
            + "latitude REAL,"
            + "longitude REAL,"
            + "cText1 TEXT,"
            + "cText2 TEXT,"
            + "cText3 TEXT,"
            + "cText4 TEXT,"
            + "cText5 TEXT,"
            + "cText6 TEXT,"
            + "cText7 TEXT,"
            + "cText8 TEXT,"
            + "cText9 TEXT,"
            + "cText10 TEXT,"
            + "cText11 TEXT,"
            + "cText12 TEXT,"
            + "cText13 TEXT,"
            + "cText14 TEXT,"
            + "cText15 TEXT,"
            + "cText16 TEXT,"
            + "cTextNoCase1 TEXT COLLATE NOCASE,"
            + "cInt1 INTEGER,"
            + "cInt2 INTEGER,"
            + "cInt3 INTEGER,"
            + "cInt4 INTEGER,"
            + "cInt5 INTEGER,"
            + "cDouble1 REAL,"
            + "cDouble2 REAL,"
            + "UNIQUE (id) ON CONFLICT REPLACE)";

    /**
     * One row per (section_hash, content_uuid) pair, so linking an item to a section again
     * replaces its row and priority rather than adding a second one.
     */
    private static final String CREATE_CONTENT_SECTIONS = "CREATE TABLE content_sections ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_at INTEGER,"
            + "section_hash TEXT,"
            + "content_uuid TEXT,"
            + "section_priority INTEGER,"
            + "UNIQUE (section_hash, content_uuid) ON CONFLICT REPLACE)";

    /**
     * Item-to-image links follow the same pattern, unique per (content_uuid, image_uuid).
     */
    private static final String CREATE_CONTENT_IMAGES = "CREATE TABLE content_images ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_at INTEGER,"
            + "content_uuid TEXT,"
            + "image_uuid TEXT,"
            + "image_priority INTEGER,"
            + "UNIQUE (content_uuid, image_uuid) ON CONFLICT REPLACE)";

    private static final String CREATE_CONTENT_KEYWORDS = "CREATE TABLE content_keywords ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_at INTEGER,"
            + "content_uuid TEXT,"
            + "keyword TEXT,"
            + "UNIQUE (content_uuid, keyword) ON CONFLICT REPLACE)";

    /**
     * Unique per (id, tag), so one image id can have several rows with different tags.
     */
    private static final String CREATE_IMAGES = "CREATE TABLE images ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_at INTEGER,"
            + "id TEXT,"
            + "url TEXT,"
            + "tag TEXT,"
            + "byline TEXT,"
            + "height INTEGER,"
            + "width INTEGER,"
            + "description TEXT,"
            + "UNIQUE (id, tag) ON CONFLICT REPLACE)";

    /**
     * There is no UNIQUE clause here, so the schema allows duplicate comments; BloxCommentsHandler
     * deletes an item's comments before inserting the new set.
     */
    private static final String CREATE_COMMENTS = "CREATE TABLE comments ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_at INTEGER,"
            + "content_uuid TEXT,"
            + "timestamp INTEGER,"
            + "username TEXT,"
            + "avatar TEXT,"
            + "body TEXT)";

    private static final String CREATE_ANALYTICS = "CREATE TABLE analytics ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_at INTEGER,"
            + "event TEXT,"
            + "message TEXT,"
            + "category TEXT)";

    public NewsReaderDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTENT);
        db.execSQL(CREATE_CONTENT_SECTIONS);
        db.execSQL(CREATE_CONTENT_IMAGES);
        db.execSQL(CREATE_CONTENT_KEYWORDS);
        db.execSQL(CREATE_IMAGES);
        db.execSQL(CREATE_COMMENTS);
        db.execSQL(CREATE_ANALYTICS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGD(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
        // IF EXISTS lets the drop run even on a database that lacks some of these tables.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Rebuilds the full current schema in the emptied database.
        onCreate(db);
    }
}
