package com.bravolor.mainmodel.helper.Alarm;

import com.bravolor.mainmodel.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a reminder takes its word from: random entries (of one language and some categories),
 * the favourites, the history or some bookmark folders. Each source picks one entry id at random.
 */
public abstract class AlarmSource {

    public enum SourceType {Random, Favorite, History, Bookmark}

    /** The id of a random entry of this source, or 0 when it holds none. */
    public abstract int pickItemId(DatabaseHelper databaseHelper);

    static int first(List<Integer> ids) {
        return ids == null || ids.isEmpty() ? 0 : ids.get(0);
    }

    public static class AlarmRandomSource extends AlarmSource {
        /** 0 the first language, 1 the second, any other value both. */
        public int language;
        /** Category ids; empty means all categories. */
        public List<Integer> categories;

        public AlarmRandomSource(int language, List<Integer> categories) {
            this.language = language;
            this.categories = categories;
        }

        @Override
        public int pickItemId(DatabaseHelper databaseHelper) {
            return first(databaseHelper.getItemsIdRandom(1, language, categories));
        }
    }

    public static class AlarmFavoriteSet extends AlarmSource {
        @Override
        public int pickItemId(DatabaseHelper databaseHelper) {
            return first(databaseHelper.getFavoriteItemsId(1, 1));
        }
    }

    public static class AlarmHistorySet extends AlarmSource {
        @Override
        public int pickItemId(DatabaseHelper databaseHelper) {
            return first(databaseHelper.getHistoryItemsId(1, 0, 1));
        }
    }

    public static class AlarmBookmarkSource extends AlarmSource {
        /** Bookmark folder ids; empty means all folders. */
        public List<Integer> bookmarks;

        public AlarmBookmarkSource(List<Integer> bookmarks) {
            this.bookmarks = bookmarks;
        }

        @Override
        public int pickItemId(DatabaseHelper databaseHelper) {
            return first(databaseHelper.getBookmarkItemsId(bookmarks == null ? new ArrayList<Integer>() : bookmarks, 1, 1));
        }
    }
}
