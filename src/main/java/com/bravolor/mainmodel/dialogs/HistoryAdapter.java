/*
 * Turns a list of history entries into numbered rows, each showing when the entry was created,
 * formatted relative to the current date. The adapter keeps the caller's list reference as is, so
 * getItemCount and onBindViewHolder read whatever that list holds when the RecyclerView asks.
 * onCreateViewHolder inflates the row layout, and ItemViewHolder caches its two text views for
 * binding.
 */
package com.bravolor.mainmodel.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Configuration;

import com.bravolor.mainmodel.helper.HistoryItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import res.LayoutIds;
import res.ViewIds;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<HistoryItem> items;

    public HistoryAdapter(Context context, List<HistoryItem> list) {
        this.context = context;
        items = list;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        final HistoryItem historyItem = items.get(i);
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // createdDate holds seconds; casting to long before multiplying by 1000 keeps large values
        // such as 1,700,000,000 from overflowing int.
        long timeMillis = ((long) historyItem.createdDate) * 1000;
        long currentTimeMillis = System.currentTimeMillis();
        Date itemDate = new Date(timeMillis);
        Calendar itemCalendar = Calendar.getInstance();
        itemCalendar.setTime(itemDate);
        Date nowDate = new Date(currentTimeMillis);
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(nowDate);
        int itemYear = itemCalendar.get(Calendar.YEAR);
        int itemMonth = itemCalendar.get(Calendar.MONTH);
        int itemDay = itemCalendar.get(Calendar.DATE);
        int nowYear = nowCalendar.get(Calendar.YEAR);
        int nowMonth = nowCalendar.get(Calendar.MONTH);
        // Only year, month and day of month are compared, both in the default time zone, and the
        // same-month and other-month cases give the same "dd MMMM" text; the result is lowercased,
        // so with an English default locale an item from 5 March 2023 seen in 2024 shows "march
        // 05, 2023", and one from today at 14:07 shows "14:07" or "02:07 pm".
        int nowDay = nowCalendar.get(Calendar.DATE);
        // Today: time only; this year: day and month; otherwise the full date
        String formatDate = itemYear == nowYear
                ? itemMonth == nowMonth
                ? itemDay == nowDay
                ? new SimpleDateFormat(Configuration
                .is24HourFormat(context) ? "HH:mm" : "hh:mm a")
                .format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH)
                : new SimpleDateFormat("dd MMMM")
                .format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH)
                : new SimpleDateFormat("dd MMMM")
                .format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH)
                : new SimpleDateFormat("MMMM dd, yyyy")
                .format(itemCalendar.getTime()).toLowerCase(Locale.ENGLISH);
        itemViewHolder.dateText.setText(formatDate);
        // Numbers rows from 1 by adapter position, so position 0 reads "1. ".
        itemViewHolder.numberText.setText((i + 1) + ". ");
        itemViewHolder.itemView.setClickable(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies layout params.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(LayoutIds.historyItem, viewGroup, false));
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView numberText;

        ItemViewHolder(View view) {
            super(view);
            this.numberText = view.findViewById(ViewIds.itemNumber);
            this.dateText = view.findViewById(ViewIds.itemDate);
        }
    }
}
