/*
 * Rows show each folder's title and item count with a checkbox, plus a colour swatch in adding
 * mode. The checked state lives only in selectedIds, keyed by folder id, and each bind reads it
 * back, so recycled rows show the right box. A tap flips the id, redraws that row and only then
 * calls the listener, so the listener already sees the new selection. getSelectedIds returns this
 * same live array, not a copy.
 */
package com.bravolor.mainmodel.dialogs;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.model.R;

import java.util.List;

/**
 * Checkable list of bookmark folders (BookmarkManager, AlarmManagerDialog, training/Manager).
 * The checked folders are kept by id in getSelectedIds(); a tap checks or unchecks the row (an
 * unchecked id is removed, so size() is the number of checked folders) and then tells the listener
 * which row was tapped. In adding mode (BookmarkManager, where entries are filed into folders)
 * each row also shows the folder's colour.
 */
public class BookmarkManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position);
    }

    private final Context context;
    private final Listener listener;
    private final List<Bookmark> bookmarks;
    /**
     * Keyed by folder id, not row position, so a checked folder stays checked if the list order
     * changes.
     */
    private final SparseBooleanArray selectedIds = new SparseBooleanArray();
    private boolean addingModeEnabled;

    public BookmarkManagerAdapter(Context context, Listener listener, List<Bookmark> bookmarks) {
        this.context = context;
        this.listener = listener;
        this.bookmarks = bookmarks;
    }

    public void setAddingModeEnabled(boolean enabled) {
        addingModeEnabled = enabled;
        // A full refresh, because the swatch visibility changes on every row at once.
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.bookmark_manager_item, parent, false);
        return new BookmarkHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        BookmarkHolder holder = (BookmarkHolder) viewHolder;
        Bookmark bookmark = bookmarks.get(position);
        holder.title.setText(bookmark.title);
        holder.count.setText(String.valueOf(bookmark.itemsCount));
        // SparseBooleanArray.get gives false for an absent id, so unchecked folders need no entry.
        holder.checkBox.setChecked(selectedIds.get(bookmark.id));
        holder.color.setVisibility(addingModeEnabled ? View.VISIBLE : View.GONE);
        // The filter is set even while the swatch is hidden, so a recycled row already has the
        // right colour when adding mode shows it.
        holder.color.setColorFilter(bookmark.color);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so binding and taps never index into it.
        return bookmarks == null ? 0 : bookmarks.size();
    }

    class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CheckBox checkBox;
        ImageView color;
        TextView title;
        TextView count;

        BookmarkHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
            color = view.findViewById(R.id.color);
            title = view.findViewById(R.id.title);
            count = view.findViewById(R.id.count);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A tap can arrive while the row is being removed or laid out; NO_POSITION is -1 and
            // would make bookmarks.get fail.
            if (position == RecyclerView.NO_POSITION) return;
            int id = bookmarks.get(position).id;
            // Tapping folder id 7 twice runs put(7, true) and then delete(7), so size() returns to
            // its earlier value.
            if (selectedIds.get(id)) selectedIds.delete(id);
            else selectedIds.put(id, true);
            notifyItemChanged(position);
            if (listener != null)
                listener.onBookmarkClicked(BookmarkManagerAdapter.this, position);
        }
    }
}
