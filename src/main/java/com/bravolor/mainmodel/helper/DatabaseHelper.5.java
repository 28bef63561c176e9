package com.bravolor.mainmodel.helper;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import java.util.ArrayList;
import java.util.List;

/**
 * Database Helper is for managing all levels of Databases (SqLite Databases)
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * These strings are concatenated directly into ORDER BY clauses.
     */
    public static String ASC = "ASC";
    public static String DESC = "DESC";

    private Context context;

    /**
     * Get favorite Dict item list
     * @param offset
     * @param limit
     * @return
     */
    public List<DictItem> getFavorities(int offset, int limit) {
        // The query returns up to one page of favorites with their item data and, in category
        // mode, their category. The order comes from the stored favorite sort type.
        List<DictItem> itemsList = new ArrayList<>();
        boolean twoLang = Configuration.isTwoLanguageSupport(context);
        String query = " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
        if (Configuration.isCategoryModeEnabled(context)) {
            query += " LEFT JOIN category ON ii_col_int_2 = c_id";
        }
        // With the LEFT JOIN, a favorite whose item row no longer exists has a NULL ii_i_id, and
        // this drops it.
        query += " WHERE ii_i_id IS NOT NULL ";

        int sortType = Configuration.getFavoriteSortType(context);
        String orderBy = " ORDER BY f_created_date DESC ";

        if( sortType == 3){
            orderBy = " ORDER BY ii_i_title ASC ";
        }
        else if( sortType == 2 ){
            orderBy = " ORDER BY ii_i_title DESC ";

        }else if( sortType == 1 ){
            orderBy = " ORDER BY f_created_date ASC ";

        }
        query += orderBy;
        // This uses SQLite's "LIMIT offset, count" form, and a limit of zero or less falls back to
        // 100. For example, offset 200 with limit 0 gives "LIMIT 200, 100", which is rows 201 to
        // 300.
        query += " LIMIT " + offset + ", " + (limit > 0 ? limit : 100);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // Only the first 14 characters of the message are compared to the "no such table:"
            // prefix. That case passes true to databaseErrorOccured, and every other SQLite error
            // passes false.
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            // A failed query yields an empty list instead of an exception, so callers cannot tell
            // a failure from having no favorites.
            return itemsList;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem dictItem = new DictItem();
                    dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    dictItem.type = DictItem.TYPE_FROMDB;
                    // ii_lang is read only with two-language support; otherwise lang is 0.
                    dictItem.lang = twoLang ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    dictItem.favorite = 1;
                    // Stored dates can be in seconds or in milliseconds. Any value above
                    // Integer.MAX_VALUE is taken as milliseconds and divided by 1000 so it fits an
                    // int of seconds. For example, 1,500,000,000,000 becomes 1,500,000,000, while
                    // 1,500,000,000 is read as is.
                    dictItem.favoriteDate = cursor.getLong(cursor.getColumnIndex("f_created_date")) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex("f_created_date"))/1000)
                            : cursor.getInt(cursor.getColumnIndex("f_created_date"));
                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                    // Category columns exist only when the category join was added, so both
                    // conditions must hold before they are read.
                    if(Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))) {
                        dictItem.categoryItem = new CategoryItem();
                        dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }
                    itemsList.add(dictItem);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed whether or not reading a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return itemsList;
    }

    /**
     * Get favorite Dict item list with order
     * @param offset
     * @param limit
     * @param sortType
     * @return
     */
    public List<DictItem> getFavorities(int offset, int limit, int sortType) {
        // This works like the other overload, but the sort comes from the argument and is saved
        // for later.
        List<DictItem> itemsList = new ArrayList<>();
        boolean twoLang = Configuration.isTwoLanguageSupport(context);
        String query = " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
        if (Configuration.isCategoryModeEnabled(context)) {
            query += " LEFT JOIN category ON ii_col_int_2 = c_id";
        }
        query += " WHERE ii_i_id IS NOT NULL ";
        String sortTypeStr = ASC;
        // This overload orders by f_id, the insertion order. The overload without sortType orders
        // by f_created_date instead.
        String sortColumnStr = "f_id";

        if( sortType == 3){
            sortColumnStr = "ii_i_title";
            sortTypeStr = ASC;
        }
        else if( sortType == 2 ){
            sortColumnStr = "ii_i_title";
            sortTypeStr = DESC;
        }else if( sortType == 1 ){
            sortColumnStr = "f_id";
            sortTypeStr = ASC;
        }else if( sortType == 0 ){
            sortColumnStr = "f_id";
            sortTypeStr = DESC;
        }else{
            sortColumnStr = "f_id";
            sortTypeStr = DESC;
        }
        // The chosen column and direction are stored under these keys before the query runs, so
        // they are saved even if the query fails.
        Configuration.setLastValue(context, "last_favorite_sort_column", sortColumnStr);
        Configuration.setLastValue(context, "last_favorite_sort_type", sortTypeStr);
        query += " ORDER BY " + sortColumnStr + " " + sortTypeStr;
        query += " LIMIT " + offset + ", " + (limit > 0 ? limit : 100);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return itemsList;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem dictItem = new DictItem();
                    dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    dictItem.type = DictItem.TYPE_FROMDB;
                    dictItem.lang = twoLang ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    dictItem.favorite = 1;
                    dictItem.favoriteDate = cursor.getLong(cursor.getColumnIndex("f_created_date")) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex("f_created_date")) / 1000)
                            : cursor.getInt(cursor.getColumnIndex("f_created_date"));
                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                    if(Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))) {
                        dictItem.categoryItem = new CategoryItem();
                        dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }
                    itemsList.add(dictItem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return itemsList;
    }

    /**
     * Get the number of items in history
     * @param maxDate
     * @return
     */
    public int getHistoryCountByDate(int maxDate) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            String query = "SELECT * FROM history";
            query += " LEFT JOIN items_info";
            query += " ON hi_i_id = ii_i_id";
            query += " WHERE ii_i_id IS NOT NULL ";

            // A maxDate of zero or less applies no date filter. Otherwise only entries strictly
            // newer than maxDate are counted.
            if( maxDate > 0 ){
                query += " AND hi_created_date > " + maxDate;
            }
            query += " GROUP BY hi_i_id";
            cursor = db.rawQuery(query, null);
            // With GROUP BY hi_i_id the cursor has one row per distinct item, so this counts items
            // rather than history entries.
            return cursor.getCount();
        }finally {

            if( cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
        }
    }

    /**
     * Find the history item's id
     * @param limit
     * @param maxDate
     * @param random
     * @return
     */
    public List<Integer> getHistoryItemsId(int limit, int maxDate, int random) {
        // This returns the ids of distinct items in history, optionally only recent ones, in
        // random or most-recent order.
        List<Integer> items = new ArrayList<>();
        String query = "SELECT * FROM history";
        query += " LEFT JOIN items_info";
        query += " ON hi_i_id = ii_i_id";
        query += " WHERE ii_i_id IS NOT NULL ";
        // Same date rule as in the count: zero or less means no filter, otherwise entries must be
        // strictly newer.
        if( maxDate > 0 ){
            query += " AND hi_created_date > " + maxDate;
        }
        query += " GROUP BY hi_i_id";
        query += " ";

        // Only 1 selects random order; any other value orders by most recent history entry first.
        if( random == 1 ){
            query += " ORDER BY RANDOM()";
        }else{
            query += " ORDER BY hi_id DESC ";
        }

        // A limit of zero or less adds no LIMIT clause, so every matching item id is returned. The
        // favorite queries default to 100 instead.
        query += limit > 0 ? " LIMIT " + limit : "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return items;

        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    items.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Get history item list with order
     * @param sortType
     * @param offset
     * @return
     */
    public List<DictItem> getHistoryV2(int sortType, int offset) {
        // The query returns one entry per viewed item with its view count, a page of 100 at a
        // time.
        List<DictItem> itemsList = new ArrayList<>();
        String query;
        // Rows are grouped per item, so viewcount is the number of history rows for that item.
        // Bare columns such as hi_id and hi_created_date come from one row of each group, as
        // SQLite picks it. They are not guaranteed to be that item's latest visit.
        query = " SELECT *, count(*) viewcount FROM history";
        query += " LEFT JOIN items_info";
        query += " ON hi_i_id=ii_i_id";
        if (Configuration.isCategoryModeEnabled(context)) {
            query += " LEFT JOIN category ON ii_col_int_2 = c_id ";
        } else {
            query += " ";
        }
        // This filters on the title rather than the id. It drops both missing items and items
        // without a title.
        query += " WHERE ii_i_title IS NOT NULL ";
        query += " GROUP BY hi_i_id ";
        String sortTypeStr = DESC;
        String sortColumnStr =  "hi_id";

        if( sortType == 3){
            sortColumnStr = "viewcount";
            sortTypeStr = ASC;
        }
        else if( sortType == 2 ){
            sortColumnStr = "viewcount";
            sortTypeStr = DESC;
        }else if( sortType == 1 ){
            sortColumnStr = "hi_id";
            sortTypeStr = ASC;
        }else if( sortType == 0 ){
            sortColumnStr = "hi_id";
            sortTypeStr = DESC;
        }else{
            sortColumnStr = "hi_id";
            sortTypeStr = DESC;
        }
        // hi_id in the same direction is a tiebreaker, which keeps items with equal view counts in
        // a stable order across pages.
        query += " ORDER BY " + sortColumnStr + " " + sortTypeStr + ", hi_id " + sortTypeStr;

        Configuration.setLastValue(context, "last_history_sort_column", sortColumnStr);
        Configuration.setLastValue(context, "last_history_sort_type", sortTypeStr);
        // The page size is always 100, and offset selects the page.
        query += " LIMIT " + offset + " , 100";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return itemsList;

        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    HistoryItem dictItem = new HistoryItem();
                    dictItem.createdDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex("hi_created_date"))/1000)
                            : cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    dictItem.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    dictItem.viewCount = cursor.getInt(cursor.getColumnIndex("viewcount"));
                    dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    dictItem.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    // A NULL ii_fav is treated as 0.
                    dictItem.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                    // This checks c_id, so an item whose category row is missing gets no
                    // categoryItem.
                    if(Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                        dictItem.categoryItem = new CategoryItem();
                        dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }
                    itemsList.add(dictItem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return itemsList;
    }

    /**
     * Get DictItem object
     * @param id
     * @param loadBookmarks
     * @param deepLoad
     * @return
     */
    public DictItem getItem(int id, boolean loadBookmarks, boolean deepLoad) {
        // The method loads a full item with its body, flags, category and, on request, bookmarks.
        // It returns null if the id is not found.
        log("open item id: " + id);
        boolean twoLang = Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        DictItem dictItem = null;
        try {

            String query = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id LEFT JOIN edit ON ii_i_id=e_i_id";
            if (Configuration.isCategoryModeEnabled(context)) {
                query += " LEFT JOIN category ON ii_col_int_2 = c_id ";
            } else {
                query += " ";
            }
            query += " WHERE ii_i_id=?";

            cursor = db.rawQuery(query, new String[]{"" + id});
            // Only the first row is read, even if the joins return several rows for this id.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                dictItem = new DictItem();
                dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                dictItem.lang = twoLang ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                dictItem.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                // Edited items take their body from the edit table's e_desc, and others take it
                // from i_body.
                if( dictItem.isEdited ){
                    dictItem.body = cursor.getBlob(cursor.getColumnIndex("e_desc"));
                }else {
                    dictItem.body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                }
                if(Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    dictItem.categoryItem = new CategoryItem();
                    dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                }
                if (loadBookmarks) {
                    // Bookmarks are fetched by a separate query while this cursor is still open.
                    dictItem.bookmarkList = getItemBookmarks(id);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dictItem;
    }

    /**
     * Find a DictItem by its exact title; only the id is loaded
     * @param title
     * @param loadBookmarks
     * @param deepLoad
     * @return
     */
    public DictItem getItem(String title, boolean loadBookmarks, boolean deepLoad) {
        boolean twoLang = Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        DictItem dictItem = null;
        try {
            // The title must match exactly and also have the same character length. This keeps a
            // collation that treats strings of different lengths as equal from producing a match.
            // Only ii_i_id is loaded into the returned item.
            String query = "SELECT * FROM items_info WHERE ii_i_title = ? AND LENGTH(ii_i_title)=LENGTH(?)";
            cursor = db.rawQuery(query, new String[]{title, title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                dictItem = new DictItem();
                dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dictItem;
    }

    /**
     * Get bookmarks of an item
     * @param id
     * @return
     */
    public List<Bookmark> getItemBookmarks(int id) {
        List<Bookmark> bookmarkList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Bookmark links are returned newest first by bi_id.
            cursor = db.rawQuery("SELECT * FROM bookmark_items LEFT JOIN bookmarks ON bookmark_items.bi_b_id=bookmarks.b_id WHERE bookmark_items.bi_i_id= ? " + " ORDER BY bookmark_items.bi_id " + DESC, new String[]{"" + id});
            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmarkItem = new Bookmark();
                    bookmarkItem.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmarkItem.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmarkItem.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmarkList.add(bookmarkItem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarkList;
    }

    /**
     * Find item's history record
     * @param id
     * @return
     */
    public List<HistoryItem> getItemHistoryV2(int id) {
        List<HistoryItem> historyItemArrayList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {

            String query = "SELECT * FROM history";
            query += " WHERE hi_i_id= ?";
            // History rows are returned newest first.
            query += " ORDER BY hi_created_date " + DESC;

            cursor = db.rawQuery(query, new String[]{"" + id});
            if (cursor.moveToFirst()) {
                do {
                    HistoryItem historyItem = new HistoryItem();
                    historyItem.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    historyItem.createdDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex("hi_created_date"))/1000)
                            : cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    historyItemArrayList.add(historyItem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return historyItemArrayList;
    }

    /**
     * Get an item's notes if there is any
     * @param itemId
     * @return
     */
    public NoteItem getItemNote(int itemId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        NoteItem noteItem = null;
        try {
            cursor = db.rawQuery("SELECT * FROM note WHERE n_i_id=?", new String[]{"" + itemId});
            // Only the first note row for the item is used, and null means the item has no note.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                noteItem = new NoteItem();
                noteItem.setItemId(itemId);
                noteItem.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                noteItem.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                noteItem.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                // Note dates are read as plain ints, without the millisecond check used for
                // history and favorites.
                noteItem.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                noteItem.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return noteItem;
    }

}
