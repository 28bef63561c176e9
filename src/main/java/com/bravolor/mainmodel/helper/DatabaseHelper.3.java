package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static String[] alphaArray;
    private static String[] alphaArraySecondLanguage;
    private static String[] alphaArrayBothLanguage;
    private Context context;

    public static String ASC = "ASC";
    public static String DESC = "DESC";

    /**
     * Returns the id of the item that comes after, before or at random relative to currentId
     * within the chosen sources. It returns -1 when the query fails or nothing matches. Next and
     * previous wrap around at the ends of the order.
     */
    public int generateId(List<WordGenerator.SourceItem> sourceItems, WordGeneratorManager.ACTION_TYPE type, int currentId) {

        // Each source is looked up with indexOf using a probe item of that type. A source not in
        // the list stays null and adds no clause.
        int index = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
        WordGenerator.SourceItem allItem = null;
        if (index > -1) {
            allItem = sourceItems.get(index);
        }

        WordGenerator.SourceItem favoriteItem = null;
        index = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
        if (index > -1) {
            favoriteItem = sourceItems.get(index);
        }

        WordGenerator.CustomSourceItem bookmarkItem = null;
        index = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK));
        if (index > -1) {
            // Bookmark, history and category entries are cast to their subclasses, so the list
            // must hold those subclasses for these types.
            bookmarkItem = (WordGenerator.CustomSourceItem) sourceItems.get(index);
        }

        WordGenerator.HistorySourceItem historyItem = null;
        index = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY));
        if (index > -1) {
            historyItem = (WordGenerator.HistorySourceItem) sourceItems.get(index);
        }

        WordGenerator.SourceItem noteItem = null;
        index = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
        if (index > -1) {
            noteItem = sourceItems.get(index);
        }

        WordGenerator.CustomSourceItem categoryItem = null;
        index = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));
        if (index > -1) {
            categoryItem = (WordGenerator.CustomSourceItem) sourceItems.get(index);
        }

        int sourceDescType = Configuration.getLastDescriptionSource(context);

        String query, baseQuery, sortColumn = "ii_i_id";
        String sortType = ASC;
        List<String> joinClauses = new ArrayList<>();
        List<String> whereClauses = new ArrayList<>();
        List<String> exceptClauses = new ArrayList<>();
        List<String> additionalClauses = new ArrayList<>();
        List<String> sortClauses = new ArrayList<>();

        List<String> selectColumns = new ArrayList<>();

        // The ALL source overrides every other source; the rest are used only when it is absent.
        if (allItem != null) {
            String symbol = ">";
            if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) symbol = "<";

            whereClauses.add("( ii_i_id" + symbol + currentId + " )");
            // Language 2 means both languages, so no language filter is added.
            if (allItem.language != 2) {
                additionalClauses.add(" ii_lang = " + allItem.language + " ");
            }
        } else {
            // Here each selected source's membership test goes to additionalClauses, joined with
            // OR, so an item qualifies if it is in any of them. Position tests go to whereClauses,
            // joined with AND.
            if (favoriteItem != null) {
                joinClauses.add(" LEFT JOIN favorite ON f_i_id = ii_i_id ");
                additionalClauses.add(" ii_fav = 1 ");
                // Each branch checks a different sourceDescType, so at most one source sets the
                // stored sort column, sort type and position test.
                if (sourceDescType == 3) {
                    sortColumn = Configuration.getLastValue(context, "last_favorite_sort_column", "f_id");
                    sortType = Configuration.getLastValue(context, "last_favorite_sort_type", DESC);
                    // This picks items beyond the current one in display order: for next, ">" when
                    // ascending and "<" when descending; previous flips both. For example, DESC on
                    // f_id with next gives "f_id < (current item's f_id)".
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) symbol = "<";
                    } else {
                        if (!sortType.equals(ASC)) symbol = "<";
                    }

                    // Other stored columns add no position test. If no source adds one, the
                    // ii_i_id fallback below applies while sorting stays on the stored column.
                    if (sortColumn.equals("f_id"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM favorite" +
                                " WHERE f_i_id = " + currentId + ") )");
                    else if (sortColumn.equals("ii_i_title"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM items_info" +
                                " WHERE ii_i_id = " + currentId + ") )");

                } else {
                    sortColumn = "ii_i_id";
                }
            }

            if (noteItem != null) {
                joinClauses.add(" LEFT JOIN note ON n_i_id = ii_i_id ");
                additionalClauses.add(" ii_note = 1 ");
                if (sourceDescType == 8) {
                    sortColumn = Configuration.getLastValue(context, "last_note_sort_column", "n_updated_date");
                    sortType = Configuration.getLastValue(context, "last_note_sort_type", DESC);
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) symbol = "<";
                    } else {
                        if (!sortType.equals(ASC)) symbol = "<";
                    }
                    if (sortColumn.equals("n_updated_date"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM note" +
                                " WHERE n_i_id = " + currentId + ") )");
                    else if (sortColumn.equals("ii_i_title"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM items_info" +
                                " WHERE ii_i_id = " + currentId + ") )");
                }
            }

            if (bookmarkItem != null) {
                joinClauses.add(" lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ");
                if (bookmarkItem.set != null && bookmarkItem.set.size() > 0) {
                    // -1 in the set stands for all bookmarks; otherwise each listed bookmark id is
                    // one OR alternative. A null or empty set also means all bookmarks.
                    if (bookmarkItem.set.indexOf(-1) > -1) {
                        additionalClauses.add(" bi_b_id IS NOT NULL ");
                    } else {
                        for (Integer item : bookmarkItem.set) {
                            additionalClauses.add(" bi_b_id = " + item.intValue() + " ");
                        }
                    }
                } else {
                    additionalClauses.add(" bi_b_id IS NOT NULL ");
                }

                if (sourceDescType == 5) {

                    sortColumn = Configuration.getLastValue(context, "last_bookmark_sort_column", "bi_created_date");
                    sortType = Configuration.getLastValue(context, "last_bookmark_sort_type", DESC);
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) symbol = "<";
                    } else {
                        if (!sortType.equals(ASC)) symbol = "<";
                    }
                    // The position is read from the last viewed bookmark, since the same item may
                    // sit in several bookmarks.
                    int bookmarkId = Configuration.getLastBookmarkSource(context);
                    if (sortColumn.equals("bi_id"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM bookmark_items" +
                                " WHERE bi_i_id = " + currentId + " AND bi_b_id = " + bookmarkId + ") )");
                    else if (sortColumn.equals("ii_i_title"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM items_info" +
                                " WHERE ii_i_id = " + currentId + ") )");
                }
            }

            if (historyItem != null) {
                String dateSelectQuery;

                WordGenerator.HISTORY_SELECT_TYPE selectType = historyItem.historySelectType;

                if (selectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
                    // Windows are counted back from now in milliseconds and converted to seconds
                    // to match hi_created_date: 86400000 ms is one day, 604800000 is 7 days,
                    // 2592000000 is 30 days.
                    int todayDate = (int) ((System.currentTimeMillis() - 86400000L) / 1000L);
                    dateSelectQuery = " hi_created_date >  " + todayDate + " ";
                } else if (selectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
                    int weekDate = (int) ((System.currentTimeMillis() - 604800000L) / 1000L);
                    dateSelectQuery = " hi_created_date >  " + weekDate + " ";
                } else if (selectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
                    int monthDate = (int) ((System.currentTimeMillis() - 2592000000L) / 1000L);
                    dateSelectQuery = " hi_created_date >  " + monthDate + " ";
                } else {
                    // This matches any item with at least one history row, since the LEFT JOIN
                    // leaves hi_id null otherwise.
                    dateSelectQuery = " hi_id IS NOT NULL ";
                }
                if (sourceDescType == 2) {
                    sortColumn = Configuration.getLastValue(context, "last_history_sort_column", "hi_created_date");
                    sortType = Configuration.getLastValue(context, "last_history_sort_type", DESC);
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) symbol = "<";
                    } else {
                        if (!sortType.equals(ASC)) symbol = "<";
                    }
                    // The current item's view count is counted straight from history because the
                    // joined subquery excludes currentId.
                    if (sortColumn.equals("viewcount")) {
                        // Equal view counts are ordered by the latest access date
                        whereClauses.add(" (viewcount" + symbol + " (SELECT count(*) FROM history" +
                                " hh  WHERE hh.hi_i_id = " + currentId + " ) OR ( viewcount = (SELECT count(*) FROM history" +
                                " hh  WHERE hh.hi_i_id = " + currentId + " )  AND hi_created_date" + symbol + " (SELECT hi_created_date FROM history" +
                                " hh where hh.hi_i_id = " + currentId + " ORDER BY hh.hi_created_date DESC LIMIT 1)) ) ");
                        // The tie-break runs in the same direction as the primary sort, matching
                        // the OR branch of the condition above. It stays after the primary clause,
                        // which is inserted at index 0 below.
                        sortClauses.add(" hi_created_date " + (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");

                    } else if (sortColumn.equals("hi_created_date")) {
                        whereClauses.add(" hi_created_date" + symbol + " (" + "SELECT hi_created_date FROM " +
                                          "history hh WHERE hh.hi_i_id = " + currentId + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    }
                }

                additionalClauses.add(dateSelectQuery);

                // History is grouped per item so each item joins once, with viewcount being its
                // number of history rows. The current item is excluded from the grouping, so the
                // current item itself never gets a history row from this join.
                joinClauses.add(" LEFT JOIN (SELECT hi_id," +
                                                        "hi_i_id, " +
                                                        "hi_created_date, " +
                                                        "count(*) viewcount FROM " +
                                                        "history WHERE " +
                                                        "hi_i_id != " + currentId + " GROUP BY " +
                                                        "hi_i_id ORDER BY hi_created_date) ON " +
                                    "hi_i_id = ii_i_id ");
            }

            if (categoryItem != null) {
                if (categoryItem.set != null) {
                    // Negative category ids are skipped; a null or all-negative set adds no
                    // category filter.
                    for (int item: categoryItem.set) {
                        if (item > -1) {
                            additionalClauses.add(" ii_col_int_2 = " + item + " ");
                        }
                    }
                }

                // Category-sourced descriptions are walked in plain id order.
                if (sourceDescType == 1) {
                    sortType = ASC;
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) symbol = "<";

                    whereClauses.add("( ii_i_id" + symbol + currentId + " )");
                    sortColumn = "ii_i_id";
                }
            }
        }

        // With no position test from any source, step by id so the result still moves away from
        // currentId.
        if (whereClauses.size() == 0) {
            String symbol = ">";
            if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) symbol = "<";

            whereClauses.add("( ii_i_id" + symbol + currentId + " )");
        }

        // The primary sort goes first. Previous reverses the direction so LIMIT 1 returns the
        // nearest earlier item rather than the first of the whole list.
        sortClauses.add(0, " " + sortColumn + " " + ((type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");

        baseQuery = "SELECT ii_i_id, ii_i_title" +
                (selectColumns.isEmpty() ? "" : ", " + TextUtils.join(",", selectColumns)) +
                " FROM items_info" + TextUtils.join(" ", joinClauses);

        // Random ignores position tests. The current item is excluded only when some source
        // condition exists.
        if (type == WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM) {
            query = baseQuery +
                    (additionalClauses.isEmpty() ? "" : " WHERE (" + TextUtils.join(" OR ", additionalClauses) + ") AND ii_i_id != " + currentId + " ") +
                    TextUtils.join(" ", exceptClauses);

            query += " ORDER BY random() LIMIT 1";
        } else if (type == WordGeneratorManager.ACTION_TYPE.TYPE_NEXT) {
            String conditionsQuery = (additionalClauses.isEmpty() ? "" : "(" + TextUtils.join(" OR ", additionalClauses) + ") AND ");

            String query1 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + (whereClauses.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", whereClauses) + " ") + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            String query2 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            // When nothing follows the current item, wrap around to the first one
            query = "SELECT * FROM (" + query1 + ") UNION ALL SELECT * FROM (" + query2 + ") LIMIT 1";
        } else {
            // Previous mirrors next. query1 finds the nearest earlier item; when there is none,
            // query2 drops the position test and, with the reversed order, returns the last item,
            // wrapping around.
            String conditionsQuery = (additionalClauses.isEmpty() ? "" : "(" + TextUtils.join(" OR ", additionalClauses) + ") AND ");

            String query1 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + (whereClauses.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", whereClauses) + " ") + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            String query2 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            query = "SELECT * FROM (" + query1 + ") UNION ALL SELECT * FROM (" + query2 + ") LIMIT 1";
        }

        Cursor cursor = null;

        SQLiteDatabase db = this.getReadableDatabase();

        Log.v("devname", "devname: query: " + query);

        try {
            cursor = db.rawQuery(query, null);
        } catch ( SQLiteException exception ) {
            Crashlytics.logException(exception);
        }

        // A failed query is logged and reported as -1, the same as no match.
        if (cursor == null) return -1;

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            } else {
                return -1;
            }
        } catch (Exception e) {
            // A read error is logged and falls through to -1; the cursor is closed on every path.
            Crashlytics.logException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Builds the letter headers. In two-language mode the primary language picks the alphabet: 0
     * the first, 1 the second, anything else the combined one. Otherwise it uses the first. The
     * chosen array must be set, or this throws.
     */
    public List<DictItem> getAlphaItems() {
        this.getReadableDatabase();
        List<DictItem> items = new ArrayList<>();
        DictItem item;

        boolean showFirstLanguageAlpha = false;
        boolean showSecondLanguageAlpha = false;
        boolean showBothLanguageAlpha = false;

        if (Configuration.isTwoLanguageSupport(context)) {
            int languageType = Configuration.getPrimaryLanguageType(context);
            if ( languageType == 0 ) {
                showFirstLanguageAlpha = true;
            } else if ( languageType == 1 ) {
                showSecondLanguageAlpha = true;
            } else {
                showBothLanguageAlpha = true;
            }
        } else {
            showFirstLanguageAlpha = true;
        }

        if ( showFirstLanguageAlpha ) {
            for (int i = 0; i < alphaArray.length; i++) {
                item = new DictItem();
                item.title = alphaArray[i];
                // Header ids are the negated position (0, -1, -2, ...); TYPE_ALPHA marks them as
                // headers.
                item.id = -i;
                item.type = DictItem.TYPE_ALPHA;
                items.add(item);
            }
        }

        if ( showSecondLanguageAlpha ) {
            for (int i = 0; i < alphaArraySecondLanguage.length; i++) {
                item = new DictItem();
                item.title = alphaArraySecondLanguage[i];
                item.id = -i;
                item.type = DictItem.TYPE_ALPHA;
                items.add(item);
            }
        }

        if ( showBothLanguageAlpha ) {
            for (int i = 0; i < alphaArrayBothLanguage.length; i++) {
                item = new DictItem();
                item.title = alphaArrayBothLanguage[i];
                item.id = -i;
                item.type = DictItem.TYPE_ALPHA;
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Returns null when no bookmark has this id; the id is bound as a query argument.
     */
    public Bookmark getBookmark(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Bookmark bookmark = null;
        Cursor cursor = null;

        try {
            String selectQuery = "SELECT * FROM bookmarks" +
                    " WHERE b_id=?";
            cursor = db.rawQuery(selectQuery, new String[]{"" + id});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                bookmark = new Bookmark();
                bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                bookmark.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmark;
    }

    /**
     * Lists the items of one bookmark, newest entry first by bi_id. On a query error it reports
     * through databaseErrorOccured and returns an empty list.
     */
    public List<DictItem> getBookmarkItems(int bookmarkId) {
        List<DictItem> items = new ArrayList<>();
        DictItem item;
        Cursor cursor = null;

        // "ii_i_id IS NOT NULL" drops bookmark entries whose item has no items_info row. The
        // category join is added only in category mode.
        String selectQuery = " SELECT * FROM bookmark_items" +
                " LEFT JOIN items_info ON bi_i_id=ii_i_id" +
                (Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ") +
                " WHERE ii_i_id IS NOT NULL  AND bi_b_id = " + bookmarkId +
                " ORDER BY bi_id DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        boolean missingTable = false;

        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch ( SQLiteException exception ) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
            // A missing table is recognised by the message prefix and passed on to
            // databaseErrorOccured.
            if ( exception.getMessage().substring(0,14).equals( "no such table:" ) ) {
                missingTable = true;
            }
            databaseErrorOccured( missingTable );
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;
                    // ii_lang is read only with two-language support; otherwise the language is 0.
                    item.lang = (Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0);
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    // Nullable flag columns count as false unless they hold 1.
                    item.isEdited = (!cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1);
                    item.isAdded = (!cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1);
                    item.hasNote = (!cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1);
                    // The c_ columns exist only when the category join was added, so the same flag
                    // guards reading them. A null c_id means the item has no category.
                    if ( Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id")) ) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = (!cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1);
                    }
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }
}
