/*
 * Binds favourite entries to list rows showing the title, a 1-based index, a relative date, status
 * icons, an optional category and a language flag, and manages a multi-selection set. Row taps,
 * check-area taps and long presses go to the Listener, whose callbacks are called without a null
 * check. Tapping the row layout instead opens a delete confirmation. A confirmed delete removes
 * the entry from the list passed to the constructor and notifies the view. Check areas appear on
 * every row whenever at least one id is selected.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import icons.IconLoader;

/**
 * Lists the favourites with multi-select. Selection is keyed by entry id, not position, so it survives
 * reordering and removal.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    Listener listener;
    /**
     * The caller's list itself, not a copy; confirmed deletions remove entries from it.
     */
    List<DictItem> notes;
    /**
     * Maps entry id to true for selected entries. Unselected ids are deleted rather than set to
     * false, so the map's size is the selected count.
     */
    private SparseBooleanArray selected;
    /**
     * Text appearance style applied to titles. It is read in the constructor and read again by
     * updateStyle.
     */
    private int textStyle;

    /**
     * Carries one row's entry, checkbox and highlight view to the Listener, so that selection
     * changes can be drawn on that row without rebinding it.
     */
    public class DictItemHolder {
        public DictItem item;
        public CheckBox checkBox;
        public View rowView;
    }

    public interface Listener {

        void onListItemSelect(DictItemHolder selectionEvent);

        /**
         * Returns a status code that is compared against DatabaseHelper.FAV_DELETE. The
         * confirmation dialog always passes true.
         */
        long onDeleteFavorite(int noteId, boolean confirmed);

        void updateResultLayout(int count);

        /**
         * Receives the holder's adapter position as read at click time.
         */
        void onDictItemClick(int position);

        void onCheckBoxClicked(DictItemHolder selectionEvent);
    }

    private static class NoteViewHolder extends RecyclerView.ViewHolder {
        ImageView attachIcon;
        CheckBox checkBox;
        View checkArea;
        View contactRow;
        TextView contactView;
        TextView dateView;
        ImageView editedIcon;
        ImageView starredIcon;
        ImageView addedIcon;
        ImageView iconView;
        View highlight;
        TextView indexView;
        LinearLayout rowLayout;
        public TextView titleView;
        ImageView syncIcon;
        /**
         * Style last applied to titleView. The starting value of -1 makes the first applyTextStyle
         * call apply the adapter's style.
         */
        int boundStyle = -1;

        public NoteViewHolder(View view) {
            super(view);
            titleView = view.findViewById(res.ViewIds.noteTitle);
            attachIcon = view.findViewById(res.ViewIds.noteAttachIcon);
            rowLayout = view.findViewById(res.ViewIds.noteRowLayout);
            indexView = view.findViewById(res.ViewIds.noteIndex);
            highlight = view.findViewById(res.ViewIds.noteHighlight);
            iconView = view.findViewById(res.ViewIds.noteLanguageIcon);
            starredIcon = view.findViewById(res.ViewIds.noteStarredIcon);
            editedIcon = view.findViewById(res.ViewIds.noteEditedIcon);
            addedIcon = view.findViewById(res.ViewIds.noteAddedIcon);
            contactRow = view.findViewById(res.ViewIds.noteContactRow);
            syncIcon = view.findViewById(res.ViewIds.noteSyncIcon);
            contactView = view.findViewById(res.ViewIds.noteContact);
            checkBox = view.findViewById(res.ViewIds.noteCheckBox);
            checkArea = view.findViewById(res.ViewIds.noteCheckArea);
            dateView = view.findViewById(res.ViewIds.noteDate);
        }

        // re-applies the text appearance only when it changed, keeping the current colours and typeface
        public void applyTextStyle(Context context, int style) {
            if (this.boundStyle != style) {
                Typeface typeface = null;
                try {
                    // A failure to read the typeface is reported and leaves typeface null, so only
                    // the colours are restored.
                    typeface = this.titleView.getTypeface();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ColorStateList textColors = this.titleView.getTextColors();
                // setTextAppearance(int) exists from API 23; older versions need the Context
                // overload.
                if (Build.VERSION.SDK_INT >= 23) {
                    this.titleView.setTextAppearance(style);
                } else {
                    this.titleView.setTextAppearance(context, style);
                }
                // setTextAppearance can replace the colour and typeface, so the values saved
                // before it are put back.
                this.titleView.setTextColor(textColors);
                if (typeface != null) {
                    this.titleView.setTypeface(typeface);
                }
                this.boundStyle = style;
            }
        }
    }

    public FavoriteAdapter(Context context, Listener itemListener, List<DictItem> list) {
        this.context = context;
        this.listener = itemListener;
        this.notes = list;
        this.selected = new SparseBooleanArray();
        this.textStyle = AppSettings.getTextAppearance(context);
    }

    /**
     * Updates the map and the row's views together. 0x14000000 is the same selected-row highlight
     * that onBindViewHolder uses, and 0 clears it.
     */
    private void setItemSelected(DictItemHolder selectionEvent, boolean isSelected) {
        int noteId = selectionEvent.item.id;
        if (isSelected) {
            this.selected.put(noteId, isSelected);
            selectionEvent.checkBox.setChecked(true);
            selectionEvent.rowView.setBackgroundColor(0x14000000);
            return;
        }
        this.selected.delete(noteId);
        selectionEvent.checkBox.setChecked(false);
        selectionEvent.rowView.setBackgroundColor(0);
    }

    @Override
    public int getItemCount() {
        return this.notes.size();
    }

    public int getSelectedCount() {
        return this.selected.size();
    }

    /**
     * Returns the live map. removeSelection replaces this map rather than clearing it, so a
     * reference held across that call keeps the old selection.
     */
    public SparseBooleanArray getSelectedIds() {
        return this.selected;
    }

    public void removeSelection() {
        this.selected = new SparseBooleanArray();
        // Rebinds all rows so that check areas hide and highlights clear now that nothing is
        // selected.
        notifyDataSetChanged();
    }

    public void toggleSelectionItem(DictItemHolder selectionEvent) {
        int noteId = selectionEvent.item.id;
        // SparseBooleanArray.get returns false for an absent id. So an unselected entry becomes
        // selected, and a selected one is removed from the map.
        setItemSelected(selectionEvent, !this.selected.get(noteId));
    }

    public void updateStyle() {
        // Rows pick up the new style on their next bind, when applyTextStyle sees a value
        // different from the one last applied.
        this.textStyle = AppSettings.getTextAppearance(this.context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        long currentTimeMillis;
        String format;
        final DictItem note = this.notes.get(position);
        final NoteViewHolder vh = (NoteViewHolder) holder;
        boolean edited = note.isEdited;
        vh.editedIcon.setVisibility(edited ? 0 : 8);
        vh.starredIcon.setVisibility(note.hasNote ? 0 : 8);
        vh.addedIcon.setVisibility(note.isAdded ? 0 : 8);
        if (AppSettings.isCategoryModeEnabled(this.context) && note.categoryItem != null) {
            vh.contactRow.setVisibility(View.VISIBLE);
            vh.contactView.setText(note.categoryItem.title);
        } else {
            vh.contactRow.setVisibility(View.GONE);
        }
        vh.indexView.setText((position + 1) + "");
        vh.titleView.setText(note.title);
        // favoriteDate is in seconds. Multiplying by the long 1000L gives milliseconds in long
        // arithmetic.
        long timestampMillis = note.favoriteDate * 1000L;
        currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(timestampMillis);
        Calendar itemCalendar = Calendar.getInstance();
        itemCalendar.setTime(date);
        Date nowDate = new Date(currentTimeMillis);
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(nowDate);
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH.
        int year = itemCalendar.get(1);
        int month = itemCalendar.get(2);
        int day = itemCalendar.get(5);
        int currentYear = nowCalendar.get(1);
        int currentMonth = nowCalendar.get(2);
        int currentDay = nowCalendar.get(5);
        // time for today, day and month for this year, full date otherwise
        if (year == currentYear) {
            if (month == currentMonth) {
                if (day == currentDay) {
                    // Example: an entry saved today at 21:07 shows 21:07 with the 24-hour setting,
                    // or 09:07 pm otherwise. The lower-casing turns AM/PM into am/pm.
                    String pattern = AppSettings.is24HourFormat(this.context) ? "HH:mm" : "hh:mm a";
                    format = new SimpleDateFormat(pattern).format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH);
                } else {
                    // Another day in the same month, or any day in another month of the same year,
                    // gives the day and the month name, such as 05 march in an English locale.
                    format = new SimpleDateFormat("dd MMMM").format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH);
                }
            } else {
                format = new SimpleDateFormat("dd MMMM").format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH);
            }
        } else {
            // Entries from other years show the month name, day and year. The formatters use the
            // default locale for month names, while lower-casing always uses English rules.
            format = new SimpleDateFormat("MMMM dd, yyyy").format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH);
        }
        vh.dateView.setText(format);
        vh.iconView.setVisibility(AppSettings.isTwoLanguageSupported(this.context) ? 0 : 8);
        if (AppSettings.isTwoLanguageSupported(this.context)) {
            ImageView languageIcon = vh.iconView;
            Drawable drawable;
            // lang 0 selects the first language's flag; any other value selects the second
            // language's flag.
            if (note.lang == 0) {
                drawable = IconLoader.loadFlag(this.context, AppSettings.getFirstLanguageCountryCode(this.context));
            } else {
                drawable = IconLoader.loadFlag(this.context, AppSettings.getSecondLanguageCountryCode(this.context));
            }
            languageIcon.setImageDrawable(drawable);
        }
        // The delete listener keeps the position from this bind and uses it for its removal
        // notifications.
        DeleteClickListener deleteClickListener = new DeleteClickListener(this, note, position);
        vh.rowLayout.setOnClickListener(deleteClickListener);
        if (this.selected.size() > 0) {
            boolean isSelected = this.selected.get(note.id);
            vh.checkArea.setVisibility(View.VISIBLE);
            vh.checkBox.setChecked(isSelected);
            // Skips the checkbox animation so that a recycled row shows its state at once, instead
            // of animating from the previous entry's state.
            vh.checkBox.jumpDrawablesToCurrentState();
            vh.highlight.setBackgroundColor(isSelected ? 0x14000000 : Color.TRANSPARENT);
        } else {
            vh.checkBox.setChecked(false);
            vh.checkArea.setVisibility(View.GONE);
            vh.highlight.setBackgroundColor(0);
        }
        // Check-area taps and long presses both hand the listener a holder built from this row's
        // views.
        vh.checkArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DictItemHolder selectionEvent = new DictItemHolder();
                selectionEvent.item = note;
                selectionEvent.checkBox = vh.checkBox;
                selectionEvent.rowView = vh.highlight;
                FavoriteAdapter.this.listener.onCheckBoxClicked(selectionEvent);
            }
        });
        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DictItemHolder selectionEvent = new DictItemHolder();
                selectionEvent.item = note;
                selectionEvent.checkBox = vh.checkBox;
                selectionEvent.rowView = vh.highlight;
                FavoriteAdapter.this.listener.onListItemSelect(selectionEvent);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        // Runs on every bind, but applyTextStyle only does work when the style differs from the
        // holder's last one.
        vh.applyTextStyle(this.context, this.textStyle);
        vh.itemView.setLongClickable(true);
        vh.itemView.setClickable(true);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position at click time, which follows later insertions and removals. It
                // can be RecyclerView.NO_POSITION while the row is being removed.
                FavoriteAdapter.this.listener.onDictItemClick(vh.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(this.context).inflate(res.LayoutIds.noteItem, viewGroup, false);
        return new NoteViewHolder(inflate);
    }

    /**
     * Runs when the delete dialog is confirmed. The entry leaves the list only if onDeleteFavorite
     * reports FAV_DELETE (updateFavorite also answers FAV_UPDATE or FAV_FAULT).
     */
    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        final DeleteClickListener outer;

        ConfirmDeleteListener(DeleteClickListener outer) {
            this.outer = outer;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (outer.adapter.listener.onDeleteFavorite(outer.note.id, true) == DatabaseHelper.FAV_DELETE) {
                // Removal matches by id through DictItem.equals.
                outer.adapter.notes.remove(outer.note);
                // notifyItemRemoved animates the row out. The range change then rebinds the rows
                // after it, so their displayed indices and captured positions shift down by one.
                outer.adapter.notifyItemRemoved(outer.position);
                outer.adapter.notifyItemRangeChanged(outer.position, outer.adapter.getItemCount());
                outer.adapter.listener.updateResultLayout(outer.adapter.getItemCount());
            }
        }
    }

    /**
     * Opens the delete confirmation for the entry and bind-time position it was created with.
     * ConfirmDeleteListener does not check which dialog button it was called for.
     */
    class DeleteClickListener implements View.OnClickListener {
        final FavoriteAdapter adapter;
        final DictItem note;
        final int position;

        DeleteClickListener(FavoriteAdapter adapter, DictItem note, int position) {
            this.adapter = adapter;
            this.note = note;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Helper.promptConfirmationDialog(
                    res.StringIds.deleteConfirmMessage, 0, this.adapter.context, false, false,
                    new ConfirmDeleteListener(this));
        }
    }
}
