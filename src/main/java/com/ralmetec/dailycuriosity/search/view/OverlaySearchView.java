/*
 * Shows a search box over the screen with a list that mixes past searches and suggestions, all
 * read from one content provider table. Rows with is_history = 1 are saved searches and rows with
 * is_history = 0 are suggestions. Each edit of the text re-runs the adapter's filter: empty text
 * lists saved searches newest first, and other text lists suggestions whose query contains it. A
 * header is then swapped to match the list. Focusing the field opens the keyboard and the list.
 * Submitting saves the text and tells the listener. The static helpers seed suggestions or wipe
 * history without needing a view instance.
 */
package com.ralmetec.dailycuriosity.search.view;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.search.provider.SearchProviderContract.SearchHistoryTable;
import com.ralmetec.dailycuriosity.search.suggestions.SuggestionsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OverlaySearchView extends FrameLayout {

    public static final String TAG = OverlaySearchView.class.getSimpleName();
    /**
     * Appended after the sort order in getHistoryCursor, giving "insert_date DESC LIMIT 100", so
     * the history list is capped by the sort-order string itself.
     */
    private static final int SEARCH_HISTORY_LIMIT = 100;

    private Context context;
    private OverlaySearchTextView searchInput;
    private View emptyButton;
    private View transparentView;
    private ListView suggestionList;
    private CursorAdapter suggestionsAdapter;
    private ViewGroup historyHeader;
    private ViewGroup suggestionsHeader;
    /**
     * Set to true by showSuggestions and to false by hideSuggestions; isSearchVisible reports it.
     */
    private volatile boolean searchVisible;
    private boolean hideOnSubmit;
    private SearchListener listener;
    /**
     * Refreshed from the field on every text change by updateQueryState, and returned by getQuery;
     * it stays null until the text first changes.
     */
    private CharSequence query;
    private CharSequence previousQuery;

    /**
     * A history tap routes its text through setQuery, which ignores empty strings, and passes the
     * long-press flag on to the listener. A suggestion tap only replaces the field's text. Either
     * way the text change re-runs the filter.
     */
    private final SuggestionsAdapter.SuggestionClickListener suggestionClickListener = new SuggestionsAdapter.SuggestionClickListener() {
        @Override
        public void onHistoryItemClick(View v, String query, int adapterPosition, boolean longPress) {
            setQuery(query);
            if (listener != null) {
                listener.onQuerySelected(query, longPress);
            }
        }

        @Override
        public void onItemClick(View v, String query, int adapterPosition) {
            if (searchInput != null) {
                searchInput.setText("");
                searchInput.append(query);
            }
        }
    };

    public OverlaySearchView(Context context) {
        super(context);
        initView();
    }

    public OverlaySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OverlaySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OverlaySearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Each constructor calls this. The layout is inflated into this view, so the findViewById
     * lookups below find its children. setupHeaders must run before the header is attached further
     * down. The adapter starts on the history cursor, matching the empty field.
     */
    private void initView() {
        context = getContext();
        LayoutInflater.from(context).inflate(R.layout.overlay_search_view_layout, this, true);

        searchVisible = false;
        hideOnSubmit = true;
        searchInput = (OverlaySearchTextView) findViewById(R.id.search_layout_edittext);
        emptyButton = findViewById(R.id.action_empty_btn);
        suggestionList = (ListView) findViewById(R.id.search_layout_suggestion_list);
        transparentView = findViewById(R.id.search_layout_transparent_view);
        transparentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearch();
            }
        });

        setupListeners();
        setupHeaders();

        // Create adapter
        suggestionsAdapter = new SuggestionsAdapter(context, getHistoryCursor(), 0);
        ((SuggestionsAdapter) suggestionsAdapter).setListener(suggestionClickListener);
        // Filter runs this off the UI thread. Empty text returns history. Other text matches
        // non-history rows containing it, sorted by query; typing "cat" would match "category" and
        // "wildcat". Because LIKE is used, a % or _ typed by the user acts as a wildcard.
        suggestionsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                String query = constraint.toString();
                if (query.isEmpty()) {
                    // Show history
                    return getHistoryCursor();
                } else {
                    return context.getContentResolver().query(
                            SearchHistoryTable.CONTENT_URI,
                            null,
                            "query LIKE ? AND is_history = 0 ",
                            new String[]{"%" + query + "%"},
                            "query"
                    );
                }
            }
        });

        // Set adapter
        suggestionList.setAdapter(suggestionsAdapter);
        suggestionList.setTextFilterEnabled(true);

        // Set header
        if (!suggestionsAdapter.isEmpty()) {
            suggestionList.addHeaderView(historyHeader);
        }

        // Make focus purely programmatic
        searchInput.clearFocus();
    }

    public void setHint(String hint) {
        searchInput.setHint(hint);
    }

    private void setupListeners() {
        // Set up the logic to detect a submission of the query
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                submitQuery();
                return false;
            }
        });

        // Set up the logic to update/apply the filter from the query
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                final String text = s.toString();
                // Filtering is asynchronous, so the header is chosen in the completion callback
                // rather than right after this call.
                suggestionsAdapter.getFilter().filter(text, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        suggestionsAdapter.notifyDataSetChanged();

                        // Replace header
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                suggestionList.removeHeaderView(historyHeader);
                                suggestionList.removeHeaderView(suggestionsHeader);
                                if (!suggestionsAdapter.isEmpty()) {
                                    if (!TextUtils.isEmpty(text)) {
                                        suggestionList.addHeaderView(suggestionsHeader);
                                    } else {
                                        suggestionList.addHeaderView(historyHeader);
                                    }
                                }
                            }
                        }, 1);
                    }
                });

                // Runs at once for each edit, without waiting for the filter to finish.
                updateQueryState(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus is handled here; hiding the keyboard and list is left to
                // closeSearch.
                if (hasFocus) {
                    showKeyboard(searchInput);
                    showSuggestions();
                    if (listener != null) {
                        // Delegate event
                        listener.onSearchFocused();
                    }
                }
            }
        });

        emptyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear query
                searchInput.setText("");
                searchInput.requestFocus();
            }
        });
    }

    private void setupHeaders() {
        // Both headers use the same layout with a null parent. Only the history header gets the
        // visible "clear" action.
        historyHeader = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.search_suggestions_list_header, null, false);
        TextView title = (TextView) historyHeader.findViewById(R.id.search_suggestions_list_header_title);
        TextView action = (TextView) historyHeader.findViewById(R.id.search_suggestions_list_header_action);
        title.setText(R.string.recent_searches);
        action.setText(R.string.clear);
        action.setVisibility(VISIBLE);
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // clearHistory deletes only saved searches, and refreshHistory loads the now-empty
                // history. Emptying the field then re-runs the filter, which drops the header
                // because the list is empty.
                clearHistory();
                refreshHistory();
                searchInput.setText("");
            }
        });
        suggestionsHeader = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.search_suggestions_list_header, null, false);
        title = (TextView) suggestionsHeader.findViewById(R.id.search_suggestions_list_header_title);
        title.setText(R.string.suggestions);
    }

    public boolean isSearchVisible() {
        return searchVisible;
    }

    @Override
    public boolean hasFocus() {
        return super.hasFocus() &&
                searchInput != null &&
                searchInput.hasFocus();
    }

    @Override
    public void clearFocus() {
        if (searchInput != null) {
            searchInput.clearFocus();
        }
    }

    /**
     * Sets whether the search should dismiss when the user submits a query.
     *
     * @param hide Whether or not the view hides when search is submitted.
     */
    public void setHideOnSubmit(boolean hide) {
        hideOnSubmit = hide;
    }

    /**
     * @return The Query currently in the EditText
     */
    public CharSequence getQuery() {
        return query;
    }

    public void setQuery(String query) {
        // Null or empty input is ignored, so the field keeps its current text.
        if (!TextUtils.isEmpty(query)) {
            searchInput.setText(query);
        }
    }

    /**
     * OverlaySearchView listener interface handles the callbacks.
     *
     * @param listener listener to respond to focus, submission and query selection actions.
     */
    public void setOverlaySearchViewListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Closes this OverlaySearchView and hides all its results
     */
    public void closeSearch() {
        // Keyboard first, while the field still has its window token and focus, then the list,
        // then focus.
        hideKeyboard(searchInput);
        hideSuggestions();
        clearFocus();
    }

    private void setClearButtonVisible(boolean visible) {
        if (visible) {
            emptyButton.setVisibility(VISIBLE);
        } else {
            emptyButton.setVisibility(GONE);
        }
    }

    private void showSuggestions() {
        searchVisible = true;
        transparentView.setVisibility(VISIBLE);
        suggestionList.setVisibility(VISIBLE);
    }

    private void hideSuggestions() {
        searchVisible = false;
        transparentView.setVisibility(GONE);
        suggestionList.setVisibility(GONE);
    }

    /**
     * @return Whether there is a hardware keyboard present.
     */
    private boolean hasHardwareKeyboard() {
        // Only a full QWERTY keyboard counts; a 12-key pad or no keyboard leads showKeyboard to
        // request the soft keyboard.
        Configuration configuration = context.getResources().getConfiguration();
        // Only a full physical keyboard counts as hardware.
        return configuration.keyboard == Configuration.KEYBOARD_QWERTY;
    }

    private void showKeyboard(View view) {
        // Takes focus first because showSoftInput acts on the focused view.
        view.requestFocus();
        if (!hasHardwareKeyboard()) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void updateQueryState(CharSequence s) {
        // The clear button is shown exactly when the field holds at least one character, spaces
        // included.
        query = searchInput.getText();
        if (!TextUtils.isEmpty(query)) {
            setClearButtonVisible(true);
        } else {
            setClearButtonVisible(false);
        }

        previousQuery = query;
    }

    private void submitQuery() {
        final CharSequence query = searchInput.getText();
        // Whitespace-only text is not saved, yet the listener below still gets the untrimmed text.
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            // Insert
            saveToHistory(query.toString(), System.currentTimeMillis());
        }
        // Runs on every submit and points the adapter at the history list whatever the field
        // holds.
        refreshHistory();

        // Delegate event
        if (listener != null) {
            listener.onSearchSubmitted(query.toString());
        }

        if (hideOnSubmit) {
            closeSearch();
        }
    }

    /**
     * Returns saved searches only, newest first and at most SEARCH_HISTORY_LIMIT rows. This cursor
     * backs both the empty-text view and refreshHistory.
     */
    private Cursor getHistoryCursor() {
        return context.getContentResolver().query(
                SearchHistoryTable.CONTENT_URI,
                null,
                "is_history = ?",
                new String[]{"1"},
                "insert_date DESC LIMIT " + SEARCH_HISTORY_LIMIT
        );
    }

    private void refreshHistory() {
        // changeCursor closes the adapter's previous cursor, so earlier history cursors are not
        // left open.
        Cursor c = getHistoryCursor();
        suggestionsAdapter.changeCursor(c);
    }

    public synchronized void saveToHistory(String query, long insertDate) {
        // Skips empty text and non-positive timestamps. Otherwise each call inserts a new row, and
        // this method does not look for an existing entry with the same text.
        if (!TextUtils.isEmpty(query) && insertDate > 0) {
            ContentValues values = new ContentValues();
            values.put("query", query);
            values.put("insert_date", insertDate);
            values.put("is_history", 1);
            context.getContentResolver().insert(SearchHistoryTable.CONTENT_URI, values);
        }
    }

    /**
     * Stores each string as a suggestion (is_history = 0), so it appears only while the user's
     * text is contained in it. Each row takes its own currentTimeMillis, and an empty list sends
     * an empty array to bulkInsert.
     */
    public static synchronized void insertSearchHistory(Context ctx, List<String> queries) {
        List<ContentValues> contentValues = new ArrayList<>();
        for (String query : queries) {
            ContentValues value = new ContentValues();
            value.put("query", query);
            value.put("insert_date", System.currentTimeMillis());
            value.put("is_history", 0);

            contentValues.add(value);
        }
        ContentValues[] values = contentValues.toArray(new ContentValues[contentValues.size()]);
        ctx.getContentResolver().bulkInsert(SearchHistoryTable.CONTENT_URI, values);
    }

    public static void insertSearchHistory(Context ctx, String[] queries) {
        // Copies the array into a list so the list overload can do the insert.
        insertSearchHistory(ctx, new ArrayList<>(Arrays.asList(queries)));
    }

    public void clearHistory() {
        clearSearchHistory(context);
    }

    public static synchronized void clearSearchHistory(Context ctx) {
        // Removes saved searches only; suggestion rows seeded through insertSearchHistory are
        // kept.
        ctx.getContentResolver().delete(SearchHistoryTable.CONTENT_URI,
                "is_history = ?", new String[]{"1"});
    }

    /**
     * Implemented by the host. Focus is reported on gaining focus, submit on any editor action,
     * and selection on a history tap with its long-press flag.
     */
    public interface SearchListener {
        void onSearchFocused();

        void onSearchSubmitted(String query);

        void onQuerySelected(String query, boolean longPress);
    }
}
