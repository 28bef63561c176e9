package com.bravolor.mainmodel.helper;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read queries over bookmarks, favorites and categories. Most list queries catch SQLiteException,
 * report it, flag whether a table was missing, and return an empty result.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Used for the Configuration lookups that shape the bookmark query and its per-bookmark
	 * sorting.
	 */
	private Context context;

    public List<Integer> getBookmarkItemsId(List<Integer> bookmarkIds, int librarySize, int sortByDate) {
        List<Integer> itemIds = new ArrayList<>();
        String bookmarkIdsQuery = "";
        // An empty bookmarkIds list adds no filter, so items from every bookmark are returned.
        // Example: [3, 7] adds " AND bi_b_id IN (3,7)".
        if (bookmarkIds.size() > 0) {
            StringBuilder whereClause = new StringBuilder();

            for (Integer bookmarkId : bookmarkIds) {
                whereClause.append((whereClause.length() == 0 ? "" : ",") + bookmarkId);
            }
            bookmarkIdsQuery = " AND bi_b_id"
                    + " IN (" + whereClause.toString() + ")";
        }
        String query = " SELECT * FROM bookmark_items"
                + " LEFT JOIN items_info"
                + " ON bi_i_id = ii_i_id"
                + " WHERE ii_i_id IS NOT NULL "
                + bookmarkIdsQuery
                + " GROUP BY bi_i_id"
                + (sortByDate == 1 ? " ORDER BY RANDOM()" : " ORDER BY bi_b_id DESC, bi_id DESC")
                + (librarySize > 0 ? " LIMIT  " + librarySize : "");
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The tables may be missing, so the exception is caught and reported
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            String errorMsg = ex.getMessage();
            // "no such table:" is 14 characters, so this compares the message prefix and tells a
            // missing table apart from other SQLite errors.
            if (errorMsg.substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            // On a query error the caller gets an empty list, not an exception.
            return itemIds;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    itemIds.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return itemIds;
    }

    public List<Bookmark> getBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();
        // The LEFT JOIN keeps bookmarks without items; count(bi_id) skips the NULL item columns,
        // so such a bookmark gets itemsCount 0.
        String query = "SELECT *, count(bi_id) itemsCount, " +
                "CASE WHEN bi_created_date IS NULL THEN b_created_date"
                + " ELSE bi_created_date END AS date_for_order  FROM "
                + "bookmarks LEFT JOIN bookmark_items ON "
                + "b_id=bi_b_id GROUP BY b_id"
                + " ORDER BY date_for_order DESC";

        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmark.itemsCount = cursor.getInt(cursor.getColumnIndex("itemsCount"));
                    bookmark.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                    // bi_created_date is a bare column in a grouped query, so which of the
                    // bookmark's items it comes from is not fixed by the query.
                    bookmark.updateDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    bookmarks.add(bookmark);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmarks;
    }

    public List<Bookmark> getBookmarks(int itemId){
        List<Bookmark> bookmarks = new ArrayList<>();
        // Returns the bookmarks holding the given item, in the order the item was added to them
        // (bi_id ascending).
        String query = "SELECT b_id,b_color FROM "
                + "bookmark_items LEFT JOIN bookmarks ON "
                        + "b_id=bi_b_id"
                + " WHERE bi_i_id ="+itemId
                + " ORDER BY bi_id ASC";

        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmarks.add(bookmark);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmarks;
    }

    public List<Bookmark> getBookmarks(List<Integer> bookmIds){
        List<Bookmark> bookmarks = new ArrayList<>();
        // SQLite accepts an empty IN list, so an empty bookmIds yields no rows.
        String query = "SELECT b_id,b_color,b_title"
                + " FROM bookmarks WHERE "
                        + "b_id IN ("+ TextUtils.join(",", bookmIds)+")";

        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmarks.add(bookmark);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarks;
    }

    public Map<Bookmark, List<DictItem>> getBookmarks(boolean isRemoveSearchAddedItems) {
        // LinkedHashMap keeps bookmarks in first-seen row order, which is b_created_date
        // descending.
        Map<Bookmark, List<DictItem>> dataSet = new LinkedHashMap<>();
        boolean isTwoLanguageSupport = Configuration.isTwoLanguageSupport(context);
        String query = " SELECT * FROM bookmarks"
                + " LEFT JOIN bookmark_items"
                + " ON b_id=bi_b_id"
                + " LEFT JOIN items_info"
                + " ON bi_i_id=ii_i_id"
                + (Configuration.isCategoryModeEnabled(context).booleanValue() ? " LEFT JOIN category ON "
                + "ii_col_int_2 = c_id " : " ")
                + " WHERE ii_i_id IS NOT NULL "
                + " ORDER BY b_created_date DESC ,bi_created_date DESC";

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The tables may be missing, so the exception is caught and reported
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            String errorMsg = ex.getMessage();
            if (errorMsg.substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return dataSet;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));

                    DictItem item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;
                    // ii_lang is read only with two-language support; otherwise every item gets
                    // language 0.
                    item.lang = isTwoLanguageSupport ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded  = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    // c_id, c_title and c_icon only exist when the category join was added, so the
                    // same flag must guard these reads.
                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            CategoryItem categoryItem = new CategoryItem();
                            item.categoryItem = categoryItem;
                            categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                            categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                            categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                        }
                    }

                    // The lookup key is a Bookmark carrying only its id, so title, color and
                    // createDate are read only on the first row seen for each bookmark.
                    if (dataSet.containsKey(bookmark)) {
                        if (item.title != null) {
                            if (!isRemoveSearchAddedItems || !item.isAdded) {
                                dataSet.get(bookmark).add(item);
                            }

                        }
                    } else {
                        bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                        bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                        bookmark.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));

                        List<DictItem> items = new ArrayList<DictItem>();
                        if (item.title != null) {
                            if (!isRemoveSearchAddedItems || !item.isAdded) {
                                items.add(item);
                            }
                        }
                        // A bookmark is still put in the map when its first item is filtered out,
                        // so it can map to an empty list.
                        dataSet.put(bookmark, items);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Each list is re-sorted by that bookmark's configured order type, replacing the
        // bi_created_date order from the query.
        for (Bookmark bookmark: dataSet.keySet()) {
            Collections.sort(dataSet.get(bookmark), Helper.getComparator(Configuration.getBookmarkOrderType(bookmark.id, context)));
        }
        return dataSet;
    }


    public List<Bookmark> getBookmarksWithCountOut(boolean won, int itemId) {
        List<Bookmark> bookmarks = new ArrayList<>();

        // Returns bookmarks that do not yet contain itemId, including empty ones, with each
        // bookmark's total item count.
        String query = " SELECT *, count(bookmark_items.bi_id) as COUNT "
                + " FROM bookmarks"
                + " LEFT JOIN bookmark_items"
                + " ON bookmarks.b_id = bookmark_items.bi_b_id"
                + " WHERE bookmark_items.bi_b_id is NULL "
                + " OR bookmark_items.bi_b_id not in "
                + "(SELECT bookmark_items.bi_b_id"
                + " FROM bookmark_items WHERE bookmark_items.bi_i_id =?) "
                + " GROUP BY b_id"
                + " ORDER BY b_created_date DESC";

        SQLiteDatabase database = getReadableDatabase();

        // itemId is bound to the single ? in the subquery.
        Cursor cursor = database.rawQuery(query, new String[]{""+itemId});
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmark.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                    bookmark.itemsCount = cursor.getInt(cursor.getColumnIndex("COUNT"));
                    bookmarks.add(bookmark);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmarks;
    }

    public List<DictItem> getCategories(CategoryItem categoryItem) {
        List<DictItem> categories = new ArrayList<>();
        // Lists the direct children of the given category by their parent id.
        String query = "SELECT * FROM category WHERE c_p_id=" + categoryItem.id + ";";
	    SQLiteDatabase database = getReadableDatabase();
	    Cursor cursor = null;
	    try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            String errorMsg = ex.getMessage();
            if (errorMsg.substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return categories;
        }
		try {
            if (cursor.moveToFirst()) {
                // New and updated categories go to the front of the list
                int newIndex = 0;
                do {
                    CategoryItem item = new CategoryItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index_1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index_2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.folderCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = !cursor.isNull(cursor.getColumnIndex("c_is_new")) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = !cursor.isNull(cursor.getColumnIndex("c_is_updated")) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.type = DictItem.TYPE_CATEGORY;
                    // New or updated categories are inserted at newIndex and the rest appended,
                    // keeping query order within each group. Example: rows A(new), B, C(updated)
                    // give [A, C, B].
                    if (item.isNew || item.isUpdated) {
                        categories.add(newIndex++, item);
                    } else {
                        categories.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return categories;
    }

    public List<CategoryItem> getCategories(List<Integer> categoryIds) {
        List<CategoryItem> categories = new ArrayList<>();
        // Rows come back in the order SQLite returns them, not the order of categoryIds.
        String query = "SELECT * FROM category WHERE "
                + "c_id IN ("+ TextUtils.join(",", categoryIds)+")";
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            String errorMsg = ex.getMessage();
            if (errorMsg.substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return categories;
        }
        try {
            if (cursor.moveToFirst()) {
                // New and updated categories go to the front of the list
                int newIndex = 0;
                do {
                    CategoryItem item = new CategoryItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index_1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index_2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.folderCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = !cursor.isNull(cursor.getColumnIndex("c_is_new")) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = !cursor.isNull(cursor.getColumnIndex("c_is_updated")) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.type = DictItem.TYPE_CATEGORY;
                    // Same front-placement rule as the single-category lookup: rows A(new), B,
                    // C(updated) give [A, C, B].
                    if (item.isNew || item.isUpdated) {
                        categories.add(newIndex++, item);
                    } else {
                        categories.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return categories;
    }

    public List<Integer> getFavoriteItemsId(int librarySize, int sortByDate) {
        List<Integer> favorites = new ArrayList<>();
        // Unlike bookmarks there is no grouping, so each favorite row yields one id.
        String query = " SELECT * FROM favorite"
                + " LEFT JOIN items_info"
                + " ON f_i_id=ii_i_id"
                + " WHERE ii_i_id IS NOT NULL "
                + (sortByDate == 1 ? " ORDER BY RANDOM()" : " ORDER BY f_id DESC ")
                + (librarySize > 0 ? " LIMIT " + librarySize : "");

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            String errorMsg = ex.getMessage();
            if (errorMsg.substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return favorites;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int itemId = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    favorites.add(itemId);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return favorites;
    }

  public int getFavoritesCount() {
        int favoritesCount = 0;
        // count(*) always yields one row, so an empty table gives 0.
        String query = "SELECT count(*) FROM favorite";
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        // An SQLiteException from this query reaches the caller, unlike the list queries above.
        try {
            cursor = database.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                favoritesCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
               }
        }
        return favoritesCount;
    }
}
