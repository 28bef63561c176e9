/*
 * Binds a list of notes to RecyclerView rows and tracks a multi-row selection. Each row shows a
 * 1-based number, the note flattened to one line, the linked dictionary item title, a relative
 * date, flags and an optional category. Taps, long presses and checkbox taps are only forwarded to
 * Listener. The host changes the selection by calling toggleSelectionItem, which restyles that
 * row's views at once, and clears it with removeSelection, which rebinds every row. A delete asks
 * for confirmation and removes the row from the shared list only when the listener reports
 * success.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    Listener listener;
    /**
     * This is the caller's own list, kept by reference, so deletes here also remove the item from
     * it.
     */
    List<NoteItem> noteItems;
    /**
     * Holds the selected rows, matched by note id through NoteItemHolder.equals. Each holder
     * carries its row's checkbox and layout, so selectView can restyle the row without a rebind.
     */
    private List<NoteItemHolder> mSelectedItemsIds;
    /**
     * This style resource id is read at construction, replaced by updateStyle and applied to
     * titles on each bind.
     */
    private int textAppereance;

    public NoteAdapter(Context context, Listener listener, List<NoteItem> noteItems) {
        this.context = context;
        this.listener = listener;
        this.noteItems = noteItems;
        this.mSelectedItemsIds = new ArrayList<>();
        textAppereance = Configuration.getTextAppearance(context);
    }

    /**
     * Adds or removes the holder and repaints its checkbox and background with the same tint
     * onBindViewHolder uses for checked rows; called through toggleSelectionItem, which picks the
     * value from current membership, so the list gains no duplicates that way.
     */
    private void selectView(NoteItemHolder noteItemHolder, boolean value)
    {
        if ( value ) {
            mSelectedItemsIds.add(noteItemHolder);
            // Updating the row appearance
            noteItemHolder.checkBox.setChecked(true);
            noteItemHolder.view.setBackgroundColor(0x14000000);
        } else {
            mSelectedItemsIds.remove(noteItemHolder);
            // We remove the appearance
            noteItemHolder.checkBox.setChecked(false);
            noteItemHolder.view.setBackgroundColor(0x00000000);
        }
    }

    @Override
    public int getItemCount() {
        return noteItems.size();
    }

    public int getSelectedCount(){
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live list rather than a copy; removeSelection swaps in a new list, so a
     * reference taken earlier stops tracking the selection.
     */
    public List<NoteItemHolder> getSelectedIds(){
        return mSelectedItemsIds;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final NoteItem notItem = noteItems.get(position);
        final ItemViewHolder itemHolder = (ItemViewHolder)holder;

        itemHolder.dictItemEdited.setVisibility(notItem.dictItem.isEdited ? View.VISIBLE : View.GONE);
        itemHolder.dictItemAdded.setVisibility(notItem.dictItem.isAdded ? View.VISIBLE : View.GONE);
        if (Configuration.isCategoryModeEnabled(context) && notItem.dictItem.categoryItem != null){
            itemHolder.dictItemCategoryLayout.setVisibility(View.VISIBLE);
            itemHolder.dictItemCategoryTitle.setText(notItem.dictItem.categoryItem.title);
        } else {
            itemHolder.dictItemCategoryLayout.setVisibility(View.GONE);
        }

        // Position 0 shows "1".
        itemHolder.noteItemNumber.setText("" + (position + 1));
        itemHolder.title.setEllipsize(TextUtils.TruncateAt.END);
        itemHolder.title.setMaxLines(2);
        // Newlines become spaces so the two-line, end-ellipsized title shows running text.
        String note = notItem.getNote().replace("\n", " ");
        itemHolder.title.setText(note);

        itemHolder.dictItemTitle.setEllipsize(TextUtils.TruncateAt.END);
        itemHolder.dictItemTitle.setMaxLines(2);
        itemHolder.dictItemTitle.setText(Helper.fromHtml(notItem.dictItem.title));

        // createdDate holds seconds, and the long multiply avoids int overflow: 1,000,000,000
        // times 1000 would not fit in an int.
        long timeCreated = notItem.getCreatedDate() * 1000L;
        long currentTime = System.currentTimeMillis();

        Date dateCreated = new Date(timeCreated);
        Calendar createdCalendar = Calendar.getInstance();
        createdCalendar.setTime(dateCreated);
        Date dateNow = new Date(currentTime);
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(dateNow);

        int yearCreated = createdCalendar.get(Calendar.YEAR);
        int monthCreated = createdCalendar.get(Calendar.MONTH);
        int dayCreated = createdCalendar.get(Calendar.DAY_OF_MONTH);

        int yearNow = nowCalendar.get(Calendar.YEAR);
        int monthNow = nowCalendar.get(Calendar.MONTH);
        int dayNow = nowCalendar.get(Calendar.DAY_OF_MONTH);
        String timeStr;
        // Same day shows the time of day, either 24-hour or 12-hour with am/pm. Any other day in
        // the same year shows "dd MMMM", whether or not the month matches. Earlier years show the
        // full date. All results are lowercased and use the default locale.
        if(yearCreated == yearNow && monthCreated == monthNow){
            if (dayCreated == dayNow)
                timeStr = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "HH:mm": "hh:mm a").format(createdCalendar.getTime()).toLowerCase();
            else
                timeStr = new SimpleDateFormat("dd MMMM").format(createdCalendar.getTime()).toLowerCase();
        } else if (yearCreated == yearNow){
            timeStr = new SimpleDateFormat("dd MMMM").format(createdCalendar.getTime()).toLowerCase();
        } else {
            timeStr = new SimpleDateFormat("MMMM dd, yyyy").format(createdCalendar.getTime()).toLowerCase();
        }
        itemHolder.dictItemDate.setText(timeStr);


        // The flag appears only in two-language mode; lang 0 picks the first flag and any other
        // value picks the second.
        itemHolder.noteItemFlag.setVisibility(Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE);
        if(Configuration.isTwoLanguageSupport(context)){
            itemHolder.noteItemFlag.setImageResource(notItem.getLang() == 0 ? R.drawable.language_flag_1 : R.drawable.language_flag_2);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not captured at bind, so the right note is
                // deleted after rows above it have been removed.
                deleteNote(holder.getAdapterPosition());
            }
        };

        // Tapping this area deletes the row's note.
        itemHolder.deleteNoteLayout.setOnClickListener(onClickListener);


        // Caso in cui una o più righe siano selezionate (evidenziate)
        if (mSelectedItemsIds.size() > 0) {
            // A throwaway holder with just the id is enough, because holder equality uses the id
            // only.
            boolean isItemChecked = mSelectedItemsIds.contains(new NoteItemHolder(notItem.getId(), null));
            itemHolder.itemCheckboxLayout.setVisibility(View.VISIBLE);
            itemHolder.itemCheckbox.setChecked(isItemChecked);
            // Skips the checkbox animation when a recycled row is rebound.
            itemHolder.itemCheckbox.jumpDrawablesToCurrentState();
            itemHolder.mainLayout.setBackgroundColor(isItemChecked ? 0x14000000 : 0x00000000);

        // Caso in cui nessuna riga sia selezionata
        } else {
            // We just uncheck the current view
            itemHolder.itemCheckbox.setChecked(false);
            itemHolder.itemCheckboxLayout.setVisibility(View.GONE);
            itemHolder.mainLayout.setBackgroundColor(0x00000000);
        }

        // Aggiunto il listener per il click della checkbox
        itemHolder.itemCheckboxLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // A fresh holder per tap carries this row's views, so the listener can hand it
                // back to toggleSelectionItem.
                NoteItemHolder noteHolder = new NoteItemHolder(notItem.getId(), notItem);
                noteHolder.checkBox = itemHolder.itemCheckbox;
                noteHolder.view = itemHolder.mainLayout;
                listener.onCheckBoxClicked(noteHolder);
            }
        });

        // Aggiungo il listener per il click prolungato
        itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view) {
                NoteItemHolder noteHolder = new NoteItemHolder(notItem.getId(), notItem);
                noteHolder.checkBox = itemHolder.itemCheckbox;
                noteHolder.view = itemHolder.mainLayout;
                listener.onListItemSelect(noteHolder);
                // Returning true consumes the long press, so the normal click does not fire as
                // well.
                return true;
            }
        });

        // Restyles only when the appearance id differs from the one this holder last applied.
        itemHolder.updateTitleAppereance(context, textAppereance);

        itemHolder.itemView.setLongClickable(true);
        itemHolder.itemView.setClickable(true);
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNoteItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemRow = LayoutInflater.from(context).inflate(R.layout.list_note_dict_item_v2, parent, false);
        return new ItemViewHolder(itemRow);
    }

    // Clears the selection
    public void removeSelection() {
        // A new list replaces the old one, and the full rebind hides every checkbox because the
        // selection is now empty.
        mSelectedItemsIds = new ArrayList<NoteItemHolder>();
        notifyDataSetChanged();
    }

    /**
     * Asks to confirm, then deletes the note at this position through the listener and drops its
     * row; the rows below are rebound to show their new numbers.
     */
    private void deleteNote(int position) {
        // Guards against NO_POSITION (-1), which is reported while a row is being removed.
        if (position < 0 || position >= noteItems.size())
            return;
        final NoteItem noteItem = noteItems.get(position);
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is looked up again when confirmed, since the list may have changed
                // while the dialog was open; -1 means the note is already gone, and indexOf
                // matches by note id.
                int index = noteItems.indexOf(noteItem);
                if (index > -1 && listener.onDeleteNote(noteItem, true)) {
                    noteItems.remove(index);
                    notifyItemRemoved(index);
                    // Rows after the removed one shift up and are rebound to renumber them:
                    // deleting index 1 of five notes leaves four, so rows 1 to 3 are rebound and
                    // show 2, 3 and 4.
                    notifyItemRangeChanged(index, noteItems.size() - index);
                    // Passes the number of notes left.
                    listener.updateResultLayout(noteItems.size());
                }
            }
        });
    }

    // Item checked on selection
    public void toggleSelectionItem(NoteItemHolder item)
    {
        selectView(item, !mSelectedItemsIds.contains(item));
    }

    /**
     * The new appearance reaches a row only when it is next bound; no rebind is triggered here.
     */
    public void updateStyle(){
        textAppereance = Configuration.getTextAppearance(context);
    }

    /**
     * Pairs a note id with the row views it was selected from; equality and hashing use only the
     * id, so holders without views still match in lookups.
     */
    public static class NoteItemHolder{
        public int id;
        public NoteItem noteItem;
        public CheckBox checkBox;
        public View view;

        public NoteItemHolder(){}

        public NoteItemHolder(int id, NoteItem noteItem){
            this.id = id;
            this.noteItem = noteItem;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // An exact class check, so a subclass instance never equals a NoteItemHolder.
            if (obj == null || NoteItemHolder.class != obj.getClass()) {
                return false;
            }
            NoteItemHolder other = (NoteItemHolder) obj;

            return id == other.id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    public interface Listener {
        void onNoteItemClick(int position);
        void updateResultLayout(int color);
        boolean onDeleteNote(NoteItem noteItem, boolean closeList);
        void onListItemSelect(NoteItemHolder noteItem);
        void onCheckBoxClicked(NoteItemHolder noteItem);
    }
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        TextView dictItemTitle;
        ImageView deleteNoteIcon;
        LinearLayout deleteNoteLayout;
        TextView noteItemNumber;
        View mainLayout;
        ImageView noteItemFlag;

        ImageView dictItemAdded;
        ImageView dictItemEdited;
        View dictItemCategoryLayout;
        ImageView dictItemCategoryIcon;
        TextView dictItemCategoryTitle;
        TextView dictItemDate;

        CheckBox itemCheckbox;
        View itemCheckboxLayout;

        /**
         * Starts at -1 so the first updateTitleAppereance call always applies the style.
         */
        int cachedTextAppearance = -1;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.note_item_title);
            dictItemTitle = itemView.findViewById(R.id.dict_item_title);
            deleteNoteIcon = itemView.findViewById(R.id.delete_note);
            deleteNoteLayout = itemView.findViewById(R.id.delete_note_layout);
            noteItemNumber = itemView.findViewById(R.id.note_item_n);

            mainLayout = itemView.findViewById(R.id.mainLayout);
            noteItemFlag = itemView.findViewById(R.id.note_item_flag);
            dictItemEdited = itemView.findViewById(R.id.dict_item_edited);
            dictItemAdded = itemView.findViewById(R.id.dict_item_added);
            dictItemCategoryLayout = itemView.findViewById(R.id.dict_item_category_layout);
            dictItemCategoryIcon = itemView.findViewById(R.id.dict_item_category_icon);
            dictItemCategoryTitle = itemView.findViewById(R.id.dict_item_category_title);

            itemCheckbox = itemView.findViewById(R.id.item_checkbox);
            itemCheckboxLayout = itemView.findViewById(R.id.item_checkbox_layout);
            dictItemDate = itemView.findViewById(R.id.dict_item_date);
        }

        public void updateTitleAppereance(Context context, int textAppearance){
            if (cachedTextAppearance != textAppearance){
                Typeface typeface = null;
                // The typeface and colors are saved before setTextAppearance and put back
                // afterwards, so the title keeps its own color and face. If reading the typeface
                // throws, the error is logged and the face is not restored.
                try {
                    typeface = title.getTypeface();
                }catch (Exception e){
                    Crashlytics.logException(e);
                }
                ColorStateList titleTextColor =  title.getTextColors();
                // API 23 and up have the one-argument form; older versions need the Context
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    title.setTextAppearance(textAppearance);
                } else {
                    title.setTextAppearance(context, textAppearance);
                }
                title.setTextColor(titleTextColor);
                if (typeface != null)
                    title.setTypeface(typeface);
                cachedTextAppearance = textAppearance;
            }
        }
    }

}
