/*
 * A horizontal row of seven tappable day labels, ordered from the locale's first weekday.
 * selectedDays holds the chosen Calendar day numbers in the order they were picked. updateToggles
 * repaints every label from that list after each tap or setSelectedDays call: an accent-coloured
 * circle with white text when on, grey text when off.
 */
package com.dpro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stands in for the weekday picker of the dpro widgets library (com.dpro.widgets.WeekdaysPicker),
 * which is not served: a row of seven day toggles, starting on the locale's first day of the
 * week. A tap turns a day on or off; the days are Calendar.SUNDAY .. Calendar.SATURDAY.
 */
public class WeekdaysPicker extends LinearLayout {
    private final List<Integer> selectedDays = new ArrayList<>();
    private final int highlightColor;

    public WeekdaysPicker(Context context) {
        this(context, null);
    }

    public WeekdaysPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        highlightColor = a.getColor(0, Color.DKGRAY);
        a.recycle();

        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 7; i++) {
            final int day = (first - 1 + i) % 7 + 1;
            TextView toggle = new TextView(context);
            toggle.setText(names[day]);
            toggle.setGravity(Gravity.CENTER);
            toggle.setTag(day);
            toggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedDays.contains(day)) selectedDays.remove(Integer.valueOf(day));
                    else selectedDays.add(day);
                    updateToggles();
                }
            });
            addView(toggle, new LayoutParams(0, size, 1));
        }
        updateToggles();
    }

    /** The chosen days, in the order they were chosen. */
    public List<Integer> getSelectedDays() {
        return new ArrayList<>(selectedDays);
    }

    public void setSelectedDays(List<Integer> days) {
        selectedDays.clear();
        if (days != null) {
            for (Integer day : days) {
                if (day != null && day >= Calendar.SUNDAY && day <= Calendar.SATURDAY && !selectedDays.contains(day))
                    selectedDays.add(day);
            }
        }
        updateToggles();
    }

    private void updateToggles() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView toggle = (TextView) getChildAt(i);
            boolean on = selectedDays.contains((Integer) toggle.getTag());
            toggle.setSelected(on);
            if (on) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(highlightColor);
                toggle.setBackground(circle);
                toggle.setTextColor(Color.WHITE);
            } else {
                toggle.setBackground(null);
                toggle.setTextColor(Color.GRAY);
            }
        }
    }
}
