package com.bravolor.mainmodel.helper;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The loader reports through this callback set: onStart with the total size and item count,
     * then onProgressUpdate repeatedly, then one of onCompleted, onErrorOccurred or onCanceled,
     * and finally onEnd.
     */
    public interface OnDataBaseLoadListener {
        void onCompleted();

        void onErrorOccurred(int major);

        void onProgressUpdate(long fileCount, long totalFilesSize);

        void onCanceled();

        void onEnd();

        void onStart(long totalFilesSize, int itemCount);

        String getProgressValue_1();

        String getProgressValue_2();

        int getCurrentProgress();

        int getMaxSize();

        String getMessage();

        void setMessage(String message);

    }


    public static DatabaseHelper mDatabaseHelper = null;

    public static boolean isTaskIsRunning = false;

    public OnDataBaseLoadListener listener;
    private Context context = null;

    private static int VERSION = -1;
    private static String DB_NAME = "dictionary66";


    /**
     * A non-null listener always replaces the shared instance with a new helper bound to that
     * listener, while a null listener reuses the existing one. VERSION is read from resources
     * once, on the first call, under the class lock.
     */
    public static DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener) {
        synchronized (DatabaseHelper.class) {
            if (VERSION < 0) {
                VERSION = context.getResources().getInteger(R.integer.database_version);
            }

            if (mDatabaseHelper == null) {

                mDatabaseHelper = new DatabaseHelper(context, listener);

            } else if (listener != null) {
                mDatabaseHelper = new DatabaseHelper(context, listener);
            }

            return mDatabaseHelper;
        }

    }


    /**
     * The database argument is not touched. This only signals the listener that loading ended and
     * clears the running flag.
     */
    private void patcherForNewFeatures(SQLiteDatabase db) {
        if (listener != null) {
            listener.onEnd();
        }
        isTaskIsRunning = false;
    }


    private void patcherVersionAzRu() {
        copyDatabaseFile(true);
    }

    /**
     * The copy is forced only for the English package. Other packages are left untouched.
     */
    private void patcherVersionEng() {
        if (context.getPackageName().equals("com.bravolor.english")) {
            copyDatabaseFile(true);
        }
    }


    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long addBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("b_title", bookmark.title);
        cv.put("b_color", bookmark.color);

        log("add bookmark: title:" + bookmark.title + "; color:" + bookmark.color);

        return db.insert("bookmarks", null, cv);
    }


    /**
     * Returns false without writing if the item is already in the bookmark. On success, bi.item
     * and bi.bookmark are replaced with fresh copies loaded from the database, and bi.item must be
     * a DictItem.
     */
    public boolean addBookmarkWithItem(BookmarkItem bi) {
        if (isAddedItemToBookmark(((DictItem) bi.item).id, bi.bookmark.id)) return false;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("bi_b_id", bi.bookmark.id);
        cv.put("bi_i_id", ((DictItem) bi.item).id);

        long res = db.insert("bookmark_items", null, cv);

        if (res < 0) return false;

        bi.id = (int) res;
        bi.item = getItem(((DictItem) bi.item).id, false, false);
        bi.bookmark = getBookmark(bi.bookmark.id);
        // This must run after the reload above, since getItem returns a new object that would not
        // carry the id otherwise.
        bi.item.bookmarkItemId = bi.id; // inserted id is bookmark item id

        return true;

    }


    /**
     * The text is stored as UTF-8 bytes. A negative updatedDate leaves e_updated_date to the
     * column default. A constraint violation is logged and reported as false rather than thrown.
     */
    public boolean addEditedItem(DictItem item, String string, int updatedDate) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("e_i_id", item.id);
        values.put("e_desc", string.getBytes(Charset.forName("UTF-8")));

        if (updatedDate > -1) {
            values.put("e_updated_date", updatedDate);
        }

        long i = -1;
        try {
            i = db.insert("edit", null, values);
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }


        return i >= 0;

    }


    public long addHistory(int itemId, int ts) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("hi_i_id", itemId);
        cv.put("hi_created_date", ts);

        log("add history: itemId:" + itemId + "; timestamp: " + ts);

        return db.insert("history", null, cv);

    }


    public boolean addItem(DictItem item) {
        SQLiteDatabase db = getWritableDatabase();

        // The id is assigned to the item before the insert, so item.id changes even when the
        // insert fails.
        int itemId = getNextItemId();
        item.id = itemId;
        // This uses the platform default charset.
        item.body = item.description.getBytes();

        // The search title is built from the cleaned title, while iu_title keeps the title exactly
        // as given.
        String cleanTitle = Helper.clearTextWithReplaceMap(item.title, context);
        String sTitle = Helper.generateSearchTitle(context, cleanTitle);

        ContentValues cv = new ContentValues();
        cv.put("iu_i_id", itemId);
        cv.put("iu_lang", item.lang);
        cv.put("iu_title", item.title);
        cv.put("iu_s_title", sTitle);
        cv.put("iu_body", item.body);

        return db.insert("items_from_user", null, cv) >= 0;
    }


    public long addItemToBookmark(int itemId, int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bi_i_id", itemId);
        values.put("bi_b_id", bookmarkId);

        log("add bookmark: itemId:" + itemId + "; bookmarkId:" + bookmarkId);

        return db.insert("bookmark_items", null, values);

    }


    /**
     * The note's id is set only when the insert succeeds.
     */
    public boolean addNote(NoteItem noteItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("n_i_id", noteItem.getItemId());
        values.put("n_note", noteItem.getNote());
        values.put("n_position", noteItem.getPosition());

        long i = db.insert("note", null, values);
        if (i < 0)
            return false;

        noteItem.setId((int) i);

        return true;
    }


    public int clearBookmarkItems(int id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ?", new String[]{"" + id});
    }


    public long clearBookmarkItems() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", null, null);
    }


    public long clearBookmarks() {
        SQLiteDatabase db = getWritableDatabase();

        // Bookmark items go first so none are left pointing at deleted bookmarks.
        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }


    public long clearFavorities() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("favorite", null, null);
    }


    public long clearHistory() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("history", null, null);
    }


    // Deletes history items created after the given timestamp
    public long clearHistory(int ts) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("history", "hi_created_date > ? ", new String[]{"" + ts});
    }


    public long clearNotes() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("note", null, null);
    }

    /**
     * getReadableDatabase may open the database just so it can be closed here.
     */
    public void closeDatabase() {

        synchronized (this) {
            SQLiteDatabase db = this.getReadableDatabase();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Copies the database file to "backup.db" in the external storage root, overwriting any
     * earlier copy. It does nothing if storage is not writable or the file does not exist, and any
     * exception is swallowed.
     */
    public void copyFile() {

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "/data/" + context.getPackageName() + "/databases/" + DB_NAME;
                String backupDBPath = "backup.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {

        }
    }


    // Bookmark
    public int deleteBookmark(int id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmarks", "b_id = ?", new String[]{"" + id});
    }


    public int deleteBookmarkItem(int id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_id = ? ", new String[]{"" + id});
    }


    public int deleteBookmarkItem(int bookmarkId, int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?", new String[]{"" + bookmarkId, "" + itemId});
    }


    public long deleteHistoryItems(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("history", "hi_i_id=" + itemId, null);
    }


    public boolean deleteNote(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // True only if at least one row was deleted.
        return db.delete("note", "n_id=" + id, null) > 0;
    }


    /**
     * Each section is read in its own try block, so a failure partway through one section leaves
     * that array partial and the remaining sections are still exported. Top-level keys are
     * "bookmark", "favority", "note", "edit", "history", "items" and "name".
     */
    public JSONObject exportData(boolean increaseVersion) {

        JSONArray ja_favority = new JSONArray();
        JSONArray ja_note = new JSONArray();
        JSONArray ja_edit = new JSONArray();
        JSONArray ja_history = new JSONArray();
        JSONArray ja_bookmarks = new JSONArray();
        JSONArray ja_items = new JSONArray();

        SQLiteDatabase db = getReadableDatabase();

        // The "IS NULL" arm is needed because in SQL NULL != 1 is not true, so rows whose item has
        // no ii_added value would otherwise be dropped from the export.
        Cursor cursor = db.rawQuery("SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null); // skips user added items

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject o = new JSONObject();

                    int id = cursor.getInt(cursor.getColumnIndex("f_i_id"));
                    int ts = cursor.getInt(cursor.getColumnIndex("f_created_date"));

                    o.put("id", id);
                    o.put("ts", ts);

                    ja_favority.put(o);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        cursor = db.rawQuery(" SELECT * FROM history INNER JOIN items_info ON ii_i_id=hi_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null); // skips user added items

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject o = new JSONObject();

                    int id = cursor.getInt(cursor.getColumnIndex("hi_i_id"));
                    int ts = cursor.getInt(cursor.getColumnIndex("hi_created_date"));

                    o.put("id", id);
                    o.put("ts", ts);

                    ja_history.put(o);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        cursor = db.rawQuery("SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null); // skips user added items

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject o = new JSONObject();

                    int id = cursor.getInt(cursor.getColumnIndex("e_i_id"));
                    String desc = new String(cursor.getBlob(cursor.getColumnIndex("e_desc")));
                    int ts = cursor.getInt(cursor.getColumnIndex("e_updated_date"));

                    o.put("id", id);
                    o.put("desc", desc);
                    o.put("ts", ts);

                    ja_edit.put(o);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        cursor = db.rawQuery("SELECT * FROM note INNER JOIN items_info ON ii_i_id=n_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null); // skips user added items

        try {
            if (cursor.moveToFirst()) {
                do {

                    JSONObject o = new JSONObject();

                    int id = cursor.getInt(cursor.getColumnIndex("n_i_id"));
                    String note = cursor.getString(cursor.getColumnIndex("n_note"));
                    int pos = cursor.getInt(cursor.getColumnIndex("n_position"));

                    o.put("id", id);
                    o.put("note", note);
                    o.put("pos", pos);

                    ja_note.put(o);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Each user-added item is one row here. History dates and bookmark ids are collapsed per
        // item with GROUP_CONCAT into comma-separated text, e.g. hs = "1700,1800", which becomes
        // [1700, 1800]. SQLite does not guarantee the order of the concatenated values.
        cursor = db.rawQuery("SELECT * FROM items_info LEFT JOIN " +
                "(SELECT h.hi_i_id, GROUP_CONCAT(h.hi_created_date) hs FROM history h GROUP BY h.hi_i_id) " +
                "ON hi_i_id = ii_i_id LEFT JOIN (SELECT b.bi_i_id, GROUP_CONCAT(b.bi_b_id) bm " +
                "FROM bookmark_items b GROUP BY b.bi_i_id) ON bi_i_id = ii_i_id " +
                "LEFT JOIN items ON i_id = ii_i_id " +
                "LEFT JOIN note ON  n_i_id = ii_i_id " +
                "LEFT JOIN edit ON  e_i_id = ii_i_id " +
                "LEFT JOIN search_items ON  search_i_id = ii_i_id " +
                "WHERE ii_added = 1" + "", null); // takes only user added items

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject o = new JSONObject();

                    int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    String title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    String searchTitle = cursor.getString(cursor.getColumnIndex("i_title"));
                    int lang = cursor.getInt(cursor.getColumnIndex("ii_lang"));

                    String body = new String(cursor.getBlob(cursor.getColumnIndex("i_body")));

                    // favorite
                    boolean fav = false;
                    if (!cursor.isNull(cursor.getColumnIndex("ii_fav")))
                        fav = cursor.getInt(cursor.getColumnIndex("ii_fav")) == 1;

                    // note
                    boolean hasNote = false;
                    if (!cursor.isNull(cursor.getColumnIndex("ii_note")))
                        hasNote = cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    String note = !cursor.isNull(cursor.getColumnIndex("n_note")) ? cursor.getString(cursor.getColumnIndex("n_note")) : "";

                    // Items with no note still get a position here, read from a NULL column.
                    int notePos = cursor.getInt(cursor.getColumnIndex("n_position"));

                    // edit
                    boolean hasEdit = false;
                    if (!cursor.isNull(cursor.getColumnIndex("ii_edited")))
                        hasEdit = cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;

                    String edit = !cursor.isNull(cursor.getColumnIndex("e_desc")) ? new String(cursor.getBlob(cursor.getColumnIndex("e_desc"))) : "";

                    // Empty strings stand for "no history" and "no bookmarks", so the arrays below
                    // stay empty.
                    String history = !cursor.isNull(cursor.getColumnIndex("hs")) ? cursor.getString(cursor.getColumnIndex("hs")) : "";
                    String bookmark = !cursor.isNull(cursor.getColumnIndex("bm")) ? cursor.getString(cursor.getColumnIndex("bm")) : "";

                    o.put("id", id);
                    o.put("title", title);
                    o.put("searchTitle", searchTitle);
                    o.put("lang", lang);
                    o.put("description", body);
                    o.put("favorite", fav);
                    o.put("note", hasNote);
                    o.put("noteText", note);
                    o.put("notePosition", notePos);
                    o.put("edit", hasEdit);
                    o.put("editText", edit);

                    JSONArray histories = new JSONArray();
                    if (!history.isEmpty()) {
                        // Entries that fail to parse are logged and skipped, so the array keeps
                        // every other value.
                        String[] items = history.split(",");
                        for (String item : items) {
                            try {
                                histories.put(Integer.parseInt(item));
                            } catch (NumberFormatException e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }

                    JSONArray bookmarks = new JSONArray();
                    if (!bookmark.isEmpty()) {
                        String[] items = bookmark.split(",");
                        for (String item : items) {
                            try {
                                bookmarks.put(Integer.parseInt(item));
                            } catch (NumberFormatException e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                    o.put("history", histories);
                    o.put("bookmark", bookmarks);

                    ja_items.put(o);


                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Bookmarks are exported with only the ids of their items, not the item contents.
        Map<Bookmark, List<DictItem>> bookmarks = getBookmarks(true);
        try {

            // bookmarks
            for (Bookmark bookmark : bookmarks.keySet()) {

                JSONObject o = new JSONObject();
                o.put("id", bookmark.id);
                o.put("t", bookmark.title);
                o.put("c", bookmark.color);
                o.put("ts", bookmark.createDate);

                List<DictItem> ids = bookmarks.get(bookmark);

                JSONArray a = new JSONArray();
                for (int i = 0; i < ids.size(); i++) {
                    JSONObject o_item = new JSONObject();
                    o_item.put("id", ids.get(i).id);
                    a.put(o_item);
                }
                o.put("items", a);

                ja_bookmarks.put(o);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject o = new JSONObject();
        try {
            o.put("bookmark", ja_bookmarks);
            o.put("favority", ja_favority);
            o.put("note", ja_note);
            o.put("edit", ja_edit);
            o.put("history", ja_history);
            o.put("items", ja_items);
            o.put("name", context.getPackageName());

            // Only when increaseVersion is set do "timestamp" and "version" appear, and the stored
            // export version is bumped as a side effect.
            if (increaseVersion) {
                o.put("timestamp", System.currentTimeMillis());
                o.put("version", Configuration.increaseExportVersion(context));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

}
