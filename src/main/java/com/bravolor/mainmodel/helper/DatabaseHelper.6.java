package com.bravolor.mainmodel.helper;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;


    public List<DictItem> getItems(String _query, int offset, CategoryItem categoryItem, boolean getFromAllFolder) {
        String query = Helper.clearSearhText(_query,context);
        // A folder that has subfolders and no search text lists its categories through
        // getCategories. That list is returned whole on the first page, so any later offset gets
        // an empty list.
        if (categoryItem != null && categoryItem.folderCount>0 && !getFromAllFolder  && query.isEmpty()){
          if (offset>0){
              return new ArrayList<>();
          } else {
              return getCategories(categoryItem);
          }
        }
        List<DictItem> items = new ArrayList<>();
        // If the raw text was non-empty but nothing is left after cleaning, and no category is
        // given, the result is empty rather than the whole table.
        if (categoryItem == null && !_query.isEmpty() && query.isEmpty()) {
            return items;
        }

        List<String> where = new ArrayList<>();
        List<String> joins = new ArrayList<>();

        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);
        if (twoLanguageSupport) {
            int primaryId = Configuration.getPrimaryLanguageType(context);
            // Only language ids 0 and 1 filter the rows. Any other value leaves both languages in.
            if (primaryId == 0 || primaryId == 1) {
                where.add("ii_lang=" + primaryId + " ");
            }
        }

        // The four literal placeholders keep column 9 through 12 in place when category mode is
        // off, so every row has 14 columns. Column 13 is always the trailing 0. UNION ALL with the
        // category select below requires the same column count.
        String categoryFields =  Configuration.isCategoryModeEnabled(context) ? "c_id, c_title,c_icon,c_index_1, " : " 9, 10, 11, 12, ";
        String categoryJoin =  Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        String sql = "SELECT ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang, "+categoryFields+"0";
        if (Configuration.isFulltextSearchEnabled(context)) {
            sql += " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";
        } else {
            sql += " FROM items_info";
        }

        sql += categoryJoin;



        // CategoryItem.root() is compared by reference and adds no category filter.
        if (categoryItem != null && categoryItem != CategoryItem.root()) {
            // A leaf category matches its items directly. A folder matches every category whose
            // c_index_1 lies strictly between its index_1 and index_2. For example, index_1=10 and
            // index_2=20 match 11 to 19. This range depends on the category join, which exists
            // only in category mode.
            if (categoryItem.folderCount == 0) {
                where.add("ii_col_int_2 = " + categoryItem.id);
            } else {
                where.add("c_index_1 > " + categoryItem.index_1);
                where.add("c_index_1 < " + categoryItem.index_2);
            }
        }
        // The %s stays in the SQL until the WHERE clause is fully assembled. Only then are the SQL
        // and the query handed to the helper below.
        if (!query.isEmpty()) {
            if (Configuration.isFulltextSearchEnabled(context)) {
                where.add("i_title MATCH %s ");
            } else {
                where.add("ii_col_text_1 LIKE %s ");
            }
        }

        if (where.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String str : where) {
                if (sb.length() != 0) {
                    sb.append(" AND ");
                }
                sb.append(str);
            }
            sql += " WHERE " + sb.toString();
        }
        if (!query.isEmpty()) {
            if (Configuration.isFulltextSearchEnabled(context)) {
                sql = Helper.getQueryFts3(context, sql, query);
            } else {
                sql = Helper.getQuery(context,sql, query);
            }
        }


        // Category rows are put in front with UNION ALL only after the item SQL is complete, WHERE
        // and search text included. LIMIT is appended afterwards, so paging covers categories and
        // items together.
        if (Configuration.isCategoryModeEnabled(context) && categoryItem != null && ( categoryItem == CategoryItem.root() || categoryItem.folderCount>0)) {
            // single quotes are doubled so the search text stays inside the SQL literal
            String categorySelectSql = "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, 12, 1 FROM category WHERE c_s_title LIKE '% " + query.replace("'", "''") + "%' UNION ALL " + sql;
            sql = categorySelectSql;
        }
        // Pages hold 100 rows, and SQLite reads "LIMIT a,b" as skip a, take b. For example, offset
        // 200 returns rows 201 to 300 of the combined result.
        sql += " LIMIT " + offset + ",100";
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        CategoryItem categoryItem1;
        try {


            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            // "no such table:" is exactly 14 characters. A missing table is reported with true,
            // and any other SQLite error with false.
            if (ex.getMessage().substring(0, 14).equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return items;
        }
        // A null cursor returns null, while a query error returns an empty list. Callers must
        // handle both.
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Column 13 tells the two row kinds apart. The category select ends with 1,
                    // and the item select ends with the literal 0.
                    if (cursor.getInt(13) == 1) {
                        // item is category
                        categoryItem1 = new CategoryItem();
                        categoryItem1.id = cursor.getInt(0);
                        categoryItem1.parentId = cursor.getInt(1);
                        categoryItem1.title = cursor.getString(2);
                        categoryItem1.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;
                        categoryItem1.itemCount = cursor.getInt(5);
                        categoryItem1.folderCount = cursor.getInt(6);
                        categoryItem1.index_1 = cursor.getInt(7);
                        categoryItem1.index_2 = cursor.getInt(8);
                        categoryItem1.isNew = !cursor.isNull(9) && cursor.getInt(9) == 1;
                        categoryItem1.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;
                        categoryItem1.type = DictItem.TYPE_CATEGORY;
                        items.add(categoryItem1);
                    } else {
                        // item is dict item
                        DictItem item = new DictItem();
                        item.id = cursor.getInt(0);
                        item.title = cursor.getString(1);
                        item.type = DictItem.TYPE_FROMDB;
                        // Column 8 is read only when two-language support is on. Otherwise every
                        // item counts as language 0.
                        item.lang = twoLanguageSupport ? cursor.getInt(8) : 0;
                        item.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        item.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                        item.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                        item.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        item.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        item.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        // Bookmarks are queried per row only when the count is positive. Otherwise
                        // the list stays null.
                        item.bookmarkList = item.bookmarkCount > 0 ? getBookmarks(item.id) : null;
                        if (item.title == null) {
                            item.title = "";
                        }

                        if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            item.categoryItem = new CategoryItem();
                            item.categoryItem.id = cursor.getInt(9);
                            item.categoryItem.title = cursor.getString(10);
                            item.categoryItem.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;


                        }

                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Rows come back ordered by ii_i_id, not in the order of ids. A duplicate id still yields a
     * single row, because IN matches each row once.
     */
    public List<DictItem> getItems(int[] ids, boolean addBody, boolean addNotes) {
        List<DictItem> items = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase db;

        boolean useCompressor = context.getResources().getBoolean(R.bool.compressor_support);
        boolean hasLang = context.getResources().getBoolean(R.bool.support_two_language);

        String categoryFields =  Configuration.isCategoryModeEnabled(context) ? "c_id, c_title," : "";
        String categoryJoin =  Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : "";

        String sqlWhere = "";
        for (int id : ids) {
            if (sqlWhere.isEmpty())
                sqlWhere += "" + id;
            else
                sqlWhere += "," + id;
        }


        // Columns are read by name below, so the optional note and category fields can be left out
        // without shifting any index.
        String sql = "SELECT ii_i_id,ii_i_title,ii_lang,ii_col_int_2,ii_edited,ii_added,ii_note,i_body,e_i_id,e_desc,ii_i_id," + (addNotes ? "n_i_id,n_note," : "") + categoryFields+ "0 "
                + "FROM items_info "+categoryJoin+" LEFT JOIN edit ON e_i_id = ii_i_id" +
                " LEFT JOIN items ON i_id = ii_i_id" +
                (addNotes ? " LEFT JOIN note ON n_i_id = ii_i_id" : "") + " WHERE ii_i_id IN (" + sqlWhere + ") ORDER BY ii_i_id";
        db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            return items;
        }

        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.isEdited = cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.lang = hasLang ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;

                    if (item.title == null) {
                        item.title = "";
                    }
                    if (addBody) {
                        byte[] bt;
                        String body;

                        // An edited item takes its body from the edit table instead of items.
                        if (item.isEdited) {
                            bt = cursor.getBlob(cursor.getColumnIndex("e_desc"));
                        } else {
                            bt = cursor.getBlob(cursor.getColumnIndex("i_body"));
                        }
                        // Only untouched entries, neither edited nor added, are stored compressed.
                        if (useCompressor && !item.isEdited && !item.isAdded) {
                            body = Helper.decompress(bt);
                        } else {
                            body = new String(bt);
                        }
                        // DSL markup is converted to HTML first, and the HTML is then reduced to
                        // plain text.
                        body = new DslConverter(context).convertBody("",body);
                        body = Html.fromHtml(body, null, new MyTagHandler()).toString();

                        // The note goes above the body and the category title above both. The
                        // result is "title\n\nnote\n---\nbody".
                        if (addNotes && !cursor.isNull(cursor.getColumnIndex("n_i_id"))) {
                            body = cursor.getString(cursor.getColumnIndex("n_note")) + "\n---\n" + body;
                        }

                        if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            body = cursor.getString(cursor.getColumnIndex("c_title")) + "\n\n" + body;
                        }

                        item.rawDescription = body;
                    }
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    public int getItemsCount () {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int count = 1;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM items", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        }
        return count;
    }

    /**
     * The query is lowercased with the configured locale before the FTS match. The count is the
     * number of rows the cursor returns.
     */
    public int getItemsFromDbCount(String query) {
        int count = 0;
        query = query.toLowerCase(Configuration.getLocale(context));
        String sql = "SELECT search_i_id FROM search_items WHERE i_title MATCH %s ";
        sql = Helper.getQueryFts3(context, sql, query);
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return 0;
        }
        count = cursor.getCount();
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return count;
    }

    /**
     * When selectedCategories is null or empty, no category filter is applied. A dictType of 0 or
     * 1 picks that language, and any other value keeps both. A limit of 0 or less returns every
     * matching id in random order.
     */
    public List<Integer> getItemsIdRandom(int limit, int dictType, List<Integer> selectedCategories) {
        List<Integer> items = new ArrayList<>();
        String limitSql = "";
        StringBuilder whereBuilder = new StringBuilder();


        if (selectedCategories != null && selectedCategories.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Integer i : selectedCategories) {
                sb.append(sb.length() == 0 ? "" : ",").append(i);
            }
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append("ii_col_int_2 IN (" + sb.toString() + ")");
        }

        if (dictType == 0) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append(" ii_lang = 0 ");
        } else if (dictType == 1) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append("  ii_lang = 1 ");
        }

        String select = " SELECT * FROM items_info";
        if (whereBuilder.length() > 0) {
            select = select + " WHERE " + whereBuilder.toString();
        }
        String query = select + " ORDER BY RANDOM() " + ((limit > 0) ? "LIMIT " + limit : limitSql);


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            if (ex.getMessage().substring(0, 14).equals("no such table:")) {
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
     * This applies the same filtering as getItemsIdRandom but returns each row's id and title as a
     * DictItem.
     */
    public List<DictItem> getItemsRandom(int limit, int dictType, List<Integer> selectedCategories) {
        List<DictItem> items = new ArrayList<>();
        String limitSql = "";
        StringBuilder whereBuilder = new StringBuilder();


        if (selectedCategories != null && selectedCategories.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Integer i : selectedCategories) {
                sb.append(sb.length() == 0 ? "" : ",").append(i);
            }
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append("ii_col_int_2 IN (" + sb.toString() + ")");
        }

        if (dictType == 0) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append(" ii_lang = 0 ");
        } else if (dictType == 1) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append("  ii_lang =1 ");
        }

        String select = " SELECT * FROM items_info";
        if (whereBuilder.length() > 0) {
            select = select + " WHERE " + whereBuilder.toString();
        }
        String query = select + " ORDER BY RANDOM() " + ((limit > 0) ? "LIMIT " + limit : limitSql);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            if (ex.getMessage().substring(0, 14).equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return items;
        }
        try {
            int id;
            String title;
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    items.add(new DictItem(id, title, 0, 0));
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
