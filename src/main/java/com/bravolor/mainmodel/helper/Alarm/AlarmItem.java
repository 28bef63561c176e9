package com.bravolor.mainmodel.helper.Alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One reminder: its title, the time of day, the weekdays it rings on (Calendar.SUNDAY ..
 * Calendar.SATURDAY), whether it is on, and the source its word comes from. AlarmController keeps
 * these as JSON, so the fields are plain values.
 */
public class AlarmItem {
    public int id;
    public String title;
    public boolean enabled;
    public int hour;
    public int minute;
    public boolean is24hours;
    public List<Integer> selectedDays = new ArrayList<>();
    public SourceSet sourceSet;

    public AlarmItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The hour as two digits, e.g. "07". */
    public String getHour() {
        return String.format(Locale.US, "%02d", hour);
    }

    /** The minute as two digits, e.g. "05". */
    public String getMinute() {
        return String.format(Locale.US, "%02d", minute);
    }

    @Override
    public String toString() {
        return "AlarmItem{id=" + id + ", title=" + title + ", enabled=" + enabled + ", time=" + getHour() + ":" + getMinute()
                + ", days=" + selectedDays + ", source=" + (sourceSet == null ? null : sourceSet.source()) + "}";
    }

    /**
     * The source of a reminder. Only the field of its kind is set, so it is stored and read back
     * with its own type.
     */
    public static class SourceSet {
        private AlarmSource.AlarmRandomSource randomSet;
        private AlarmSource.AlarmFavoriteSet favoriteSet;
        private AlarmSource.AlarmHistorySet historySet;
        private AlarmSource.AlarmBookmarkSource bookmarkSet;

        public SourceSet(AlarmSource source) {
            if (source instanceof AlarmSource.AlarmRandomSource) randomSet = (AlarmSource.AlarmRandomSource) source;
            else if (source instanceof AlarmSource.AlarmFavoriteSet) favoriteSet = (AlarmSource.AlarmFavoriteSet) source;
            else if (source instanceof AlarmSource.AlarmHistorySet) historySet = (AlarmSource.AlarmHistorySet) source;
            else if (source instanceof AlarmSource.AlarmBookmarkSource) bookmarkSet = (AlarmSource.AlarmBookmarkSource) source;
        }

        public AlarmSource.SourceType source() {
            if (randomSet != null) return AlarmSource.SourceType.Random;
            if (favoriteSet != null) return AlarmSource.SourceType.Favorite;
            if (historySet != null) return AlarmSource.SourceType.History;
            if (bookmarkSet != null) return AlarmSource.SourceType.Bookmark;
            return null;
        }

        /** The source that is set, or null. */
        AlarmSource get() {
            if (randomSet != null) return randomSet;
            if (favoriteSet != null) return favoriteSet;
            if (historySet != null) return historySet;
            return bookmarkSet;
        }

        public AlarmSource.AlarmRandomSource getRandomSet() {
            return randomSet;
        }

        public AlarmSource.AlarmFavoriteSet getFavoriteSet() {
            return favoriteSet;
        }

        public AlarmSource.AlarmHistorySet getHistorySet() {
            return historySet;
        }

        public AlarmSource.AlarmBookmarkSource getBookmarkSet() {
            return bookmarkSet;
        }
    }
}
