/*
 * Shows bookmarked dictionary items as selectable rows. Each row has a number, HTML label,
 * relative date, status icons, optional category and language flag, and a delete button. Selection
 * is kept in a list of DictItems compared through equals. Any selection makes every row show its
 * checkbox overlay. Long press, checkbox taps and row taps go to a BookmarkAdapter.Listener, which
 * decides when to call toggleSelectionItem or removeSelection. A confirmed delete removes the item
 * from this adapter's list and notifies the removed range.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import icons.IconLoader;
import res.LayoutIds;
import res.ViewIds;

/**
 * Fields are package-visible because the delete click and confirm listeners reach the list and
 * listener through this adapter.
 */
public class BookmarkItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<DictItem> units;
    BookmarkAdapter.Listener listener;
    /**
     * Selected items are matched through DictItem.equals. Lookups build a new DictItem from the id
     * rather than using the bound object.
     */
    private List<DictItem> selectedUnits;
    /**
     * Style resource id applied to each row's label on bind. It refreshes only through
     * updateStyle.
     */
    int displayMode;

    public BookmarkItemAdapter(Context context, BookmarkAdapter.Listener listener, List<DictItem> data) {
        this.context = context;
        this.listener = listener;
        this.units = data;
        this.selectedUnits = new ArrayList<>();
        this.displayMode = AppSettings.getTextAppearance(context);
    }

    /**
     * Updates the selection list and the given row's checkbox and background together. The row is
     * not rebound, so the change is immediate. Adding does not check for duplicates, so callers
     * should check membership first, as toggleSelectionItem does.
     */
    private void setSelected(DictItemHolder state, boolean selected) {
        if(selected) {
            selectedUnits.add(state.item);
            if(state.checkBox != null) {
                state.checkBox.setChecked(true);
            }
            if(state.rowView != null) {
                // translucent highlight for selected rows
                state.rowView.setBackgroundColor(0x14000000);
            }
        } else {
            selectedUnits.remove(state.item);
            if(state.checkBox != null) {
                state.checkBox.setChecked(false);
            }
            if(state.rowView != null) {
                state.rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    public int getSelectedCount() {
        return selectedUnits.size();
    }

    /**
     * Returns the live list, not a copy. After removeSelection swaps in a new list, a list
     * returned earlier keeps its old contents.
     */
    public List<DictItem> getSelectedIds() {
        return selectedUnits;
    }

    /**
     * Replaces the list and rebinds every row, which hides all overlays because the selection is
     * now empty.
     */
    public void removeSelection() {
        this.selectedUnits = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Checks membership with a fresh DictItem built from the id. This relies on DictItem.equals
     * matching by id, so an item with id 7 counts as selected whatever instance was stored.
     */
    public void toggleSelectionItem(DictItemHolder state) {
        setSelected(state, !selectedUnits.contains(new DictItem(state.item.id)));
    }

    /**
     * Only stores the new style. Rows pick it up when they are next bound.
     */
    public void updateStyle() {
        this.displayMode = AppSettings.getTextAppearance(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DictItem unit = units.get(position);
        SelectableViewHolder newHolder = (SelectableViewHolder) holder;

        // One status icon each for note, edited and added. Each is shown or hidden on every bind
        // so recycled rows do not keep stale icons.
        newHolder.secondIcon.setVisibility(unit.hasNote ? View.VISIBLE : View.GONE);
        newHolder.firstIcon.setVisibility(unit.isEdited ? View.VISIBLE : View.GONE);
        newHolder.thirdIcon.setVisibility(unit.isAdded ? View.VISIBLE : View.GONE);

        // The category label shows only when category mode is on and the item has a category.
        if (AppSettings.isCategoryModeEnabled(context) && unit.categoryItem != null) {
            newHolder.overlayHolder.setVisibility(View.VISIBLE);
            newHolder.flagLabel.setText(unit.categoryItem.title);
        } else {
            // a recycled holder may still show the previous item's category
            newHolder.overlayHolder.setVisibility(View.GONE);
        }

        // Shows a 1-based row number, so position 0 displays "1".
        newHolder.titleView.setText((position + 1) + "");

        {
            newHolder.labelView.setText(Helper.fromHtml(unit.title));
        }

        {
            // Converts stored seconds to milliseconds. The L suffix makes the multiply long, so
            // 3,000,000 seconds gives 3,000,000,000 ms instead of overflowing int.
            long value = unit.bookmarkDate * 1000L;
            long timestamp = System.currentTimeMillis();

            java.util.Date oldIntervalDate = new java.util.Date(value);
            Calendar calendarOldDate = Calendar.getInstance();
            calendarOldDate.setTime(oldIntervalDate);

            java.util.Date newDate = new java.util.Date(timestamp);
            Calendar calendarNewDate = Calendar.getInstance();
            calendarNewDate.setTime(newDate);

            SimpleDateFormat dateFormatter;
            // The same day shows the clock time, with the 24-hour setting choosing "HH:mm" or
            // "hh:mm a". The same year shows "dd MMMM" and other years show "MMMM dd, yyyy". All
            // results are lowercased with English rules.
            if (calendarOldDate.get(Calendar.YEAR) == calendarNewDate.get(Calendar.YEAR)) {
                if (calendarOldDate.get(Calendar.MONTH) == calendarNewDate.get(Calendar.MONTH)) {
                    if ((calendarOldDate.get(Calendar.DAY_OF_MONTH) == calendarNewDate.get(Calendar.DAY_OF_MONTH))) {
                        String patern = AppSettings.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
                        dateFormatter = new SimpleDateFormat(patern);
                        newHolder.dateView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
                    } else {
                        dateFormatter = new SimpleDateFormat("dd MMMM");
                        newHolder.dateView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
                    }
                } else {
                    dateFormatter = new SimpleDateFormat("dd MMMM");
                    newHolder.dateView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
                }
            } else {
                dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
                newHolder.dateView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
            }
        }

        // The flag appears only when two languages are supported. lang 0 picks the first
        // language's flag and any other value picks the second.
        newHolder.imageView.setVisibility(AppSettings.isTwoLanguageSupported(context) ? View.VISIBLE : View.GONE);
        if (AppSettings.isTwoLanguageSupported(context)) {
            newHolder.imageView.setImageDrawable(unit.lang == 0 ? IconLoader.loadFlag(context, AppSettings.getFirstLanguageCountryCode(context)) : IconLoader.loadFlag(context, AppSettings.getSecondLanguageCountryCode(context)));
        }

        // The delete listener keeps the bind-time position, which the confirm step later uses for
        // notifyItemRemoved.
        newHolder.menuButton.setOnClickListener(new ItemDeleteClickListener(this, unit, position));

        // Any selection puts the whole list in selection mode, with the overlay shown on every
        // row. jumpDrawablesToCurrentState stops the checkbox from animating when a recycled row
        // is rebound. 0 is the same transparent color used in setSelected.
        if (selectedUnits.size() > 0) {
            boolean selected = selectedUnits.contains(new DictItem(unit.id));
            newHolder.selectionOverlay.setVisibility(View.VISIBLE);
            newHolder.checkBox.setChecked(selected);
            newHolder.checkBox.jumpDrawablesToCurrentState();
            newHolder.rowView.setBackgroundColor(selected ? 0x14000000 : 0);
        } else {
            newHolder.checkBox.setChecked(false);
            newHolder.selectionOverlay.setVisibility(View.GONE);
            newHolder.rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Hands the item and its row views to the listener, so the host can call
        // toggleSelectionItem to update them in place.
        newHolder.selectionOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DictItemHolder state = new DictItemHolder();
                state.item = unit;
                state.checkBox = newHolder.checkBox;
                state.rowView = newHolder.rowView;
                listener.onCheckBoxClicked(state);
            }
        });

        // Returning true consumes the long press, so the normal row click does not also fire.
        newHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DictItemHolder state = new DictItemHolder();
                state.item = unit;
                state.checkBox = newHolder.checkBox;
                state.rowView = newHolder.rowView;
                listener.onListItemSelect(state);
                return true;
            }
        });

        newHolder.applyStyle(context, this.displayMode);

        newHolder.itemView.setLongClickable(true);

        newHolder.itemView.setClickable(true);
        newHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the holder's position at click time, so rows that shifted after binding
                // report the right index.
                listener.onDictItemClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(this.context).inflate(LayoutIds.selectable_list_item, parent, false);
        return new SelectableViewHolder(view);
    }

    /**
     * Carries an item with its checkbox and row view, so selection changes can update the visible
     * row without rebinding.
     */
    public static class DictItemHolder {
        public DictItem item;
        public CheckBox checkBox;
        public View rowView;
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView labelView;
        View overlayHolder;
        ImageView flagView;
        public ImageView imageView;
        TextView flagLabel;
        public ImageView firstIcon;
        public ImageView secondIcon;
        public ImageView thirdIcon;
        public TextView dateView;
        public ImageView menuButton;
        public CheckBox checkBox;
        public View rowView;
        public View selectionOverlay;
        /**
         * -1 means no style has been applied, so the first applyStyle call always runs.
         */
        int appliedStyle = -1;

        public SelectableViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rowView = itemView.findViewById(ViewIds.item_row);
            this.titleView = itemView.findViewById(ViewIds.item_number);
            this.labelView = itemView.findViewById(ViewIds.item_text);
            this.menuButton = itemView.findViewById(ViewIds.item_delete);
            this.imageView = itemView.findViewById(ViewIds.item_flag);
            this.firstIcon = itemView.findViewById(ViewIds.item_first_icon);
            this.secondIcon = itemView.findViewById(ViewIds.item_second_icon);
            this.thirdIcon = itemView.findViewById(ViewIds.item_third_icon);
            this.overlayHolder = itemView.findViewById(ViewIds.item_category_holder);
            this.flagView = itemView.findViewById(ViewIds.item_category_icon);
            this.flagLabel = itemView.findViewById(ViewIds.item_category_label);
            this.checkBox = itemView.findViewById(ViewIds.item_checkbox);
            this.selectionOverlay = itemView.findViewById(ViewIds.item_selection_overlay);
            this.dateView = itemView.findViewById(ViewIds.item_date);
        }

        /**
         * setTextAppearance can reset color and typeface, so the label's current colors and
         * typeface are saved first and restored afterwards. If reading the typeface fails, the
         * error is reported and the typeface is not restored. The work is skipped when the style
         * has not changed.
         */
        public void applyStyle(Context context, int style) {
            if (appliedStyle != style) {
                Typeface tp = null;
                try {
                    tp = labelView.getTypeface();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ColorStateList colors = labelView.getTextColors();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    labelView.setTextAppearance(style);
                } else {
                    labelView.setTextAppearance(context, style);
                }
                labelView.setTextColor(colors);
                if (tp != null) {
                    labelView.setTypeface(tp);
                }
                appliedStyle = style;
            }
        }
    }
}
