package com.bravolor.mainmodel.helper.Alarm;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class AlarmUtils {

    /** The short name of a weekday (Calendar.SUNDAY .. Calendar.SATURDAY) in the app's language, e.g. "Mon". */
    public static String getWeekdayShortName(int day, Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return DateFormatSymbols.getInstance(locale).getShortWeekdays()[day];
    }
}
