package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class DatabaseHelper extends SQLiteOpenHelper {

    public static String ASC = "ASC";
    public static String DESC = "DESC";

    private Context context;

    /**
     * New Version & FTS. Returns list of catagories if current catagory has sub-catagory
     * and the search text is empty.
     * Else returns list of words based on current catagory, field, search value
     *
     * @param text          Search text
     * @param itemId        Start position of the page
     * @param folderItem    Current folderItem
     * @param showOnlyWords flag to show only words and not folderItem
     * @return Returns list of catagories if current catagory has sub-catagory
     * Otherwise returns list of words based on current catagory, field, search value
     */
    public List<DictItem> getItems_v2(String text, int itemId, CategoryItem folderItem, boolean showOnlyWords) {
        String cleanedText = Helper.clearSearhText(text, context);

        if (folderItem != null && folderItem.folderCount > 0 && !showOnlyWords && cleanedText.isEmpty()) {
            if (itemId > 0) {
                return new ArrayList<>();
            } else {
                return getCategories(folderItem);
            }
        }

        // new search queries
        List<DictItem> items = new ArrayList<>();
        if (folderItem == null && !text.isEmpty() && cleanedText.isEmpty()) {
            return items;
        }

        List<String> whereItems = new ArrayList<>();

        if (Configuration.isTwoLanguageSupport(context)) {
            int primaryLang = Configuration.getPrimaryLanguageType(context);
            if (primaryLang == 0 || primaryLang == 1) {
                whereItems.add("ii_lang=" + primaryLang + " ");
            }
        }

        String placeholder1;
        if (Configuration.isCategoryModeEnabled(context)) {
            placeholder1 = "c_id, c_title,c_icon,c_index_1, ";
        } else {
            placeholder1 = " 9, 10, 11, 12, ";
        }
        String placeholder2;
        if (Configuration.isCategoryModeEnabled(context)) {
            placeholder2 = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        } else {
            placeholder2 = " ";
        }

        String baseQuery = "SELECT ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang, " + placeholder1 + "0";

        /* Following check added for Full Text Search. */
        String query;
        if (Configuration.isFulltextSearchEnabled(context)) {
            query = baseQuery + " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";
        } else {
            query = baseQuery + " FROM items_info";
        }
        query += placeholder2;

        // Applying folderItem filter to query (not for root)
        if (folderItem != null && folderItem != CategoryItem.root()) {
            if (folderItem.folderCount == 0) { // category without sub-categories: filter by its id
                whereItems.add("ii_col_int_2 = " + folderItem.id);
            } else {
                // category with sub-categories: filter by the index range of its subtree
                whereItems.add("c_index_1 > " + folderItem.index_1);
                whereItems.add("c_index_1 < " + folderItem.index_2);
            }
        }

        /* if Full Text Search.*/
        if (!cleanedText.isEmpty()) {
            String fieldName;
            if (Configuration.isFulltextSearchEnabled(context)) {
                fieldName = "i_title";
                whereItems.add(fieldName + " MATCH %s ");
            } else {
                fieldName = "ii_col_text_1";
                whereItems.add(fieldName + " LIKE %s ");
            }
        }

        query += (whereItems.size() > 0 ? ((" WHERE " + TextUtils.join(" AND ", whereItems))) : " ");

        if (!cleanedText.isEmpty()) {
            String temp;
            if (Configuration.isFulltextSearchEnabled(context)) {
                temp = Helper.getQueryFts3_v2(context, query, cleanedText);
            } else {
                temp = Helper.getQuery_v2(context, query, cleanedText);
            }
            query = temp;
        }

        // in category mode, matching categories are listed before the words
        if (Configuration.isCategoryModeEnabled(context) && folderItem != null
                && (folderItem == CategoryItem.root() || folderItem.folderCount > 0)) {

            String add = "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, " + 12
                    + ", 1 FROM category WHERE c_s_title LIKE '% " + cleanedText.replace("'", "''") + "%'";
            query = add + " UNION ALL " + query;

        }

        query += " LIMIT " + itemId + ",100";

        // execute query
        SQLiteDatabase db = this.getReadableDatabase();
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
        if (cursor == null) return null;

        // return list of items from cursor
        try {
            if (cursor.moveToFirst()) {
                do {
                    // category row
                    if (cursor.getInt(13) == 1) {
                        CategoryItem i = new CategoryItem();
                        i.id = cursor.getInt(0);
                        i.parentId = cursor.getInt(1);
                        i.title = cursor.getString(2);
                        i.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;
                        i.itemCount = cursor.getInt(5);
                        i.folderCount = cursor.getInt(6);
                        i.index_1 = cursor.getInt(7);
                        i.index_2 = cursor.getInt(8);
                        i.isNew = !cursor.isNull(9) && cursor.getInt(9) == 1;
                        i.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;
                        i.type = DictItem.TYPE_CATEGORY;
                        items.add(i);
                        continue;
                    }

                    DictItem i = new DictItem();
                    i.id = cursor.getInt(0);
                    i.title = cursor.getString(1);
                    i.type = DictItem.TYPE_FROMDB;
                    int lang = 0;
                    if (Configuration.isTwoLanguageSupport(context)) {
                        lang = cursor.getInt(8);
                    }
                    i.lang = lang;
                    i.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                    i.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                    i.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                    i.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                    i.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    i.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                    i.bookmarkList = i.bookmarkCount > 0 ? this.getBookmarks(i.id) : null;
                    if (i.title == null) i.title = "";
                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex("c_id"))){
                            i.categoryItem = new CategoryItem();
                            i.categoryItem.id = cursor.getInt(9);
                            i.categoryItem.title = cursor.getString(10);
                            i.categoryItem.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;
                        }
                    }
                    items.add(i);
                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }

        return items;
    }

    public NoteItem getNote(int itemId) {
        NoteItem item = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM note WHERE n_id=?", new String[]{itemId + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                item = new NoteItem();
                item.setId(itemId);
                item.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                item.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                item.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                item.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                item.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return item;
    }

    public List<NoteItem> getNotes(int startPosition) {
        String query;
        List<NoteItem> items = new ArrayList<>();
        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        String placeholder1 ;
        if (Configuration.isCategoryModeEnabled(context)){
            placeholder1 = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }else{
            placeholder1 = " ";
        }
        query = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id" +
                placeholder1 +
                " WHERE ii_i_id IS NOT NULL " +
                " ORDER BY n_updated_date DESC " +
                " LIMIT " + startPosition + ", 100";
        SQLiteDatabase db = this.getReadableDatabase();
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
                    NoteItem item = new NoteItem();
                    item.dictItem = new DictItem();
                    item.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                    item.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                    item.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                    item.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                    item.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                    item.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
                    item.dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.dictItem.type = DictItem.TYPE_FROMDB;
                    int lang = 0;
                    if (twoLanguageSupport) {
                        lang = cursor.getInt(cursor.getColumnIndex("ii_lang"));
                    }
                    item.dictItem.lang = lang;
                    item.dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.dictItem.hasNote = true;
                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            item.dictItem.categoryItem = new CategoryItem();
                            item.dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                            item.dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                            item.dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                        }
                    }
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return items;
    }

    public List<NoteItem> getNotes(int startPosition, int sortType) {
        String query;
        List<NoteItem> items = new ArrayList<>();

        String placeholder1 ;
        if (Configuration.isCategoryModeEnabled(context)){
            placeholder1 = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }else{
            placeholder1 = " ";
        }

        String sortColumn;
        String sortOrder;
        if (sortType == 3) {
            sortColumn = "ii_i_title";
            sortOrder = ASC;
        } else if (sortType == 2) {
            sortColumn = "ii_i_title";
            sortOrder = DESC;
        } else if (sortType == 1) {
            sortColumn = "n_updated_date";
            sortOrder = ASC;
        } else if (sortType == 0) {
            sortColumn = "n_updated_date";
            sortOrder = DESC;
        } else {
            sortColumn = "n_updated_date";
            sortOrder = DESC;
        }

        Configuration.setLastValue(context, "last_note_sort_column", sortColumn);
        Configuration.setLastValue(context, "last_note_sort_type", sortOrder);

        query = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id " +
                placeholder1 +
                " WHERE ii_i_id IS NOT NULL " +
                " ORDER BY "+sortColumn+" "+sortOrder +" "+
                " LIMIT " + startPosition + ", 100";
        SQLiteDatabase db = this.getReadableDatabase();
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
                    NoteItem item = new NoteItem();
                    item.dictItem = new DictItem();
                    item.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                    item.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                    item.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                    item.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                    item.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                    item.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
                    item.dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.dictItem.type = DictItem.TYPE_FROMDB;
                    int lang = 0;
                    if (Configuration.isTwoLanguageSupport(context)) {
                        lang = cursor.getInt(cursor.getColumnIndex("ii_lang"));
                    }
                    item.dictItem.lang = lang;
                    item.dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.dictItem.hasNote = true;
                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            item.dictItem.categoryItem = new CategoryItem();
                            item.dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                            item.dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                            item.dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                        }
                    }
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return items;
    }

    public DictItem getRandomItem(int itemId) {
        DictItem item = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id WHERE i_id=?", new String[]{itemId + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                item.favorite = !cursor.isNull(cursor.getColumnIndex("ii_fav")) ? cursor.getInt(cursor.getColumnIndex("ii_fav")) : 0;
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return item;
    }

    public List<DictItem> getSmartSearchItems(String text) {
        String query;
        List<DictItem> items = new ArrayList<>();
        text = text.toLowerCase(Configuration.getLocale(context));
        query = "SELECT search_i_id, i_title, ii_i_title FROM search_items LEFT JOIN items_info ON ii_i_id = search_i_id WHERE i_title MATCH %s ";
        String queryFts3 = Helper.getQueryFts3(context, query, text);
        queryFts3 += " LIMIT 0, 100";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryFts3, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return items;
        }
        if (cursor == null) return null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem i = new DictItem();
                    i.id = cursor.getInt(cursor.getColumnIndex("search_i_id"));
                    i.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    items.add(i);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }

        return items;
    }

}
