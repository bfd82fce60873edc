/*
 * Lists search suggestions from a cursor that has "query" and "is_history" columns. newView
 * inflates a black row, and bindView fills its text, shows a restore icon only for history rows
 * and wires the row and its edit button to the listener set through setListener. getItem returns
 * the query string at a position, or "" when the cursor cannot move there.
 */
package com.ralmetec.dailycuriosity.search.suggestions;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;

public class SuggestionsAdapter extends CursorAdapter {

    private SuggestionClickListener mListener;

    public SuggestionsAdapter(Context context, Cursor c, int flags) {
        // 0 is passed as the flags, so neither FLAG_AUTO_REQUERY nor
        // FLAG_REGISTER_CONTENT_OBSERVER is set.
        super(context, c, 0);
    }

    public void setListener(SuggestionClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View newView = inflater.inflate(R.layout.search_suggestions_list_row, parent, false);
        newView.setBackgroundColor(Color.BLACK);
        return newView;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // A new holder is built on every bind; the tag it is stored in is not read back in this
        // class.
        SuggestionViewHolder holder = new SuggestionViewHolder(view);
        view.setTag(holder);

        // Captured now, as the cursor moves on to other rows before any click fires.
        final int position = cursor.getPosition();
        final String query = cursor.getString(cursor.getColumnIndexOrThrow("query"));
        int isHistory = cursor.getInt(cursor.getColumnIndexOrThrow("is_history"));
        // Any non-zero is_history value marks the row as history.
        final boolean history = isHistory != 0;

        holder.text.setText(query);

        // Both branches set the icon, so a reused view never keeps the previous row's icon state.
        if (history) {
            holder.icon.setImageResource(R.drawable.ic_restore_white_24dp);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setImageBitmap(null);
            holder.icon.setVisibility(View.GONE);
        }

        holder.editButton.setImageResource(R.drawable.ic_call_received_white_24dp);

        // With no listener no handlers are attached, and a reused view keeps any set by an earlier
        // bind.
        if (mListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap reports whether the suggestion came from history; the edit button
                    // below reports only the query and position.
                    mListener.onHistoryItemClick(view, query, position, history);
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(view, query, position);
                }
            });
        }
    }

    @Override
    public Object getItem(int position) {
        Cursor c = getCursor();
        String item;
        // Out-of-range positions make moveToPosition return false, giving "" instead of throwing.
        if (c.moveToPosition(position)) {
            item = c.getString(c.getColumnIndexOrThrow("query"));
        } else {
            item = "";
        }
        return item;
    }

    public interface SuggestionClickListener {
        void onItemClick(View v, String query, int position);

        void onHistoryItemClick(View v, String query, int position, boolean isHistory);
    }

    /**
     * icon and text use the platform ids icon1 and text1, while the edit button uses the app's
     * edit_query id.
     */
    private class SuggestionViewHolder {

        ImageView icon;
        ImageView editButton;
        TextView text;

        public SuggestionViewHolder(View view) {
            icon = (ImageView) view.findViewById(android.R.id.icon1);
            editButton = (ImageView) view.findViewById(R.id.edit_query);
            text = (TextView) view.findViewById(android.R.id.text1);
        }

    }
}
