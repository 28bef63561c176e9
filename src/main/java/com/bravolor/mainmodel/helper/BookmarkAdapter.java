/*
 * Shows a list of bookmark groups in a RecyclerView, one row per Bookmark in the list given to the
 * constructor. Each bind fills the row's icon tint, title and item count, and a date whose format
 * depends on how recent it is. It then reapplies the adapter's title text appearance and sends row
 * clicks to the Listener by current adapter position. The text appearance is read from
 * Configuration at construction and again only when updateStyle is called. A private helper builds
 * a rename dialog and hands its parts to a RenameDialogShowListener.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context = null;
    Listener listener;
    /**
     * Backing list, read by position on every bind and for the item count, so changes to it show
     * only after the adapter is notified.
     */
    private List<Bookmark> bookmarks = null;
    /**
     * Style resource applied to each row title; refreshed only by updateStyle.
     */
    private int textAppereance;

    public interface Listener {
        void onBookmarkItemClicked(int position);
        void onDictItemClick(int position);
        void onCheckBoxClicked(BookmarkItemAdapter.DictItemHolder holder);
        void onListItemSelect(BookmarkItemAdapter.DictItemHolder holder);
        boolean onRenameBookmark(Bookmark bm);
        long onDeleteBookmarkItem(int bmId, int position, boolean refreshRecyclerView);
        void updateResultLayout();
    }

    public BookmarkAdapter(Context context, Listener listener, List<Bookmark> list) {
        this.context = context;
        this.listener = listener;
        bookmarks = list;

        textAppereance = Configuration.getTextAppearance(context);
    }

    /**
     * Looks up the row's views once per inflated row, so later binds reuse them without new
     * lookups.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView childCount;
        public ImageView icon;
        public TextView createDate;

        /**
         * Style last applied to this row's title; -1 stands for none applied yet, so the first
         * bind applies the adapter's style unless that is also -1.
         */
        private int textAppearance = -1;

        public ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.bookmark_group_title);
            childCount = view.findViewById(R.id.bookmark_group_child_count);
            icon = view.findViewById(R.id.bookmark_group_icon);
            createDate = view.findViewById(R.id.bookmark_create_date);
        }

        /**
         * Skips the work when this reused row already shows the requested style. setTextAppearance
         * can replace the text color and typeface, so both are captured first and restored
         * afterwards, leaving only the resource's other attributes, such as size.
         */
        public void updateTitleAppereance(Context context, int textAppereance) {
            if (textAppearance != textAppereance) {
                Typeface face = null;
                // A failure reading the typeface is logged to Crashlytics, and the typeface is
                // then not restored.
                try {
                    face = title.getTypeface();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                ColorStateList cl = title.getTextColors();
                // The single-argument form exists from API 23; older devices need the Context
                // variant.
                if (Build.VERSION.SDK_INT >= 23) {
                    title.setTextAppearance(textAppereance);
                } else {
                    title.setTextAppearance(context, textAppereance);
                }
                title.setTextColor(cl);
                if (face != null) {
                    title.setTypeface(face);
                }

                textAppearance = textAppereance;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_bookmark_item_v2, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Bookmark bookmark = bookmarks.get(position);
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.icon.setColorFilter(bookmark.color);
        itemHolder.title.setText(bookmark.title);
        itemHolder.childCount.setText(bookmark.itemsCount + "");

        //update date
        long dateInMillisecond = (bookmark.updateDate == 0) ? bookmark.createDate : bookmark.updateDate;
        // Stored timestamps are in seconds while Date expects milliseconds, so 90 becomes 90000.
        // An updateDate of 0 falls back to createDate.
        dateInMillisecond = dateInMillisecond * 1000;
        long metaCurrentDate = System.currentTimeMillis();
        Date date = new Date(dateInMillisecond);
        Calendar cal_date = Calendar.getInstance();
        cal_date.setTime(date);
        Date currentDate = new Date(metaCurrentDate);
        Calendar cal_currentDate = Calendar.getInstance();
        cal_currentDate.setTime(currentDate);

        int year_date = cal_date.get(Calendar.YEAR);
        int month_date = cal_date.get(Calendar.MONTH);
        int day_date = cal_date.get(Calendar.DAY_OF_MONTH);

        int year_currentDate = cal_currentDate.get(Calendar.YEAR);
        int month_currentDate = cal_currentDate.get(Calendar.MONTH);
        int day_currentDate = cal_currentDate.get(Calendar.DAY_OF_MONTH);

        String dateFormat;
        // Only a timestamp on the current calendar day shows a clock time. Other dates in the
        // current year show day and month, and earlier years add the year. Both calendars use the
        // default time zone, so the comparison is by local date.
        if (year_date == year_currentDate) {
            if (month_date == month_currentDate) {
                if (day_date == day_currentDate) {
                    // Follows Configuration's 24 hour setting: 14:05 in 24 hour form, or 02:05 PM,
                    // which the lowercase call turns into 02:05 pm.
                    dateFormat = (Configuration.is24HourFormat(context)) ? "HH:mm" : "hh:mm a";
                    SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
                    dateFormat = dateFormatter.format(cal_date.getTime()).toLowerCase();
                } else {
                    dateFormat = "dd MMMM";
                    SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
                    dateFormat = dateFormatter.format(cal_date.getTime()).toLowerCase();
                }

            } else {
                // Month names come out in the default locale and are lowercased as well.
                dateFormat = "dd MMMM";
                SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
                dateFormat = dateFormatter.format(cal_date.getTime()).toLowerCase();
            }
        } else {
            dateFormat = "MMMM dd, yyyy";
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            dateFormat = dateFormatter.format(cal_date.getTime()).toLowerCase();
        }

        itemHolder.createDate.setText(dateFormat);

        // Runs on every bind because a reused holder may carry an older style; the holder's own
        // check makes repeat calls cheap.
        itemHolder.updateTitleAppereance(context, textAppereance);

        itemHolder.itemView.setClickable(true);
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than at bind time, so a row that moved
                // since binding reports its current index.
                listener.onBookmarkItemClicked(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Only the field changes; rows pick up the new style when they are next bound.
     */
    public void updateStyle() {
        textAppereance = Configuration.getTextAppearance(context);
    }

    /**
     * Prefills an EditText with the bookmark title and puts the cursor after its last character.
     * The OK button gets no click handler here; instead the dialog, input, bookmark and position
     * go to a RenameDialogShowListener, which runs when the dialog appears.
     */
    private void promptRenameDialog(final Bookmark item, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.action_bookmark_rename);

        final EditText input = new EditText(context);
        input.setText(item.title);
        RenameDialogShowListener setOnShowListener;
        input.setSelection(item.title.length());
        builder.setView(input, 10, 10, 10, 10);
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog d = builder.create();
        if (d.getWindow() != null) {
            // Asks for the keyboard to open with the dialog; getWindow can return null, hence the
            // check.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        setOnShowListener = new RenameDialogShowListener(this,d, input, item, position);
        d.setOnShowListener(setOnShowListener);
        d.show();
    }

}
