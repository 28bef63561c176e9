package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.bravolor.mainmodel.testing.EspressoConnection;
import com.bravolor.model.R;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Result codes returned by updateFavorite.
     */
    public static int FAV_UPDATE = 1, FAV_DELETE = 2, FAV_FAULT = 3;
    private boolean runningUpgrade;
    private Context context;
    private int oldVersion, newVersion;

    /**
     * Imports each optional section and returns false on the first JSONException or SQLException.
     * Nothing here runs in a transaction, so rows written before a failure are kept.
     */
    public boolean importData(JSONObject jsonObject) {
        boolean result;
        SQLiteDatabase database = getWritableDatabase();
        try {
            if (jsonObject.has("favority")) {
                JSONArray favority = jsonObject.getJSONArray("favority");
                for (int i = 0; i < favority.length(); i++) {
                    int id = ((JSONObject) favority.get(i)).getInt("id");
                    // INSERT ... SELECT ... WHERE NOT EXISTS skips ids that are already favorites,
                    // so importing the same data twice adds no duplicates.
                    String query = "INSERT INTO favorite" +
                            " (f_i_id)" +
                            " SELECT " +
                            id +
                            " WHERE NOT EXISTS(SELECT 1 FROM favorite" +
                            " WHERE f_i_id = " +
                            id +
                            ");";
                    database.execSQL(query);
                }
            }
            if (jsonObject.has("note")) {
                JSONArray note = jsonObject.getJSONArray("note");
                for (int i = 0; i < note.length(); i++) {
                    int id = ((JSONObject) note.get(i)).getInt("id");
                    String text = ((JSONObject) note.get(i)).getString("note");
                    int pos = ((JSONObject) note.get(i)).getInt("pos");
                    NoteItem noteItem = new NoteItem();
                    noteItem.setItemId(id);
                    noteItem.setNote(text);
                    noteItem.setPosition(pos);
                    addNote(noteItem);
                }
            }
            if (jsonObject.has("edit")) {
                JSONArray edit = jsonObject.getJSONArray("edit");
                for (int i = 0; i < edit.length(); i++) {
                    int id = ((JSONObject) edit.get(i)).getInt("id");
                    String text = ((JSONObject) edit.get(i)).getString("desc");
                    int pos = ((JSONObject) edit.get(i)).getInt("ts");
                    DictItem dictItem = new DictItem();
                    dictItem.id = id;
                    addEditedItem(dictItem, text, pos);
                }
            }
            if (jsonObject.has("history")) {
                JSONArray history = jsonObject.getJSONArray("history");
                for (int i = 0; i < history.length(); i++) {
                    int id = ((JSONObject) history.get(i)).getInt("id");
                    int ts = ((JSONObject) history.get(i)).getInt("ts");
                    // Timestamps below 1 become the current time in seconds. For example,
                    // 1,234,567 ms gives 1,234.
                    if (ts < 1) {
                        ts = (int) (System.currentTimeMillis() / 1000);
                    }
                    // A history row counts as a duplicate only when both the item id and the
                    // timestamp match. The same item at another time is added.
                    String query = "INSERT INTO history" +
                            " (hi_i_id,hi_created_date)" +
                            " SELECT " + id + "," + ts +
                            " WHERE NOT EXISTS(SELECT 1 FROM history" +
                            " WHERE hi_i_id=" + id +
                            " AND hi_created_date=" + ts +
                            ");";
                    database.execSQL(query);
                }
            }

            // maps the bookmark ids of the imported data to the ids given here
            HashMap<Integer, Integer> bookId = new HashMap<>();
            if (jsonObject.has("bookmark")) {
                JSONArray bookmarks = jsonObject.getJSONArray("bookmark");
                for (int i = 0; i < bookmarks.length(); i++) {
                    int oldId = -1;
                    if (((JSONObject) bookmarks.get(i)).has("id")) {
                        oldId = ((JSONObject) bookmarks.get(i)).getInt("id");
                    }
                    int ts = ((JSONObject) bookmarks.get(i)).getInt("ts");
                    int c = ((JSONObject) bookmarks.get(i)).getInt("c");
                    String t = ((JSONObject) bookmarks.get(i)).getString("t");

                    // A bookmark counts as the same when title, color and creation date all match.
                    // Such bookmarks are reused, not inserted again.
                    String insertQuery = "INSERT INTO bookmarks(b_title,b_color,b_created_date)" +
                            " SELECT ?,?,?" +
                            " WHERE NOT EXISTS(SELECT 1 FROM bookmarks" +
                            " WHERE b_title = ?" +
                            " and b_color = ?" +
                            " and b_created_date=?);";

                    database.execSQL(insertQuery, new String[]{t, "" + c, "" + ts, t, "" + c, "" + ts});

                    Cursor cursor = null;
                    int bid = -1;
                    try {
                        // Looks the row up by its three values instead of by an insert row id.
                        // This also finds a matching row that existed before this import, in which
                        // case the insert above added nothing.
                        cursor = database.rawQuery("SELECT * FROM bookmarks WHERE b_title=? AND b_color=? AND b_created_date=?", new String[]{t, "" + c, "" + ts});
                        if ((cursor.getCount() > 0)) {
                            cursor.moveToFirst();
                            bid = cursor.getInt(cursor.getColumnIndex("b_id"));
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Bookmarks without an "id" all go under key -1, so the last of them wins. A
                    // failed lookup stores -1 as the value.
                    bookId.put(oldId, bid);

                    // Items are attached only when the bookmark row was found.
                    if (bid > -1 && ((JSONObject) bookmarks.get(i)).has("items")) {
                        JSONArray items = ((JSONObject) bookmarks.get(i)).getJSONArray("items");
                        for (int j = 0; j < items.length(); j++) {
                            int id = ((JSONObject) items.get(j)).getInt("id");
                            insertQuery = "INSERT INTO bookmark_items(bi_b_id,bi_i_id)" +
                                    " SELECT ?,?" +
                                    " WHERE NOT EXISTS(SELECT 1 FROM bookmark_items" +
                                    " WHERE bi_b_id=?" +
                                    " and bi_i_id=?);";

                            database.execSQL(insertQuery, new String[]{"" + bid, "" + id, "" + bid, "" + id});
                        }
                    }
                }
            }

            // Runs after the "bookmark" section because each item's bookmark entries are resolved
            // through bookId, which that section fills in.
            if (jsonObject.has("items")) {
                JSONArray items = jsonObject.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    ((JSONObject) items.get(i)).getInt("id");
                    String title = ((JSONObject) items.get(i)).getString("title");
                    ((JSONObject) items.get(i)).getString("searchTitle");
                    int lang = ((JSONObject) items.get(i)).getInt("lang");
                    String description = ((JSONObject) items.get(i)).getString("description");
                    boolean fav = ((JSONObject) items.get(i)).getBoolean("favorite");
                    boolean hasNote = ((JSONObject) items.get(i)).getBoolean("note");
                    String noteText = ((JSONObject) items.get(i)).getString("noteText");
                    int notePos = ((JSONObject) items.get(i)).getInt("notePosition");
                    boolean hasEdit = ((JSONObject) items.get(i)).getBoolean("edit");
                    String editText = ((JSONObject) items.get(i)).getString("editText");
                    JSONArray history = ((JSONObject) items.get(i)).getJSONArray("history");
                    JSONArray bookmark = ((JSONObject) items.get(i)).getJSONArray("bookmark");

                    DictItem item = new DictItem();
                    item.title = title;
                    // Matches on the exact title only. An item that already exists keeps its own
                    // lang and description.
                    item.id = itemExists(item);

                    if (item.id == -1) {
                        item.title = title;
                        item.lang = lang;
                        item.description = description;
                        addItem(item);
                    }
                    // With notRemove false, updateFavorite deletes an existing favorite row and
                    // inserts a missing one.
                    if (fav) {
                        updateFavorite(item.id, false);
                    }
                    if (hasNote) {
                        NoteItem noteItem = new NoteItem();
                        noteItem.setItemId(item.id);
                        noteItem.setNote(noteText);
                        noteItem.setPosition(notePos);
                        addNote(noteItem);
                    }
                    if (hasEdit) {
                        addEditedItem(item, editText, -1);
                    }
                    for (int j = 0; j < history.length(); j++) {
                        int ts = history.getInt(j);
                        addHistory(item.id, ts);
                    }
                    for (int j = 0; j < bookmark.length(); j++) {
                        // Keys are the ids from the "bookmark" section, not b_id values. bookId
                        // maps each one to the row id it matched in this database.
                        int bid = bookId.get(bookmark.getInt(j));
                        addItemToBookmark(item.id, bid);
                    }
                }
            }
            result = true;
        } catch (JSONException | SQLException e) {
            result = false;
            e.printStackTrace();
        }
        database.close();
        return result;
    }

    /**
     * True when the item has any row in edit.
     */
    public boolean isItemEdited(int itemId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            String sqlQuery = "select * from edit where e_i_id = ?";
            cursor = database.rawQuery(sqlQuery, new String[]{"" + itemId});
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns ii_i_id of the first items_info row with exactly this title, or -1 when there is
     * none.
     */
    public int itemExists(DictItem item) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        int id = -1;
        try {
            String sqlQuery = "SELECT ii_i_id FROM items_info WHERE ii_i_title = ?";
            cursor = database.rawQuery(sqlQuery, new String[]{item.title});
            if ((cursor.getCount() > 0)) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log("on Create");
        EspressoConnection.runSql(db, this, context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on every open, so write-ahead logging stays off no matter how the file was created.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        runningUpgrade = true;
        if (context != null) {
            // entries look like "old-new"; a matching entry is patched in place, else the database file is copied anew
            String[] upgradeList = context.getResources().getStringArray(R.array.upgrade_list);
            String packageName = context.getPackageName();
            boolean isUpgraded = false;
            for (int i = 0; i < upgradeList.length; i++) {
                String[] split = upgradeList[i].split("-");
                // Entries that are not two integers joined by one "-" are skipped.
                if (split.length == 2 && isParsable(split[0]) && isParsable(split[1])) {
                    int oldV = Integer.parseInt(split[0]);
                    int newV = Integer.parseInt(split[1]);

                    // An entry matches only this exact old/new pair, and only for this one package
                    // name. Every other case falls through to the file copy.
                    if (oldVersion == oldV && newVersion == newV && packageName.equals("com.example.azerus")) {
                        patcherVersionAzRu();
                        isUpgraded = true;
                    }
                }
            }
            if (!isUpgraded) {
                copyDatabaseFile(true);
            }
        }
    }

    public void printItemInfo() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT docid,* FROM search_items", null);
            if (cursor.moveToFirst()) {
                // walks the rows without reading them
                do {
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Each remove method returns true when at least one row was deleted.
     */
    public boolean removeAddedItem(int id) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = "ii_i_id = ?";
        String[] whereArgs = new String[]{"" + id};
        return database.delete("items_info", whereClause, whereArgs) >= 1;
    }

    public boolean removeEditedItem(int itemId) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = "e_i_id = ?";
        String[] whereArgs = new String[]{"" + itemId};
        return database.delete("edit", whereClause, whereArgs) >= 1;
    }

    public boolean removeNote(int noteId) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = "n_id = ?";
        String[] whereArgs = new String[]{"" + noteId};
        return database.delete("note", whereClause, whereArgs) >= 1;
    }

    /**
     * Changes only b_title and returns the number of rows changed.
     */
    public int renameBookmark(Bookmark bookmark) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_title", bookmark.title);
        String whereClause = "b_id = ? ";
        String[] whereArgs = new String[]{"" + bookmark.id};
        return database.update("bookmarks", values, whereClause, whereArgs);
    }

    public void test1() {

    }

    public void test2() {

    }

    /**
     * Overwrites title, color and both dates. It returns the number of rows changed, which is 0
     * when b_id does not exist.
     */
    public int updateBookmark(Bookmark bookmark) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_title", bookmark.title);
        values.put("b_color", bookmark.color);
        values.put("b_created_date", bookmark.createDate);
        values.put("b_updated_date", bookmark.updateDate);
        String whereClause = "b_id = ? ";
        String[] whereArgs = new String[]{"" + bookmark.id};
        return database.update("bookmarks", values, whereClause, whereArgs);
    }

    public boolean updateEditedItem(DictItem item, String newEditDescription) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // e_desc is stored as UTF-8 bytes, so readers get a blob rather than text.
        values.put("e_desc", newEditDescription.getBytes(Charset.forName("UTF-8")));
        // Seconds since the epoch, cast to int.
        values.put("e_updated_date", (int) (System.currentTimeMillis() / 1000));
        String whereClause = "e_i_id = ? ";
        String[] whereArguments = new String[]{"" + item.id};
        return db.update("edit", values, whereClause, whereArguments) >= 1;
    }

    /**
     * With notRemove true, an existing row is kept and FAV_UPDATE is returned. With notRemove
     * false, an existing row is deleted. A missing row is always inserted.
     */
    public int updateFavorite(int itemId, boolean notRemove) {
        String ID = "f_i_id";
        String TABLE_NAME = "favorite";
        int result = FAV_FAULT;
        String[] selectionArgs = {String.valueOf(itemId)};
        SQLiteDatabase database = this.getWritableDatabase();
        String sqlQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + ID + " = ?";
        Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0 && notRemove) {
            result = FAV_UPDATE;
        } else if (count > 0) {
            long affectedRows = database.delete(TABLE_NAME, ID + "=" + itemId, null);
            // FAV_FAULT is returned unless exactly one row was deleted.
            if (affectedRows == 1) {
                result = FAV_DELETE;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(ID, itemId);
            long rowId = database.insert(TABLE_NAME, null, values);
            // insert returns -1 on failure, which leaves FAV_FAULT.
            if (rowId > 0) {
                result = FAV_UPDATE;
            }
            log("add favorite: id: " + itemId);
        }
        return result;
    }

    /**
     * Adds a new row on every call, with no duplicate check. The return value is the insert row
     * id, or -1 on failure.
     */
    public long updateHistory(int itemId) {
        String ID = "hi_i_id";
        String TABLE_NAME = "history";
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, itemId);
        return database.insert(TABLE_NAME, null, values);
    }

    public boolean updateNote(NoteItem noteItem) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_note", noteItem.getNote());
        values.put("n_position", noteItem.getPosition());
        values.put("n_updated_date", noteItem.getUpdateDate());
        String whereClause = "n_id = ? ";
        String[] whereArguments = new String[]{"" + noteItem.getId()};
        return db.update("note", values, whereClause, whereArguments) >= 1;
    }

    public interface OnDataBaseLoadListener {

        int getCurrentProgress();

        int getMaxSize();

        String getMessage();

        String getProgressValue_1();

        String getProgressValue_2();

        void onCanceled();

        void onCompleted();

        void onEnd();

        void onErrorOccurred(int code);

        void onProgressUpdate(long target, long total);

        void onStart(final long total, int unit);

        void setMessage(String message);
    }

    public interface OnSelectItemListener {
        void onSelect(DictItem dictItem);
    }
}
