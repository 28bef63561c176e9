/*
 * Binds a list of timed entries to RecyclerView rows, each showing a color swatch, title, count
 * and a relative time label. The adapter reads the text appearance setting at construction and on
 * refreshDisplayMode. Each bind passes that style to the view holder, which reapplies it only when
 * it differs from the one already applied. Row taps report the holder's current adapter position
 * to the RecentActionListener. The list is held by reference, so callers that change it must
 * notify the adapter themselves.
 */
package app.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import res.LayoutIds;
import res.ViewIds;

/**
 * The list is not copied, so items added or removed by the caller show up on the next bind or
 * count.
 */
public class RecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<TimedItem> items;
    private RecentActionListener listener;
    private Context context;
    /**
     * Style resource id passed to RecentViewHolder.applyStyle on every bind.
     */
    private int displayMode;

    public RecentAdapter(Context context, RecentActionListener listener, List<TimedItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.displayMode = AppSettings.getTextAppearance(context);
    }

    /**
     * Only updates the stored value and does not notify, so visible rows keep their old style
     * until they are rebound.
     */
    public void refreshDisplayMode() {
        this.displayMode = AppSettings.getTextAppearance(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int adapterPosition = holder.getAdapterPosition();
        // The item is looked up by the position argument rather than the holder's adapter
        // position.
        TimedItem unit = items.get(position);

        RecentViewHolder newHolder = (RecentViewHolder) holder;

        newHolder.colorView.setColorFilter(unit.color);

        newHolder.titleView.setText(unit.title);
        newHolder.countView.setText(unit.count + "");

        // A nonzero timestampAlt takes precedence over timestamp; a zero timestampAlt falls back
        // to timestamp.
        long value = (unit.timestampAlt == 0 ? unit.timestamp : unit.timestampAlt);
        // The stored value is in seconds and Date wants milliseconds, so 90 becomes 90000. The
        // multiply happens in long because value is already long.
        long newValue = value * 1000;
        long timestamp = System.currentTimeMillis();

        java.util.Date oldIntervalDate = new java.util.Date(newValue);
        Calendar calendarOldDate = Calendar.getInstance();
        calendarOldDate.setTime(oldIntervalDate);

        java.util.Date newDate = new java.util.Date(timestamp);
        Calendar calendarNewDate = Calendar.getInstance();
        calendarNewDate.setTime(newDate);

        SimpleDateFormat dateFormatter;
        // The format depends on how close the time is to now. The same year, month and day shows
        // only the clock time. The same year but a different month or day shows "dd MMMM". A
        // different year shows "MMMM dd, yyyy". Day of month is compared only once year and month
        // match, so the same day number in another month still gets the day-and-month form.
        if (calendarOldDate.get(Calendar.YEAR) == calendarNewDate.get(Calendar.YEAR)) {
            if (calendarOldDate.get(Calendar.MONTH) == calendarNewDate.get(Calendar.MONTH)) {
                if ((calendarOldDate.get(Calendar.DAY_OF_MONTH) == calendarNewDate.get(Calendar.DAY_OF_MONTH))) {
                    // Follows the app's 24-hour preference. Every branch lowercases with English
                    // rules, so a 12-hour AM marker prints as "am".
                    String patern = AppSettings.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
                    dateFormatter = new SimpleDateFormat(patern);
                    newHolder.timeView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
                } else {
                    dateFormatter = new SimpleDateFormat("dd MMMM");
                    newHolder.timeView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
                }
            } else {
                dateFormatter = new SimpleDateFormat("dd MMMM");
                newHolder.timeView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
            }
        } else {
            dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
            newHolder.timeView.setText(dateFormatter.format(calendarOldDate.getTime()).toLowerCase(Locale.ENGLISH));
        }


        // Applied on every bind because holders are recycled. applyStyle skips the work when the
        // holder already has this style.
        newHolder.applyStyle(context, this.displayMode);

        newHolder.itemView.setClickable(true);
        newHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time rather than capturing the bind-time position,
                // so rows that shifted after binding still report the right index.
                listener.onRowClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(this.context).inflate(LayoutIds.recent_list_item, parent, false);
        return new RecentViewHolder(view);
    }

    /**
     * Callbacks the host supplies for row events. Of these, only onRowClick is invoked in this
     * adapter.
     */
    public interface RecentActionListener {
        void onItemClick(int position);

        long deleteItem(int position, int kind, boolean dialog);

        void onItemLongPress(SelectionAdapter.SelectionState state);

        void onCheckChanged(SelectionAdapter.SelectionState state);

        void onRowClick(int position);

        void onListChanged();
    }

    private static class RecentViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView colorView;
        /**
         * -1 means no style has been applied yet, so the first applyStyle call always runs.
         */
        int appliedStyle = -1;
        public TextView timeView;
        public TextView countView;

        public RecentViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.recent_title);
            countView = itemView.findViewById(ViewIds.recent_count);
            colorView = itemView.findViewById(ViewIds.recent_color);
            timeView = itemView.findViewById(ViewIds.recent_time);
        }

        /**
         * setTextAppearance can reset color and typeface. The current text colors and typeface are
         * saved first and restored afterwards, so only the remaining attributes, such as size,
         * change.
         */
        public void applyStyle(Context context, int style) {
            if (appliedStyle != style) {
                Typeface tp = null;
                try {
                    tp = titleView.getTypeface();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ColorStateList colors = titleView.getTextColors();
                // The single-argument setTextAppearance exists from API 23. Older devices use the
                // overload that takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    titleView.setTextAppearance(style);
                } else {
                    titleView.setTextAppearance(context, style);
                }
                titleView.setTextColor(colors);
                if (tp != null) {
                    titleView.setTypeface(tp);
                }
                appliedStyle = style;
            }
        }
    }
}
