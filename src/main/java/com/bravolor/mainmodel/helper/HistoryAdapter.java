/*
 * Feeds a RecyclerView with history rows. Each row binds the item's title, its 1-based position,
 * its view count, a date relative to today, an optional flag and category, and status icons.
 * Selection is a SparseBooleanArray keyed by item id, shared by the bind code, setSelected and the
 * delete path; while it holds any id, every row shows its checkbox. Checkbox clicks and long
 * presses are passed to the Listener as a DictItemHolder wrapping the item, its checkbox and its
 * background view. Tapping the container opens a delete confirmation, and a successful delete
 * removes the item locally and notifies the adapter.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import icons.IconLoader;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    Context context;
    /**
     * This is the list object the caller passed in, so deletes here also change the caller's list.
     */
    List<DictItem> items;
    Listener listener;
    /**
     * Text appearance resource read from settings. Only updateStyle reloads it, and
     * onBindViewHolder applies it to each holder.
     */
    private int textStyle;

    public HistoryAdapter(Context context, Listener listener, List<DictItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        selected = new SparseBooleanArray();
        textStyle = AppSettings.getTextAppearance(context);
    }

    /**
     * Carries an item together with its row's checkbox and background view, so the listener and
     * setSelected can update that row directly.
     */
    public class DictItemHolder{
        public HistoryItem item;
        public View view;
        public CheckBox checkBox;
    }

    public interface Listener{
        void onCheckBoxClicked(DictItemHolder item);
        void onListItemSelect(DictItemHolder item);
        /**
         * The adapter treats a result above zero as success and only then removes the item.
         */
        long onDeleteHistoryItems(int id, boolean fromAdapter);
        void updateResultLayout(int count);
        void onDictItemClick(int position);
    }
    private SparseBooleanArray selected ;

    /**
     * A checked row gets a translucent black background (alpha 0x14) and an unchecked row a
     * transparent one. An id stays in selected only while its row is checked, so size() counts the
     * checked rows.
     */
    private void setSelected(DictItemHolder selectedItem, boolean checked){
        int id = ((HistoryItem)selectedItem.item).id;
        if(checked) {
            selected.put(id, checked);
            selectedItem.checkBox.setChecked(true);
            selectedItem.view.setBackgroundColor(0x14000000);
        }else{
            selected.delete(id);
            selectedItem.checkBox.setChecked(false);
            selectedItem.view.setBackgroundColor(0x00000000);
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public int getSelectedCount(){
        return  selected.size();
    }

    /**
     * Returns the adapter's current array itself. removeSelection swaps in a new array, so a
     * reference taken before that stops tracking the selection.
     */
    public SparseBooleanArray getSelectedIds(){
        return selected;
    }

    /**
     * A new array empties the selection. The full rebind then hides every checkbox, because size()
     * is zero.
     */
    public void removeSelection(){
        selected = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * An id missing from selected reads as false, so toggling an unselected row selects it.
     */
    public void toggleSelectionItem(DictItemHolder item){
        int id = ((HistoryItem)item.item).id;
        this.setSelected(item, !this.selected.get(id));
    }

    /**
     * Only refreshes the cached style. Nothing here calls notify, so rows pick up the new style
     * when they are next bound.
     */
    public void updateStyle(){
        textStyle = AppSettings.getTextAppearance(context);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every element is cast to HistoryItem, so any other type in the list throws
        // ClassCastException at bind time.
        final HistoryItem item = (HistoryItem)items.get(position);


        final HistoryViewHolder vh = (HistoryViewHolder)holder;

        vh.pinIcon.setVisibility(((HistoryItem)item).isEdited ? View.VISIBLE : View.GONE);
        vh.badge.setVisibility(((HistoryItem)item).hasNote ? View.VISIBLE : View.GONE);
        vh.lockIcon.setVisibility(((HistoryItem)item).isAdded ? View.VISIBLE : View.GONE);

        // The extra row is hidden first because holders are recycled. It shows only in category
        // mode and only when the item has a category.
        vh.extraRow.setVisibility(View.GONE);
        if(AppSettings.isCategoryModeEnabled(context)){
            if(((HistoryItem)item).categoryItem != null) {
                vh.extraRow.setVisibility(View.VISIBLE);
                vh.extraText.setText(((HistoryItem)item).categoryItem.title);
            }
        }
        // The index is 1-based, so position 0 shows "1".
        vh.indexText.setText(""+(position+1));
        vh.name.setText(Helper.fromHtml(item.title));
        vh.countText.setText(""+item.viewCount);

        // createdDate is in seconds and is scaled to milliseconds for Date.
        long milliSecond = ((HistoryItem)item).createdDate * 1000L;
        long nowMilliSecond = System.currentTimeMillis();

        Date historyDate =new Date(milliSecond);
        Calendar historyCal = Calendar.getInstance();
        historyCal.setTime(historyDate);

        Date nowDate =new Date(nowMilliSecond);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(nowDate);

        int historyYear = historyCal.get(Calendar.YEAR);
        int historyMonth = historyCal.get(Calendar.MONTH);
        int historyDay = historyCal.get(Calendar.DAY_OF_MONTH);

        int nowYear = nowCal.get(Calendar.YEAR);
        int nowMonth = nowCal.get(Calendar.MONTH);
        int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);



        String dateText;

        // An entry from the same calendar day shows only the time, one from another day this year
        // shows day and month, and one from another year shows the full date. For example, an
        // entry from 3 March viewed on 5 March of the same year reads "03 march". Every result is
        // lowercased, so a 12-hour time reads like "02:15 pm".
        if(historyYear == nowYear){
            if(historyMonth == nowMonth){
                if(historyDay == nowDay){
                    DateFormat readableFormat = new SimpleDateFormat(AppSettings.is24HourFormat(context)? "HH:mm" : "hh:mm a");
                    String dateFormatted = readableFormat.format(historyCal.getTime());
                    dateText = dateFormatted.toLowerCase();
                }else{
                    DateFormat readableFormat = new SimpleDateFormat("dd MMMM");
                    String dateFormatted = readableFormat.format(historyCal.getTime());
                    dateText = dateFormatted.toLowerCase();
                }
            }else{
                DateFormat readableFormat = new SimpleDateFormat("dd MMMM");
                String dateFormatted = readableFormat.format(historyCal.getTime());
                dateText = dateFormatted.toLowerCase();
            }
        }else{
            DateFormat readableFormat = new SimpleDateFormat("MMMM dd, yyyy");
            String dateFormatted = readableFormat.format(historyCal.getTime());
            dateText = dateFormatted.toLowerCase();
        }

        vh.dateText.setText(dateText);

        // The flag shows only when two languages are supported. lang 0 uses the first language's
        // country flag, and any other value uses the second.
        vh.typeIcon.setVisibility(!AppSettings.isTwoLanguageSupported(context)? View.GONE : View.VISIBLE);

        if(AppSettings.isTwoLanguageSupported(context)){
            vh.typeIcon.setImageDrawable(((HistoryItem)item).lang == 0
                    ? IconLoader.loadFlag(context, AppSettings.getFirstLanguageCountryCode(context))
                    : IconLoader.loadFlag(context, AppSettings.getSecondLanguageCountryCode(context)));
        }

        // The container listener captures the position at bind time, and the delete path later
        // uses that position in its notify calls.
        ItemClickListener itemClickListener = new ItemClickListener(this, (HistoryItem)item, position);
        vh.container.setOnClickListener(itemClickListener);

        // Any selection puts the whole list in selection mode, showing every checkbox.
        // jumpDrawablesToCurrentState stops recycled rows from animating the check change.
        if(selected.size() > 0){
            final boolean isSelected = selected.get(((HistoryItem)item).id);
            vh.checkArea.setVisibility(View.VISIBLE);
            vh.checkBox.setChecked(isSelected);
            vh.checkBox.jumpDrawablesToCurrentState();
            vh.background.setBackgroundColor(isSelected? 0x14000000 : 0);
        }else{
            vh.checkBox.setChecked(false);
            vh.checkArea.setVisibility(View.GONE);
            vh.background.setBackgroundColor(0);
        }


        // Both the checkbox area and a long press hand the listener a fresh holder for this row.
        // Changing the selection is left to the listener.
        vh.checkArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DictItemHolder selItem = new DictItemHolder();
                selItem.item = (HistoryItem)item;
                selItem.checkBox = vh.checkBox;
                selItem.view = vh.background;
                listener.onCheckBoxClicked(selItem);
            }
        });

        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DictItemHolder selItem = new DictItemHolder();
                selItem.item = (HistoryItem)item;
                selItem.checkBox = vh.checkBox;
                selItem.view = vh.background;
                listener.onListItemSelect(selItem);
                return true;
            }
        });

        // applyTextStyle does nothing when the holder already has this style, so rebinding costs
        // little.
        vh.applyTextStyle(context, textStyle);

        vh.itemView.setLongClickable(true);


        vh.itemView.setClickable(true);
        vh.itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reads the holder's position when the click happens, not when the row was
                // bound. It can be RecyclerView.NO_POSITION while the row is being removed.
                listener.onDictItemClick(holder.getAdapterPosition());
            }
        });

    }

    /**
     * Looks up every child view once per inflated row. currentStyle starts at -1, so the first
     * real style passed to applyTextStyle is applied.
     */
    private static class HistoryViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        ImageView icon, thumb, typeIcon, badge, pinIcon, lockIcon, extraIcon;
        LinearLayout container;
        View background;
        TextView indexText;
        View extraRow;
        TextView extraText;
        TextView countText;
        TextView dateText;
        CheckBox checkBox;
        View checkArea;
        int currentStyle = -1;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(ViewIds.name);
            icon = itemView.findViewById(ViewIds.icon);
            container = itemView.findViewById(ViewIds.container);
            indexText = itemView.findViewById(ViewIds.indexText);
            background = itemView.findViewById(ViewIds.background);
            typeIcon = itemView.findViewById(ViewIds.typeIcon);
            badge = itemView.findViewById(ViewIds.badge);
            pinIcon = itemView.findViewById(ViewIds.pinIcon);
            lockIcon = itemView.findViewById(ViewIds.lockIcon);
            extraRow= itemView.findViewById(ViewIds.extraRow);
            extraIcon =itemView.findViewById(ViewIds.extraIcon);
            extraText = itemView.findViewById(ViewIds.extraText);
            checkBox = itemView.findViewById(ViewIds.checkBox);
            checkArea = itemView.findViewById(ViewIds.checkArea);
            thumb = itemView.findViewById(ViewIds.thumb);
            countText= itemView.findViewById(ViewIds.countText);
            dateText = itemView.findViewById(ViewIds.dateText);

        }

        // Applies the text appearance while keeping the current color and typeface
        public void applyTextStyle(Context context, int style){
            // setTextAppearance overwrites color and typeface, so both are saved first and
            // restored afterwards. If reading the typeface fails, the error goes to Crashlytics
            // and the typeface is left as the style sets it.
            if(currentStyle != style ) {
                Typeface currentTypeface = null;
                try {
                    currentTypeface = name.getTypeface();
                }catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                ColorStateList currentColors = name.getTextColors();
                // API 23 added the overload that takes only a style; older versions need the form
                // that takes a context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    name.setTextAppearance(style);
                } else {
                    name.setTextAppearance(context, style);
                }
                name.setTextColor(currentColors);
                if (currentTypeface != null) {
                    name.setTypeface(currentTypeface);
                }
                currentStyle = style;
            }
        }

    }

    /**
     * Tapping the row container asks the user to confirm a delete. The item and position are fixed
     * when the row is bound.
     */
    class ItemClickListener implements View.OnClickListener {

        final HistoryAdapter adapter;
        final HistoryItem item;
        final int position;
        ItemClickListener(HistoryAdapter adapter, HistoryItem item, int position){
            this.adapter = adapter;
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View view) {

            Helper.promptConfirmationDialog(StringIds.deleteConfirm, 0, adapter.context, false, false, new DeleteConfirmListener(this));
        }

        class DeleteConfirmListener implements DialogInterface.OnClickListener{
            final ItemClickListener itemClick;
            DeleteConfirmListener(ItemClickListener itemClick){
                this.itemClick = itemClick;
            }
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener deletes by id, with fromAdapter set to true. Only if it reports
                // deleted rows does the adapter drop the item from the list and the selection,
                // then report the new count.
                if(adapter.listener.onDeleteHistoryItems(item.id, true) > 0) {
                    adapter.items.remove(item);
                    adapter.selected.delete(item.id);
                    adapter.notifyItemRemoved(position);
                    // Rebinding from this position onward updates the 1-based index text of the
                    // rows that moved up.
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                    adapter.listener.updateResultLayout(adapter.getItemCount());
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row inflates the same layout, whatever the view type i. attachToRoot is false so
        // that RecyclerView can attach the view itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.historyItem, viewGroup, false);
        return new HistoryViewHolder(view);
    }

}
