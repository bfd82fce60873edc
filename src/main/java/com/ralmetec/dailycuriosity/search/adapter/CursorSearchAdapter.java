/*
 * Shows search suggestion rows from a cursor and reports taps on them to one registered listener.
 * newView inflates the row layout on a black background. bindView reads the cursor's "query" and
 * "is_history" columns for the current row, fills the text and history icon, and attaches click
 * handlers that forward that row's values. getItem reads the query string at a position directly
 * from the adapter's cursor.
 */
package com.ralmetec.dailycuriosity.search.adapter;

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

/**
 * CursorAdapter for search suggestion rows.
 */
public class CursorSearchAdapter extends CursorAdapter {
    private OnSuggestionItemClickedListener itemClickListener;

    public CursorSearchAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, 0);
    }

    public interface OnSuggestionItemClickedListener {
        void onItemClicked(View view, String query, int position, boolean isHistory);
        void onEditItemClicked(View view, String query, int position);
    }

    /**
     * Only rows bound after this call get click handlers, because bindView attaches them only when
     * a listener is already set.
     */
    public void setOnSuggestionItemClickedListener(OnSuggestionItemClickedListener listener) {
        itemClickListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.search_suggestions_list_row, parent, false);
        view.setBackgroundColor(Color.BLACK);

        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        SuggestionViewHolder holder = new SuggestionViewHolder(view);
        view.setTag(holder);

        // Position, query and flag are captured as finals at bind time, so the click handlers
        // report the row as it was bound even after the cursor moves on.
        final int position = cursor.getPosition();
        final String query = cursor.getString(cursor.getColumnIndexOrThrow("query"));
        // Any nonzero is_history value marks the row as a past search; 0 shows no icon and
        // collapses the icon view.
        final boolean isHistory = cursor.getInt(cursor.getColumnIndexOrThrow("is_history")) != 0;

        holder.textView.setText(query);
        if (isHistory) {
            holder.iconView.setImageResource(R.drawable.ic_restore_white_24dp);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setImageBitmap(null);
            holder.iconView.setVisibility(View.GONE);
        }

        holder.editView.setImageResource(R.drawable.ic_call_received_white_24dp);

        // Set item click listeners if we've been supplied with a listener.
        if (itemClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClicked(view, query, position, isHistory);
                }
            });

            // The edit icon has its own handler, so a tap on it goes to onEditItemClicked rather
            // than onItemClicked; both handlers pass the whole row view.
            holder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onEditItemClicked(view, query, position);
                }
            });
        }
    }

    @Override
    public Object getItem(int position) {
        final Cursor c = getCursor();
        // Falls back to an empty string when the cursor can't move to the position, e.g. position
        // 5 on a 3-row cursor.
        if (c.moveToPosition(position)) {
            return c.getString(c.getColumnIndexOrThrow("query"));
        } else {
            return "";
        }
    }

    private class SuggestionViewHolder {
        ImageView iconView;
        ImageView editView;
        TextView textView;

        public SuggestionViewHolder(View view) {
            iconView = (ImageView)view.findViewById(android.R.id.icon1);
            editView = (ImageView)view.findViewById(R.id.edit_query);
            textView = (TextView)view.findViewById(android.R.id.text1);
        }
    }
}
