/*
 * Fills a RecyclerView with reminder alarms, one row per AlarmItem. Each row shows the title in
 * the configured text style, a line describing which word set the alarm draws from, the time in
 * 12- or 24-hour form, and its weekdays. Category and bookmark names for the set line come from
 * the database during each bind. Switch changes and row taps are passed to the Listener, and
 * updateStyle refreshes the title style that rows apply on their next bind.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmUtils;
import com.bravolor.model.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {
    private List<AlarmItem> alarmItems;

    /**
     * Style resource for row titles, read from Configuration in the constructor and again in
     * updateStyle. Each holder compares it with the style it last applied.
     */
    private int textAppereance;

    private Context context;

    private Listener listener;
    private DatabaseHelper databaseHelper;

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        TextView time;
        TextView source;
        TextView daysOfWeek;
        SwitchCompat enabledSwitch;
        /**
         * -1 never matches a real style id, so the first bind always applies the style.
         */
        int titleAppearance = -1;

        public ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            time = view.findViewById(R.id.time);
            source = view.findViewById(R.id.source);
            daysOfWeek = view.findViewById(R.id.days_of_week);
            enabledSwitch = view.findViewById(R.id.SwitchCompat);
        }

        /**
         * setTextAppearance also resets the title's color and typeface. Both are saved first and
         * put back afterwards, so the style changes only the other text attributes. It is skipped
         * when the holder already uses this style.
         */
        public void updateTitleAppereance(Context context, int textAppereance) {
            if (titleAppearance != textAppereance) {
                Typeface typeface = null;
                try {
                    typeface = title.getTypeface();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                ColorStateList color = title.getTextColors();

                // From API 23 the Context-free overload exists. Older releases need the one that
                // takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    title.setTextAppearance(textAppereance);
                } else {
                    title.setTextAppearance(context, textAppereance);
                }

                title.setTextColor(color);
                if (typeface != null) {
                    title.setTypeface(typeface);
                }
                titleAppearance = textAppereance;
            }
        }
    }

    public AlarmAdapter(Context context, Listener listener,
                        List<AlarmItem> alarmItems) {
        this.context = context;
        this.listener = listener;
        this.alarmItems = alarmItems;
        textAppereance = Configuration.getTextAppearance(context);
        databaseHelper = DatabaseHelper.newInstance(context, null);
    }

    @Override
    public int getItemCount() {
        return this.alarmItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater mInflater = LayoutInflater.from (context);
        View view = mInflater.inflate(R.layout.list_reminder_item_v2, viewGroup, false);
        return new ItemViewHolder(view);
    }

    /**
     * Only the stored style changes. Rows already on screen pick it up when they are next bound.
     */
    public void updateStyle () {
        this.textAppereance = Configuration.getTextAppearance(context);
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final AlarmItem alarmItem = this.alarmItems.get(position);

        ItemViewHolder h = (ItemViewHolder) holder;
        h.title.setText(alarmItem.title);
        h.updateTitleAppereance(context, textAppereance);

        // Stays empty when a random set matches none of the cases below, so the set line then has
        // no parenthesised part.
        String suffix = "";
        if (alarmItem.sourceSet.getRandomSet() != null) {
            if (Configuration.isCategoryModeEnabled(context)) {
                List<Integer> ids = alarmItem.sourceSet.getRandomSet().categories;
                // A list holding 0, or an empty list, means no specific categories were chosen, so
                // "all" is shown. Otherwise category titles are loaded and joined, for example "
                // (Animals, Food)" in small type.
                if (ids != null && !ids.contains(0) && ids.size() > 0) {
                    List<CategoryItem> categories = databaseHelper.getCategories(ids);
                    List<String> slist = new ArrayList<>();
                    for (CategoryItem item : categories) {
                        slist.add(item.title);
                    }

                    // The small tag takes effect because this branch's text goes through
                    // Html.fromHtml below.
                    suffix = " <small>(" + TextUtils.join(", ", slist) + ")</small>";
                } else {
                    suffix = " (" + context.getString(R.string.all) + ")";
                }
            } else {
                // Language 0 and 1 get their own descriptions. Any other value leaves the suffix
                // empty.
                if (alarmItem.sourceSet.getRandomSet().language == 0) {
                    suffix = " (" + context.getString(R.string.first_lang_desc) + ")";
                } else if (alarmItem.sourceSet.getRandomSet().language == 1) {
                    suffix = " (" + context.getString(R.string.second_lang_desc) + ")";
                }
            }
            h.source.setText(Html.fromHtml(context.getString(R.string.create_set_dialog_set) +
                    ": " + context.getString(R.string.flashcard_set_random) + suffix));
        } else if (alarmItem.sourceSet.getFavoriteSet() != null) {
            h.source.setText(context.getString(R.string.create_set_dialog_set) + ": " + context.getString(R.string.flashcard_set_favorite));
        } else if (alarmItem.sourceSet.getHistorySet() != null) {
            h.source.setText(context.getString(R.string.create_set_dialog_set) + ": " + context.getString(R.string.flashcard_set_history));
        } else if (alarmItem.sourceSet.getBookmarkSet() != null) {
            String bsuffix = "";
            // As with categories, an id of 0 or an empty list shows "all". Otherwise the bookmark
            // titles are joined in brackets.
            if (!alarmItem.sourceSet.getBookmarkSet().bookmarks.contains(0) &&
                    alarmItem.sourceSet.getBookmarkSet().bookmarks.size() > 0) {
                List<Bookmark> bookmarks = databaseHelper.getBookmarks(alarmItem.sourceSet.getBookmarkSet().bookmarks);
                List<String> items = new ArrayList<>();

                for (Bookmark bm : bookmarks) {
                    items.add(bm.title);
                }
                bsuffix = " (" + TextUtils.join(", ", items) + ")";
            } else {
                bsuffix = " (" + context.getString(R.string.all) + ")";
            }
            h.source.setText(context.getString(R.string.create_set_dialog_set) + ": " + context.getString(R.string.flashcard_set_bookmark) + bsuffix);
        } else {
            // Cleared so a recycled row does not keep the previous alarm's set text.
            h.source.setText("");
        }


        if (Configuration.is24HourFormat(context)) {
            h.time.setText(alarmItem.getHour() + ":" + alarmItem.getMinute());
        } else {
            try {
                // The hour and minute are parsed as a 24-hour time and reformatted. For example,
                // 21 and 05 become "21:05:00", then "9:05 pm" in an English locale.
                String _24HourTime = alarmItem.getHour() + ":" + alarmItem.getMinute() + ":00";
                SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm:ss");
                Date _24HourDt = _24HourSDF.parse(_24HourTime);
                SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm a");
                h.time.setText(_12HourSDF.format(_24HourDt).toLowerCase());
            } catch (ParseException e) {
                // If parsing fails, the raw hour and minute are shown as in 24-hour mode.
                h.time.setText(alarmItem.getHour() + ":" + alarmItem.getMinute());
            }
        }

        // The old listener is removed before setChecked. Otherwise setting a recycled row's state
        // would report a change for the alarm previously bound to it.
        h.enabledSwitch.setOnCheckedChangeListener(null);
        h.enabledSwitch.setChecked(alarmItem.enabled);
        h.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (listener != null) {
                    listener.onAlarmItemStatusChanged(alarmItem, isChecked);
                }
            }
        });

        // Days are listed Monday to Sunday, whatever order selectedDays holds them in.
        List<String> selectedDays = new ArrayList<>();
        if (alarmItem.selectedDays.contains(Calendar.MONDAY)) {
            selectedDays.add(AlarmUtils.getWeekdayShortName(Calendar.MONDAY, context));
        }
        if (alarmItem.selectedDays.contains(Calendar.TUESDAY)) {
            selectedDays.add(AlarmUtils.getWeekdayShortName(Calendar.TUESDAY, context));
        }
        if (alarmItem.selectedDays.contains(Calendar.WEDNESDAY)) {
            selectedDays.add(AlarmUtils.getWeekdayShortName(Calendar.WEDNESDAY, context));
        }
        if (alarmItem.selectedDays.contains(Calendar.THURSDAY)) {
            selectedDays.add(AlarmUtils.getWeekdayShortName(Calendar.THURSDAY, context));
        }
        if (alarmItem.selectedDays.contains(Calendar.FRIDAY)) {
            selectedDays.add(AlarmUtils.getWeekdayShortName(Calendar.FRIDAY, context));
        }
        if (alarmItem.selectedDays.contains(Calendar.SATURDAY)) {
            selectedDays.add(AlarmUtils.getWeekdayShortName(Calendar.SATURDAY, context));
        }
        if (alarmItem.selectedDays.contains(Calendar.SUNDAY)) {
            selectedDays.add(AlarmUtils.getWeekdayShortName(Calendar.SUNDAY, context));
        }

        // When all seven days are selected, one "every day" string is shown. No selected days
        // gives empty text.
        if (selectedDays.size() == 7) {
            h.daysOfWeek.setText(R.string.every_day);
        } else {
            h.daysOfWeek.setText(TextUtils.join(", ", selectedDays));
        }

        h.itemView.setClickable(true);
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, because the bound position can be stale
                // after items move. It can be RecyclerView.NO_POSITION if the row is being
                // removed.
                listener.onAlarmItemClick(holder.getAdapterPosition());
            }
        });
    }

    public class DictItemHolder {
        public CheckBox checkBox;
        public View view;
        public DictItem item;
    }

    /**
     * Callbacks from this adapter to its host. Row taps pass a position, while switch changes pass
     * the AlarmItem itself.
     */
    public interface Listener {
        public void updateResultLayout(int size);
        void onAlarmItemClick(int position);
        void onAlarmItemStatusChanged(AlarmItem position, boolean status);
    }
}
