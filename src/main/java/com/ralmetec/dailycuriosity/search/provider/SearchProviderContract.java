package com.ralmetec.dailycuriosity.search.provider;

import android.net.Uri;

/**
 * Names shared by SearchProvider and the views that read search history and suggestions through it.
 */
public final class SearchProviderContract {

    public static final String AUTHORITY = "com.ralmetec.dailycuriosity.searchhistory";

    private SearchProviderContract() {
    }

    /**
     * The SEARCH_HISTORY table of SuggestionsDbHelper: rows with is_history = 1 are the user's own
     * queries, rows with is_history = 0 are suggestion terms from the server.
     */
    public static final class SearchHistoryTable {
        public static final String TABLE_NAME = "SEARCH_HISTORY";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/search_history");

        private SearchHistoryTable() {
        }
    }
}
