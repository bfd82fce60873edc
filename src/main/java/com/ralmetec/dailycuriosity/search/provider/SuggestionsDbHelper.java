/*
 * Opens the SQLite database that holds the SEARCH_HISTORY table of queries and creates the table
 * on first open. Any schema version change, up or down, drops the table and recreates it empty, so
 * stored rows do not survive it.
 */
package com.ralmetec.dailycuriosity.search.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Extension of SQLiteOpenHelper for managing our SQLite DB.
 */
public class SuggestionsDbHelper extends SQLiteOpenHelper {

    public SuggestionsDbHelper(Context context) {
        super(context, "SearchSuggestions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Upgrades reset the DB.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTable(db);
        onCreate(db);
    }

    /**
     * Downgrades reset the DB.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTable(db);
        onCreate(db);
    }

    private void createTable(SQLiteDatabase db) {
        // UNIQUE(query) with ON CONFLICT REPLACE means inserting a query that already exists
        // deletes the old row and stores the new one, so each query text appears at most once.
        final String SQL_CREATE_ENTRIES = "CREATE TABLE SEARCH_HISTORY (" +
                "_id INTEGER PRIMARY KEY," +
                "query TEXT NOT NULL," +
                "insert_date INTEGER DEFAULT 0," +
                "is_history INTEGER NOT NULL DEFAULT 0," +
                "UNIQUE (query) ON CONFLICT REPLACE" + ");";

        db.execSQL(SQL_CREATE_ENTRIES);
    }

    private void dropTable(SQLiteDatabase db) {
        final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS SEARCH_HISTORY";

        db.execSQL(SQL_DELETE_ENTRIES);
    }
}
