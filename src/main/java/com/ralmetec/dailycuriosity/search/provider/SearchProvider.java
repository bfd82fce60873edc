/*
 * A content provider over one SQLite search-history table. Each operation ignores the URI's path
 * and works on the whole table. Each write notifies observers of the URI it was called with.
 * Cursors from query are registered on that same URI, so they learn of those writes and can
 * reload. bulkInsert groups its rows in one transaction.
 */
package com.ralmetec.dailycuriosity.search.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralmetec.dailycuriosity.search.provider.SearchProviderContract.SearchHistoryTable;

/**
 * Serves SearchHistoryTable.CONTENT_URI from the SEARCH_HISTORY table of SuggestionsDbHelper.
 * Selections and their arguments are passed to SQLite as the callers give them.
 */
public class SearchProvider extends ContentProvider {

    private SuggestionsDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new SuggestionsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(SearchHistoryTable.TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
        // Registering on the caller's URI is what lets the notifyChange calls in insert,
        // bulkInsert, delete and update reach this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is returned for any URI passed in.
        return "vnd.android.cursor.dir/vnd." + SearchProviderContract.AUTHORITY + ".search_history";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(SearchHistoryTable.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLiteDatabase.insert returns -1 on failure, which gives null. Otherwise the row id is
        // appended, so id 7 gives the URI followed by /7. Observers are notified in both cases.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // A row whose insert returns -1 is skipped and not counted. An exception in the loop
        // reaches endTransaction without setTransactionSuccessful, so all rows of the batch are
        // rolled back.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(SearchHistoryTable.TABLE_NAME, null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are notified once for the whole batch, after it commits.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row in the table.
        int count = dbHelper.getWritableDatabase().delete(SearchHistoryTable.TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(SearchHistoryTable.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
