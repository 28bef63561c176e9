/*
 * Wraps the app's SQLite dictionary store. On first use it copies a database file from the app
 * assets into the databases folder on a background task. On a version bump it copies a fresh file
 * beside the old one, copies the user's own rows (added words, favourites, bookmarks, history,
 * notes, edits) into it and swaps the two files. newInstance keeps one shared helper and replaces
 * it whenever a load listener is passed; that listener hears the start, progress, end or failure
 * of the copy. The other methods build SQL over items_info and its side tables and map the rows to
 * DictItem, Bookmark, NoteItem and CategoryItem objects, and several list queries save their last
 * sort in Configuration so that generateId can step through words in the same order. exportData
 * and importData turn the user's rows into JSON and back, matching folders and added words by
 * their content rather than by row id.
 */
package com.bravolor.mainmodel.helper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.mainmodel.testing.EspressoConnection;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so getReadableDatabase and getWritableDatabase return the helper's one
 * cached connection, and every method here shares it. The query methods do not close it;
 * importData, closeDatabase, release and the startup and copy steps do, and the next call opens it
 * again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The shared instance handed out by newInstance. Helpers that forDatabase builds for a unit's
     * own file are not stored here.
     */
    public static DatabaseHelper mDatabaseHelper;
    /**
     * True while a copy task that has a listener is running. The field is static, so every helper
     * sees the same flag. onPreExecute sets it only when a listener is present, and the end of the
     * task clears it. initializeDatabase checks it so that onCompleted is not fired while a copy
     * is still going.
     */
    public static boolean isTaskIsRunning = false;
    /**
     * Told about the copy task's start, message, progress, end and errors. It may be null, in
     * which case a failed copy only shows a toast.
     */
    public OnDataBaseLoadListener listener;
    /**
     * Told by databaseErrorOccured when a list query fails. It is set from outside; when it is
     * null, nobody is told.
     */
    public MainActivity.DatabaseErrorListener databaseErrorListener;
    private Context context;
    /**
     * Versions passed to onUpgrade. oldVersion is written back into the database when an upgrade
     * copy fails, so that the next open runs the upgrade again.
     */
    private int oldVersion, newVersion;
    /**
     * Set by onUpgrade. initializeDatabase reads it so that it does not report completion while
     * the upgrade copy task is still running.
     */
    private boolean runningUpgrade;
    /**
     * Scratch handle used while the file is checked and created. Query methods take their own
     * handle from getReadableDatabase or getWritableDatabase instead.
     */
    private SQLiteDatabase DB;
    /**
     * The last copy task started. It is kept in a static field, so it outlives the helper that
     * started it.
     */
    private static AsyncTask<Boolean, Long, Integer> task;

    /**
     * Absolute path of the app's databases folder, ending in a slash, filled in by the
     * constructor. The copy, swap and delete steps build every file path from it plus DB_NAME and
     * a suffix.
     */
    static String databaseDir;

    // Database Version
    private static int VERSION = -1;

    // Database Name
    private static String DB_NAME = "dictionary66";

    // Table names
    public static final String TABLE_ITEM_DATA = "items";
    public static final String TABLE_CATEGORY = "category";
    public static final String TABLE_ITEM = "search_items";
    public static final String TABLE_ITEM_INFO = "items_info";
    public static final String TABLE_FAVORITE = "favorite";
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_BOOKMARKS_ITEMS = "bookmark_items";
    public static final String TABLE_HISTORY_ITEMS = "history";
    public static final String TABLE_ITEMS_FROM_USER = "items_from_user";
    public static final String TABLE_ITEMS_FROM_USER_TEMP = "items_from_user_temp";
    public static final String TABLE_NOTE = "note";
    public static final String TABLE_EDIT = "edit";

    // Columns of items table
    public static final String KEY_ID_ID = "i_id";
    public static final String KEY_ID_BODY = "i_body";

    // Columns of category table
    public static final String KEY_C_ID = "c_id";
    public static final String KEY_C_TITLE = "c_title";
    public static final String KEY_C_SEARCH_TITLE = "c_s_title";
    public static final String KEY_C_INDEX_1 = "c_index_1";
    public static final String KEY_C_INDEX_2 = "c_index_2";
    public static final String KEY_C_PARENT_ID = "c_p_id";
    public static final String KEY_C_COL_3 = "c_col_3";
    public static final String KEY_C_NEW = "c_is_new";
    public static final String KEY_C_UPDATED = "c_is_updated";
    public static final String KEY_C_FOLDER_COUNT = "c_f_count";
    public static final String KEY_C_ITEM_COUNT = "c_i_count";
    public static final String KEY_C_ICON = "c_icon";

    // Columns of search_items table
    public static final String KEY_I_ID = "search_i_id";
    public static final String KEY_I_DOCID = "docid";
    public static final String KEY_I_TITLE = "i_title";

    // Column of History table
    public static final String KEY_H_ID = "hi_id";
    public static final String KEY_H_I_ID = "hi_i_id";
    public static final String KEY_H_CREATED_DATE = "hi_created_date";
    public static final String KEY_H_UPDATED_DATE = "hi_updated_date";
    public static final String KEY_H_VIEW_COUNT = "viewcount";

    // Column of favorite table
    public static final String KEY_F_I_ID = "f_i_id";
    public static final String KEY_F_ID = "f_id";
    public static final String KEY_F_CREATED_DATE = "f_created_date";

    // Column of bookmark table
    public static final String KEY_B_ID = "b_id";
    public static final String KEY_B_TITLE = "b_title";
    public static final String KEY_B_COLOR = "b_color";
    public static final String KEY_B_UPDATED_DATE = "b_updated_date";
    public static final String KEY_B_CREATED_DATE = "b_created_date";

    // Column of bookmark items table
    public static final String KEY_BI_ID = "bi_id";
    public static final String KEY_BI_B_ID = "bi_b_id";
    public static final String KEY_BI_I_ID = "bi_i_id";
    public static final String KEY_BI_CREATED_DATE = "bi_created_date";

    // Column of note table
    public static final String KEY_N_ID = "n_id";
    public static final String KEY_N_I_ID = "n_i_id";
    public static final String KEY_N_POSITION = "n_position";
    public static final String KEY_N_NOTE = "n_note";
    public static final String KEY_N_CREATED_DATE = "n_created_date";
    public static final String KEY_N_UPDATED_DATE = "n_updated_date";

    // Column of Items table
    public static final String KEY_II_ITEM_ID = "ii_i_id";
    public static final String KEY_II_BOOKMARK = "ii_bm";
    public static final String KEY_II_BOOKMARK_COLOR = "ii_bm_color";
    private static final String KEY_II_FAVORITE = "ii_fav";
    public static final String KEY_II_NOTE = "ii_note";
    public static final String KEY_II_IS_EDITED = "ii_edited";
    public static final String KEY_II_IS_ADDED = "ii_added";
    /**
     * ii_col_text_1 holds the search key that the LIKE searches test when full-text search is off;
     * addItem stores the same kind of key for user words in iu_s_title.
     */
    public static final String KEY_II_SEARCH_TITLE = "ii_col_text_1";
    public static final String KEY_II_TITLE = "ii_i_title";
    public static final String KEY_II_LANG = "ii_lang";
    public static final String KEY_II_COLUMN_3_INT = "ii_col_int_3";
    public static final String KEY_II_COLUMN_4_INT = "ii_col_int_4";
    /**
     * ii_col_int_2 holds the word's category id; in category mode it is joined to category.c_id.
     */
    public static final String KEY_II_CATEGORY = "ii_col_int_2";
    public static final String KEY_II_COLUMN_2_TEXT = "ii_col_text_2";

    // Column of Items by user table
    public static final String KEY_IU_ID = "iu_id";
    public static final String KEY_IU_I_ID = "iu_i_id";
    public static final String KEY_IU_TITLE = "iu_title";
    public static final String KEY_IU_BODY = "iu_body";
    public static final String KEY_IU_S_TITLE = "iu_s_title";
    public static final String KEY_IU_LANG = "iu_lang";

    // Column of Items temp table
    public static final String KEY_IUT_ID = "iut_id";
    public static final String KEY_IUT_I_ID = "iut_i_id";
    public static final String KEY_IUT_TITLE = "iut_title";
    public static final String KEY_IUT_BODY = "iut_body";
    public static final String KEY_IUT_S_TITLE = "iut_s_title";
    public static final String KEY_IUT_LANG = "iut_lang";
    public static final String KEY_IUT_FAVORITE = "iut_fav";
    public static final String KEY_IUT_NOTE = "iut_note";
    public static final String KEY_IUT_BOOKMARK = "iut_bookmark";
    public static final String KEY_IUT_BOOKMARK_COLOR = "iut_bookmark_color";
    public static final String KEY_IUT_IS_EDITED = "iut_is_edited";

    // Column of Edit table
    public static final String KEY_E_ID = "e_id";
    public static final String KEY_E_I_ID = "e_i_id";
    public static final String KEY_E_DESCRIPTION = "e_desc";
    public static final String KEY_E_UPDATED_DATE = "e_updated_date";

    /**
     * Result codes of the database file copy, passed to OnDataBaseLoadListener.onErrorOccurred.
     * The copy task itself returns OK or ERROR, and initializeDatabase reports CORRUPED when it
     * cannot even create the file.
     */
    public static final int DATABASE_FILE_COPYING_RESULT_OK = 0;
    public static final int DATABASE_FILE_COPYING_RESULT_NO_SPACE = 1;
    public static final int DATABASE_FILE_COPYING_RESULT_CORRUPED = 2;
    public static final int DATABASE_FILE_COPYING_RESULT_ERROR = -1;

    public static int DATABASE_STATUS_OK = 0, DATABASE_STATUS_DISK_IS_FULL = 1, DATABASE_STATUS_MISSING = 2;
    /**
     * Sort direction words. They are written into ORDER BY clauses and stored as the last sort
     * type, and generateId compares the stored values with ASC to choose its direction.
     */
    public static String ASC = "ASC";
    public static String DESC = "DESC";

    /**
     * Results of updateFavorite: FAV_UPDATE when the item is a favourite or stays one, FAV_DELETE
     * when its row was removed, and FAV_FAULT when the write did not take effect.
     */
    public static int FAV_UPDATE = 1, FAV_DELETE = 2, FAV_FAULT = 3;
    public static String TAG = "sql";

    /**
     * Letter lists for the alphabet index. The first main constructor loads them once from
     * resources, all helpers then share them, and getAlphaItems reads them.
     */
    private static String[] alphaArray, alphaArraySecondLanguage, alphaArrayBothLanguage;

    /**
     * Asset that copyDatabaseFile copies byte for byte into the databases folder.
     */
    private static String SOURCE_FILENAME = "database.db";

    /**
     * Builds the main helper. It records the listener and the databases folder, then checks,
     * creates or repairs the database file before it loads the alphabet arrays. newInstance reads
     * VERSION before calling this, because the super call passes VERSION on to SQLiteOpenHelper,
     * which rejects versions below 1.
     */
    public DatabaseHelper(Context context, OnDataBaseLoadListener listener) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
        this.listener = listener;
        // Cleared before initializeDatabase runs, because that method's getWritableDatabase call
        // may run onUpgrade, which sets the flag again.
        runningUpgrade = false;

        databaseDir = context.getApplicationInfo().dataDir + "/databases/";

        log("init database file");
        // Runs inside the constructor. Any copy it starts goes on in a background task after the
        // constructor returns, so the file may not be ready yet when newInstance hands out the
        // helper.
        initializeDatabase();

        if (alphaArray == null) alphaArray = context.getResources().getStringArray(R.array.alpha_list);
        if (alphaArraySecondLanguage == null) alphaArraySecondLanguage = context.getResources().getStringArray(R.array.alpha_list_second_lang);
        if (alphaArrayBothLanguage == null) alphaArrayBothLanguage = context.getResources().getStringArray(R.array.alpha_list_both_lang);
    }

    /**
     * Handles three cases. When there is no readable file, an empty one is created and the asset
     * copy starts. When the file exists but fails to open, it is deleted, recreated and copied
     * again. When the file is good, it is opened for writing, which lets SQLiteOpenHelper run
     * onCreate or onUpgrade, and completion is reported at once unless an upgrade or a copy is
     * under way.
     */
    private void initializeDatabase() {
        if (!checkDbExists()) {
            SQLiteDatabase db = null;
            try {
                // Creates the empty file so the copy has somewhere to land. The error handler does
                // nothing on corruption, replacing the platform's default handling.
                db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                    }
                });
                DB = db;
            } catch (SQLiteFullException e) {
                Crashlytics.logException(e);
                context.deleteDatabase(databaseDir + DB_NAME);
                e.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(DATABASE_FILE_COPYING_RESULT_CORRUPED);
                }
                return;
            } catch (Exception e) {
                Crashlytics.logException(e);
                context.deleteDatabase(databaseDir + DB_NAME);
                e.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(DATABASE_FILE_COPYING_RESULT_CORRUPED);
                }
                return;
            }
            // Closed before the copy, because the task overwrites this same file.
            if (db != null) {
                db.close();
            }

            // First-install path: the asset is copied straight over the database file (upgrading
            // is false), so no user data is carried over.
            copyDatabaseFile(false);
        } else {
            // The file exists; isDatabaseCorrupted reports whether opening it throws.
            if (isDatabaseCorrupted()) {
                // The file is deleted, recreated empty and closed, then the asset is copied over
                // it, as on first install.
                context.deleteDatabase(databaseDir + DB_NAME);
                DB = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
                DB.close();
                copyDatabaseFile(false);
            } else {
                // Opening for writing is what triggers onCreate or onUpgrade. An upgrade sets
                // runningUpgrade and starts a copy, so completion then comes from the task's onEnd
                // and not from onCompleted here.
                DB = getWritableDatabase();
                DB.close();
                if (!runningUpgrade && !isTaskIsRunning && listener != null) listener.onCompleted();
            }
        }
    }

    /**
     * Tests whether the file exists by opening it read-only. Any exception counts as absent,
     * whether or not the file is there, and a handle that does open is closed straight away.
     */
    private boolean checkDbExists() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(databaseDir + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
        }
        if (checkDB != null) {
            checkDB.close();
        } else {
            return false;
        }
        return true;
    }

    private void configureDatabase() {
    }

    /**
     * Starts an AsyncTask that copies the asset database. With upgrading false it overwrites the
     * live file. With upgrading true it writes '<name>.new', and onPostExecute then copies the
     * user's tables into that file and swaps it in. Progress, the message and the result go to
     * listener on the main thread; without a listener, no progress is computed and a failure only
     * shows a toast.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyDatabaseFile(boolean upgrading) {
        task = new AsyncTask<Boolean, Long, Integer>() {
            // Hold the task argument and the target path, so that onPostExecute cleans up the same
            // file that doInBackground wrote.
            boolean upgrading;
            String targetPath;
            // Expected size in bytes, read from a string resource in onPreExecute. It is the
            // divisor for the percentage.
            long decompressedSize;
            // Last percentage sent to the listener, so that each whole percent is reported at most
            // once.
            long lastReportedProgress;

            @Override
            protected Integer doInBackground(Boolean... upgrade) {
                upgrading = upgrade[0];
                if (upgrading) {
                    // An upgrade copy goes to a side file. The current database still holds the
                    // user's data and stays untouched until the copy succeeds.
                    targetPath = databaseDir + DB_NAME + ".new";
                } else {
                    targetPath = databaseDir + DB_NAME;
                }

                String path = targetPath;

                if (upgrading) {
                    // The message goes to the listener on the main thread; an upgrade without one shows none.
                    if (listener != null)
                        new Handler(Looper.getMainLooper()).post(() -> listener.setMessage(context.getResources().getString(R.string.datafile_upgrading_database_file)));

                    // A leftover side file and its journal from an earlier attempt are removed
                    // first. A failure here only reaches the crash log, and the copy goes on.
                    try {
                        getDatabasePath(path).delete();
                        if (getDatabasePath(path + "-journal").exists()) {
                            getDatabasePath(path + "-journal").delete();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }

                InputStream is;
                // Byte-for-byte copy in 1 KB blocks, publishing the running total after each
                // block. Any exception abandons the copy and returns
                // DATABASE_FILE_COPYING_RESULT_ERROR, and onPostExecute then deletes the partial
                // file.
                try {
                    is = context.getAssets().open(SOURCE_FILENAME);
                    FileOutputStream os = new FileOutputStream(path);
                    byte[] buffer = new byte[1024];
                    int count;
                    long totalWrittenSize = 0;
                    // Stops at the end of the stream, where read returns -1.
                    while ((count = is.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                        totalWrittenSize += count;
                        publishProgress(totalWrittenSize);
                    }
                    os.flush();
                    os.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    return DATABASE_FILE_COPYING_RESULT_ERROR;
                }

                return DATABASE_FILE_COPYING_RESULT_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // On failure the partial target and its journal are removed. For an upgrade, the
                // old version number is also put back, so that the next open starts the upgrade
                // again instead of treating the database as current.
                if (result != DATABASE_FILE_COPYING_RESULT_OK) {
                    try {
                        getDatabasePath(targetPath).delete();
                        if (getDatabasePath(targetPath + "-journal").exists()) {
                            getDatabasePath(targetPath + "-journal").delete();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                    if (upgrading) {
                        try {
                            getReadableDatabase();
                            SQLiteDatabase db = getWritableDatabase();
                            // SQLiteOpenHelper stamps newVersion once onUpgrade returns, which
                            // happens before this task finishes; writing oldVersion undoes that
                            // stamp.
                            db.setVersion(oldVersion);
                            db.close();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                    // With a listener, the running flag is cleared and the error code is passed
                    // on. Without one, only a toast is shown.
                    if (listener != null) {
                        isTaskIsRunning = false;
                        listener.onErrorOccurred((result));
                    } else {
                        Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // After an upgrade, carry the user's data into the new file, then swap the files
                if (getDatabasePath(databaseDir + DB_NAME + ".new").exists()) {
                    // The live database is opened through the helper and the side file is attached
                    // as AttachedDB, so that one connection sees both files.
                    SQLiteDatabase db = null;
                    try {
                        db = getWritableDatabase();
                        db.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{getDatabasePath(databaseDir + DB_NAME + ".new").getPath()});
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    try {
                        // Each user table is copied in its own try, so a failure in one does not
                        // stop the others; for instance, SELECT * copies columns by position and
                        // fails when the column counts differ. Failures only reach the crash log.
                        db.execSQL("INSERT INTO AttachedDB.items_from_user SELECT * FROM items_from_user");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    try {
                        db.execSQL("INSERT INTO AttachedDB.favorite SELECT * FROM favorite");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    try {
                        db.execSQL("INSERT INTO AttachedDB.bookmark_items SELECT * FROM bookmark_items");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    try {
                        db.execSQL("INSERT INTO AttachedDB.bookmarks SELECT * FROM bookmarks");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    try {
                        db.execSQL("INSERT INTO AttachedDB.history SELECT * FROM history");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    try {
                        db.execSQL("INSERT INTO AttachedDB.note SELECT * FROM note");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    try {
                        db.execSQL("INSERT INTO AttachedDB.edit SELECT * FROM edit");
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // Detached before closing, so that the side file is free to be renamed.
                    db.execSQL("DETACH AttachedDB");
                    db.close();

                    // Swap: the live file is renamed to '.old' only if no '.old' file is already
                    // there. Then '.new' takes the live name, and '.old' is deleted once that
                    // rename succeeds.
                    File f = getDatabasePath(databaseDir + DB_NAME),
                            f2 = new File(databaseDir + DB_NAME + ".old");
                    if (f.exists() && !f2.exists()) {
                        f.renameTo(f2);
                    }
                    File file = new File(databaseDir + DB_NAME + ".new");
                    if (file.exists()) {
                        if (file.renameTo(getDatabasePath(databaseDir + DB_NAME))) {
                            f2.delete();
                        }
                    }

                    try {
                        // Opening once more lets SQLiteOpenHelper read the version of the
                        // swapped-in file. An exception here only reaches the crash log.
                        getWritableDatabase().close();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // Reached after a plain copy or a finished swap. The listener hears onEnd, and the
                // running flag is cleared whether or not a listener exists.
                if (listener != null) {
                    listener.onEnd();
                }
                isTaskIsRunning = false;
                configureDatabase();
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                if (listener != null) {
                    // Whole percent of the expected size. Example: 1,024,000 bytes written of
                    // 2,000,000 gives 102,400,000 / 2,000,000 = 51, and the next report comes only
                    // when the value reaches 52.
                    long progress = (values[0] * 100) / decompressedSize;
                    if (progress > lastReportedProgress) {
                        listener.onProgressUpdate((progress), values[0]);
                        lastReportedProgress = progress;
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    // The size, the starting message and the running flag are set only when a
                    // listener is present. onProgressUpdate divides by the size only under the
                    // same condition.
                    decompressedSize = Long.parseLong(context.getResources().getString(R.string.datafile_decompressed_size));
                    // The listener gets the total byte count and a maximum of 100, the scale
                    // onProgressUpdate reports in.
                    listener.onStart(decompressedSize, 100);
                    listener.setMessage(context.getResources().getString(R.string.datafile_decompressed_message));
                    lastReportedProgress = 0;
                    isTaskIsRunning = true;
                }
            }
        }.execute(upgrading);
    }

    private void log(String log) {
    }

    /**
     * True when the string parses as an int. onUpgrade uses it to skip malformed upgrade_list
     * entries. A null argument also gives false, because parseInt throws NumberFormatException for
     * null.
     */
    private boolean isParsable(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * True when bookmark_items already pairs this item with this folder. addBookmarkWithItem calls
     * it so that it does not add a second row for the same pair.
     */
    private boolean isAddedItemToBookmark(int itemId, int bookmarkId) {
        boolean result = false;
        Cursor c = null;
        try {
            SQLiteDatabase DB = getReadableDatabase();
            String query = "SELECT * FROM " + TABLE_BOOKMARKS_ITEMS + " WHERE " + KEY_BI_B_ID + " = ?" + " AND " + KEY_BI_I_ID + " = ?";
            c = DB.rawQuery(query, new String[]{"" + bookmarkId, "" + itemId});
            int count = c.getCount();
            if (count > 0) {
                result = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Next id for a user-added word: the largest search_items id plus one. An aggregate query
     * always returns one row. On an empty table MAX is NULL, which getInt reads as 0, so the
     * result is 1.
     */
    private int getNextItemId() {
        Cursor cr = null;
        int result = -1;
        try {
            SQLiteDatabase DB = getReadableDatabase();
            String query = "SELECT MAX(" + KEY_I_ID + ") FROM " + TABLE_ITEM;
            cr = DB.rawQuery(query, null);
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                result = cr.getInt(0);
                result++;
            }
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }
        return result;
    }

    /**
     * Deletes every row of items_from_user and returns how many rows were removed.
     */
    private long clearItemsFromUserTable() {
        return getWritableDatabase().delete(TABLE_ITEMS_FROM_USER, null, null);
    }

    /**
     * True only when opening the file throws. The handle left in DB is closed again in either
     * case.
     */
    private boolean isDatabaseCorrupted() {
        boolean result = false;
        try {
            DB = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                }
            });
        } catch (Exception e) {
            result = true;
        }
        if (DB != null && DB.isOpen()) {
            DB.close();
        }
        return result;
    }

    /**
     * Shared failure path of the list queries. It deletes the database file when told to (a
     * missing table) and then notifies databaseErrorListener; the callers return an empty list
     * afterwards.
     */
    private void databaseErrorOccured(boolean removeDatabase) {
        if (removeDatabase) context.deleteDatabase(databaseDir + DB_NAME);
        if (databaseErrorListener != null) databaseErrorListener.onErrorOccured();
    }

    /**
     * Gunzips the bytes, reads them as UTF-8 text and joins the lines with the line breaks
     * dropped: a payload of the two lines 'ab' and 'cd' returns 'abcd'.
     */
    public static String decompress(byte[] gzip) throws IOException {
        final GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(gzip));
        String line;
        String decompressed = "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gzipInputStream, Charset.forName("UTF-8")));
        while ((line = bufferedReader.readLine()) != null) {
            decompressed += line;
        }
        return decompressed;
    }

    /**
     * Passes the path on to Context.getDatabasePath. The callers here pass full paths built from
     * databaseDir.
     */
    private File getDatabasePath(String path) {
        return context.getDatabasePath(path);
    }

    /**
     * Callbacks of the startup and copy work. The copy task calls onStart, setMessage and
     * onProgressUpdate, and onEnd when a copy finishes. initializeDatabase calls onCompleted when
     * no copy is needed, and onErrorOccurred carries a DATABASE_FILE_COPYING_RESULT code on
     * failure.
     */
    public interface OnDataBaseLoadListener {

        /**
         * length is the expected byte count and maxStage is the top of the progress scale, 100
         * here.
         */
        void onStart(long length, int maxStage);

        void onCompleted();

        void onCanceled();

        void onEnd();

        /**
         * value is the whole percent, and byteLoaded is the number of bytes written so far.
         */
        void onProgressUpdate(long value, long byteLoaded);

        void setMessage(String message);

        int getCurrentProgress();

        String getMessage();

        int getMaxSize();

        String getProgressValue_1();

        String getProgressValue_2();

        void onErrorOccurred(int status);

    }

    /**
     * Returns the shared helper and builds it on the first call. A non-null listener always builds
     * a new helper, which runs the file checks again and replaces the shared instance for later
     * callers. The class lock keeps two threads from building the first helper at the same time.
     */
    public static DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener) {
        synchronized (DatabaseHelper.class) {
            // VERSION must be set before the constructor runs, because its super call passes
            // VERSION on.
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
     * Ends a load the way a finished copy does: the listener gets onEnd and the running flag is
     * cleared. The database argument is not used.
     */
    private void patcherForNewFeatures(SQLiteDatabase db) {
        if (listener != null) {
            listener.onEnd();
        }
        isTaskIsRunning = false;
    }


    /**
     * Patch that onUpgrade picks for a matching upgrade_list entry. It runs the same upgrade copy
     * as the default path.
     */
    private void patcherVersionAzRu() {
        copyDatabaseFile(true);
    }

    /**
     * Runs the upgrade copy only when the app's package name equals the one named here; otherwise
     * nothing changes.
     */
    private void patcherVersionEng() {
        if (context.getPackageName().equals("com.bravolor.english")) {
            copyDatabaseFile(true);
        }
    }


    /**
     * Inserts a bookmark folder with its title and color and returns the new row id, or -1 when
     * the insert fails. b_created_date is left to the table.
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
     * Links bi.item to bi.bookmark unless that pair already exists. It then reloads both from the
     * database, so bi carries the stored word and folder, and records the new link id on the word.
     * bi.item must be a DictItem because it is cast. Returns false for a duplicate pair or a
     * failed insert, and leaves bi unchanged in those cases.
     */
    public boolean addBookmarkWithItem(BookmarkItem bi) {
        if (isAddedItemToBookmark(((DictItem) bi.item).id, bi.bookmark.id)) return false;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("bi_b_id", bi.bookmark.id);
        cv.put("bi_i_id", ((DictItem) bi.item).id);

        long res = db.insert("bookmark_items", null, cv);

        if (res < 0) return false;

        // The row id returned by insert becomes bi_id, narrowed to int.
        bi.id = (int) res;
        bi.item = getItem(((DictItem) bi.item).id, false, false);
        bi.bookmark = getBookmark(bi.bookmark.id);
        bi.item.bookmarkItemId = bi.id; // inserted id is bookmark item id

        return true;

    }


    /**
     * Stores the user's edited text for an item in the edit table. An updatedDate of -1 or less
     * leaves e_updated_date to the table; importData passes either the exported timestamp or -1.
     * Returns false when the insert fails, including a constraint failure, which is caught and
     * sent to the crash log.
     */
    public boolean addEditedItem(DictItem item, String string, int updatedDate) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("e_i_id", item.id);
        // Stored as a UTF-8 blob. exportData, getItem and getItems read it back as bytes.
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


    /**
     * Records one view of itemId at time ts, in seconds like the rest of the history code, and
     * returns the row id. importData replays exported views through this method.
     */
    public long addHistory(int itemId, int ts) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("hi_i_id", itemId);
        cv.put("hi_created_date", ts);

        log("add history: itemId:" + itemId + "; timestamp: " + ts);

        return db.insert("history", null, cv);

    }


    /**
     * Adds a user word. It takes the next free id from search_items, stores the description as
     * bytes in the platform's default charset in item.body, and inserts the title, the cleaned
     * search key, the language and the body into items_from_user. The id is written into item
     * before the insert, so importData can use it afterwards. Returns whether the insert
     * succeeded.
     */
    public boolean addItem(DictItem item) {
        SQLiteDatabase db = getWritableDatabase();

        int itemId = getNextItemId();
        item.id = itemId;
        item.body = item.description.getBytes();

        // The title is first cleaned with the replace map and then turned into the search key that
        // iu_s_title holds.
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


    /**
     * Links an item to a folder without the duplicate check that addBookmarkWithItem does. Returns
     * the row id, or -1 on failure.
     */
    public long addItemToBookmark(int itemId, int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bi_i_id", itemId);
        values.put("bi_b_id", bookmarkId);

        log("add bookmark: itemId:" + itemId + "; bookmarkId:" + bookmarkId);

        return db.insert("bookmark_items", null, values);

    }


    /**
     * Inserts a note and, on success, writes its new row id into noteItem. n_created_date and
     * n_updated_date are left to the table.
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

    /**
     * True when a bookmark folder other than the one with id exceptId already has exactly this
     * title. New folders pass 0, which no row has.
     */
    public boolean bookmarkAlreadyExists(String title, int exceptId) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT b_id FROM bookmarks WHERE b_title = ? AND b_id != ?",
                    new String[]{title, "" + exceptId});
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Empties one folder but keeps the folder row. Returns the number of links removed.
     */
    public int clearBookmarkItems(int id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ?", new String[]{"" + id});
    }


    /**
     * Empties every folder but keeps the folder rows.
     */
    public long clearBookmarkItems() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", null, null);
    }


    /**
     * The links are deleted first and then the folders, so no bookmark_items row is left pointing
     * at a removed folder. Returns the number of folders removed.
     */
    public long clearBookmarks() {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }


    /**
     * Removes every favourite and returns the count.
     */
    public long clearFavorities() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("favorite", null, null);
    }


    /**
     * Removes the whole history and returns the count.
     */
    public long clearHistory() {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("history", null, null);
    }


    // Deletes history items created after the given timestamp
    public long clearHistory(int ts) {
        SQLiteDatabase db = getWritableDatabase();
        // Strictly later: a row stamped exactly ts is kept.
        return db.delete("history", "hi_created_date > ? ", new String[]{"" + ts});
    }


    /**
     * Removes every note and returns the count.
     */
    public long clearNotes() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("note", null, null);
    }

    /**
     * Takes the helper's handle and closes it while holding this helper's lock.
     * getReadableDatabase may open the database only for it to be closed here.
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
     * Wordle: true when a word of this language has exactly this title, ignoring case.
     */
    public boolean containsWord(String word, int language) {
        return getWordIdByTitle(word, language) != null;
    }

    /**
     * Copies the live database file to 'backup.db' at the top of external storage when that folder
     * is writable. If the source file is missing nothing happens, and every failure is swallowed
     * without a report.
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
                    // The channel transfer copies the whole file, from offset 0, in one call.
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
        // Deletes only the folder row; this method removes no bookmark_items rows.
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmarks", "b_id = ?", new String[]{"" + id});
    }


    /**
     * Removes one link by its bi_id.
     */
    public int deleteBookmarkItem(int id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_id = ? ", new String[]{"" + id});
    }


    /**
     * Removes the link between one folder and one word.
     */
    public int deleteBookmarkItem(int bookmarkId, int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?", new String[]{"" + bookmarkId, "" + itemId});
    }


    /**
     * Removes every recorded view of the word.
     */
    public long deleteHistoryItems(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("history", "hi_i_id=" + itemId, null);
    }


    /**
     * True when the note row with this n_id was deleted.
     */
    public boolean deleteNote(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("note", "n_id=" + id, null) > 0;
    }


    /**
     * Builds the backup JSON. favority, history, edit and note hold rows of dictionary words only.
     * items holds each user-added word in full: its text, flags, note, edit, view times and folder
     * ids. bookmark holds each folder with its word ids. With increaseVersion, the export is
     * stamped with the current time and the next export version from Configuration. An error
     * inside a section is printed and ends that section early; the other sections still export.
     */
    public JSONObject exportData(boolean increaseVersion) {

        JSONArray ja_favority = new JSONArray();
        JSONArray ja_note = new JSONArray();
        JSONArray ja_edit = new JSONArray();
        JSONArray ja_history = new JSONArray();
        JSONArray ja_bookmarks = new JSONArray();
        JSONArray ja_items = new JSONArray();

        SQLiteDatabase db = getReadableDatabase();

        // A test of ii_added != 1 alone would drop rows whose flag is NULL, because comparing NULL
        // yields no match; hence the IS NULL alternative.
        Cursor cursor = db.rawQuery("SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null); // skips user added items

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject o = new JSONObject();

                    // Only the item id and the time are written. importData re-creates a favourite
                    // from its id alone.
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
                    // The stored blob is turned back into text using the platform's default
                    // charset.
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

        // One row per user-added word. The history and bookmark subqueries are grouped per item,
        // so GROUP_CONCAT folds the word's view times and folder ids into comma lists (hs and bm)
        // instead of multiplying the rows. The note, edit, body and search title come from plain
        // LEFT JOINs.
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

                    // The body blob becomes text using the default charset, the same charset
                    // addItem used to store it.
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

                    // A word without a note has a NULL n_position, which getInt reads as 0.
                    int notePos = cursor.getInt(cursor.getColumnIndex("n_position"));

                    // edit
                    boolean hasEdit = false;
                    if (!cursor.isNull(cursor.getColumnIndex("ii_edited")))
                        hasEdit = cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;

                    String edit = !cursor.isNull(cursor.getColumnIndex("e_desc")) ? new String(cursor.getBlob(cursor.getColumnIndex("e_desc"))) : "";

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
                    // Splits the comma lists back into numbers: an hs value of '100,250' becomes
                    // [100, 250]. A piece that does not parse is reported to the crash log and
                    // skipped.
                    if (!history.isEmpty()) {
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

        // The folders come from getBookmarks(true), which leaves out user-added words and any
        // folder without words. Each folder's words are written as objects that hold only their
        // id.
        Map<Bookmark, List<DictItem>> bookmarks = getBookmarks(true);
        try {

            // bookmarks
            for (Bookmark bookmark : bookmarks.keySet()) {

                JSONObject o = new JSONObject();
                o.put("id", bookmark.id);
                o.put("t", bookmark.title);
                o.put("c", bookmark.color);
                // The folder's created date is written under ts. importData uses it together with
                // the title and color to find the folder again.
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

        // The top-level keys, including the spelling 'favority', are the names importData looks
        // for.
        JSONObject o = new JSONObject();
        try {
            o.put("bookmark", ja_bookmarks);
            o.put("favority", ja_favority);
            o.put("note", ja_note);
            o.put("edit", ja_edit);
            o.put("history", ja_history);
            o.put("items", ja_items);
            o.put("name", context.getPackageName());

            if (increaseVersion) {
                o.put("timestamp", System.currentTimeMillis());
                // Only an export made with increaseVersion moves Configuration's export counter
                // forward.
                o.put("version", Configuration.increaseExportVersion(context));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    /**
     * Finds the id of the word after currentId (TYPE_NEXT), before it (TYPE_PREVIOUS) or chosen at
     * random among the selected sources, or -1 when there is none. An ALL source overrides the
     * others and walks by item id, optionally within one language. Otherwise each source adds an
     * OR'ed membership test, and the source the description was opened from also adds a position
     * test in the order last saved for its list. Next and previous try the position test first and
     * wrap round when nothing is left.
     */
    public int generateId(List<WordGenerator.SourceItem> sourceItems, WordGeneratorManager.ACTION_TYPE type, int currentId) {

        // Each source is found with indexOf on a probe SourceItem of its type, so SourceItem's
        // equality decides the match. The bookmark and history entries are cast to their subtypes.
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

        // The list the current description was opened from. Its number picks whose saved sort
        // applies: 1 is category, 2 history, 3 favourites, 5 bookmarks and 8 notes.
        int sourceDescType = Configuration.getLastDescriptionSource(context);

        // sortColumn and sortType default to item id ascending; a source branch may replace them.
        String query, baseQuery, sortColumn = "ii_i_id";
        String sortType = ASC;
        // joinClauses extend FROM, additionalClauses are OR'ed into one membership test,
        // whereClauses are AND'ed position tests, and sortClauses follow the main sort.
        // exceptClauses and selectColumns stay empty here.
        List<String> joinClauses = new ArrayList<>();
        List<String> whereClauses = new ArrayList<>();
        List<String> exceptClauses = new ArrayList<>();
        List<String> additionalClauses = new ArrayList<>();
        List<String> sortClauses = new ArrayList<>();

        List<String> selectColumns = new ArrayList<>();

        // ALL walks by item id. Example: currentId 50 with TYPE_NEXT gives ii_i_id>50 sorted
        // ascending, so 51 if it exists; TYPE_PREVIOUS gives <50 sorted descending, so 49.
        // Language 2 means both languages, so no language test is added.
        if (allItem != null) {
            String symbol = ">";
            if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) symbol = "<";

            whereClauses.add("( ii_i_id" + symbol + currentId + " )");
            if (allItem.language != 2) {
                additionalClauses.add(" ii_lang = " + allItem.language + " ");
            }
        } else {
            // Each chosen source joins its table and adds one membership test. The tests are
            // OR'ed, so a word that belongs to any chosen source qualifies.
            if (favoriteItem != null) {
                joinClauses.add(" LEFT JOIN favorite ON f_i_id = ii_i_id ");
                additionalClauses.add(" ii_fav = 1 ");
                // The favourites' saved order matters only when the description came from the
                // favourites list. The symbol then follows the direction: the next row of a
                // descending list has a smaller value, and so does the previous row of an
                // ascending list. Example: saved order f_id DESC, current favourite with f_id 10,
                // TYPE_NEXT gives f_id < 10 sorted descending, so f_id 9.
                if (sourceDescType == 3) {
                    sortColumn = Configuration.getLastValue(context, "last_favorite_sort_column", "f_id");
                    sortType = Configuration.getLastValue(context, "last_favorite_sort_type", DESC);
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) symbol = "<";
                    } else {
                        if (!sortType.equals(ASC)) symbol = "<";
                    }

                    // The position is the current item's own value in the sort column, read by a
                    // subquery. A saved column other than these two adds no position test.
                    if (sortColumn.equals("f_id"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM favorite" +
                                " WHERE f_i_id = " + currentId + ") )");
                    else if (sortColumn.equals("ii_i_title"))
                        whereClauses.add("( " + sortColumn + symbol + " (SELECT " + sortColumn + " FROM items_info" +
                                " WHERE ii_i_id = " + currentId + ") )");

                } else {
                    // Favourites that were not opened from the favourites list are walked by item
                    // id.
                    sortColumn = "ii_i_id";
                }
            }

            if (noteItem != null) {
                joinClauses.add(" LEFT JOIN note ON n_i_id = ii_i_id ");
                additionalClauses.add(" ii_note = 1 ");
                // Same scheme for notes, compared with the current item's n_updated_date or title.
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
                // Folder filter: an empty set, or a set that holds -1, means any folder. Otherwise
                // there is one OR'ed test per folder id.
                joinClauses.add(" lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ");
                if (bookmarkItem.set != null && bookmarkItem.set.size() > 0) {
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
                    // The folder the description came from. With bi_id order, the position is the
                    // current word's link row in that folder, since the word may sit in several
                    // folders.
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

                // The period filter compares hi_created_date in epoch seconds. For DAY the bound
                // is now minus 86,400,000 ms, divided by 1000; WEEK and MONTH use 7 and 30 days.
                // Any other period only requires that the word has a view.
                WordGenerator.HISTORY_SELECT_TYPE selectType = historyItem.historySelectType;

                if (selectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
                    int todayDate = (int) ((System.currentTimeMillis() - 86400000L) / 1000L);
                    dateSelectQuery = " hi_created_date >  " + todayDate + " ";
                } else if (selectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
                    int weekDate = (int) ((System.currentTimeMillis() - 604800000L) / 1000L);
                    dateSelectQuery = " hi_created_date >  " + weekDate + " ";
                } else if (selectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
                    int monthDate = (int) ((System.currentTimeMillis() - 2592000000L) / 1000L);
                    dateSelectQuery = " hi_created_date >  " + monthDate + " ";
                } else {
                    dateSelectQuery = " hi_id IS NOT NULL ";
                }
                // History opened from the history list. The saved column is one that getHistoryV2
                // stores, or the default hi_created_date.
                if (sourceDescType == 2) {
                    sortColumn = Configuration.getLastValue(context, "last_history_sort_column", "hi_created_date");
                    sortType = Configuration.getLastValue(context, "last_history_sort_type", DESC);
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) symbol = "<";
                    } else {
                        if (!sortType.equals(ASC)) symbol = "<";
                    }
                    if (sortColumn.equals("viewcount")) {
                        // Equal view counts are ordered by the latest access date
                        whereClauses.add(" (viewcount" + symbol + " (SELECT count(*) FROM history" +
                                " hh  WHERE hh.hi_i_id = " + currentId + " ) OR ( viewcount = (SELECT count(*) FROM history" +
                                " hh  WHERE hh.hi_i_id = " + currentId + " )  AND hi_created_date" + symbol + " (SELECT hi_created_date FROM history" +
                                " hh where hh.hi_i_id = " + currentId + " ORDER BY hh.hi_created_date DESC LIMIT 1)) ) ");
                        // This tie-break becomes a second sort, behind the main sort that is
                        // inserted at index 0 below, and TYPE_PREVIOUS flips it just as it flips
                        // the main sort.
                        sortClauses.add(" hi_created_date " + (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");

                    } else if (sortColumn.equals("hi_created_date")) {
                        // The position is the current word's latest view time.
                        whereClauses.add(" hi_created_date" + symbol + " (" + "SELECT hi_created_date FROM " +
                                          "history hh WHERE hh.hi_i_id = " + currentId + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    } else if (sortColumn.equals("hi_id")) {
                        // getHistoryV2 stores hi_id for its date orders; the list shows each item
                        // at its latest view, the largest hi_id.
                        Cursor last = getReadableDatabase().rawQuery("SELECT max(hi_id) FROM history WHERE hi_i_id = ?", new String[]{"" + currentId});
                        // For a word without views, max(hi_id) is NULL and reads as 0.
                        int lastHistoryId = last.moveToFirst() ? last.getInt(0) : 0;
                        last.close();
                        whereClauses.add(" hi_id" + symbol + " " + lastHistoryId + " ");
                    }
                }

                // Added after the position branch, so it joins the other sources' tests inside the
                // OR group.
                additionalClauses.add(dateSelectQuery);

                // One grouped row per viewed word other than the current one. count(*) for each
                // hi_i_id is the view count that the viewcount tests compare against.
                joinClauses.add(" LEFT JOIN (SELECT hi_id," +
                                                        "hi_i_id, " +
                                                        "hi_created_date, " +
                                                        "count(*) viewcount FROM " +
                                                        "history WHERE " +
                                                        "hi_i_id != " + currentId + " GROUP BY " +
                                                        "hi_i_id ORDER BY hi_created_date) ON " +
                                    "hi_i_id = ii_i_id ");
            }

            // One OR'ed test per chosen category id; entries of -1 add no test.
            if (categoryItem != null) {
                if (categoryItem.set != null) {
                    for (int item: categoryItem.set) {
                        if (item > -1) {
                            additionalClauses.add(" ii_col_int_2 = " + item + " ");
                        }
                    }
                }

                // Opened from a category list: the walk goes by item id, as it does for ALL.
                if (sourceDescType == 1) {
                    sortType = ASC;
                    String symbol = ">";
                    if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) symbol = "<";

                    whereClauses.add("( ii_i_id" + symbol + currentId + " )");
                    sortColumn = "ii_i_id";
                }
            }
        }

        // When no source added a position test, item id order is used, so next and previous still
        // move.
        if (whereClauses.size() == 0) {
            String symbol = ">";
            if (type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) symbol = "<";

            whereClauses.add("( ii_i_id" + symbol + currentId + " )");
        }

        // The main sort goes first. TYPE_PREVIOUS flips its direction so that LIMIT 1 picks the
        // nearest row on the other side. Example: for f_id DESC with TYPE_PREVIOUS the symbol
        // stays '>', the sort becomes ASC, and f_id > 10 returns f_id 11 first.
        sortClauses.add(0, " " + sortColumn + " " + ((type == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");

        // Only the id and title are selected, since the caller needs just the id.
        baseQuery = "SELECT ii_i_id, ii_i_title" +
                (selectColumns.isEmpty() ? "" : ", " + TextUtils.join(",", selectColumns)) +
                " FROM items_info" + TextUtils.join(" ", joinClauses);

        // Random: any member of the sources except the current word, in random order.
        if (type == WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM) {
            query = baseQuery +
                    (additionalClauses.isEmpty() ? "" : " WHERE (" + TextUtils.join(" OR ", additionalClauses) + ") AND ii_i_id != " + currentId + " ") +
                    TextUtils.join(" ", exceptClauses);

            query += " ORDER BY random() LIMIT 1";
        } else if (type == WordGeneratorManager.ACTION_TYPE.TYPE_NEXT) {
            String conditionsQuery = (additionalClauses.isEmpty() ? "" : "(" + TextUtils.join(" OR ", additionalClauses) + ") AND ");

            // query1 keeps the position test. query2 drops it, so it starts again from the top of
            // the order.
            String query1 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + (whereClauses.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", whereClauses) + " ") + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            String query2 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            // When nothing follows the current item, wrap around to the first one
            query = "SELECT * FROM (" + query1 + ") UNION ALL SELECT * FROM (" + query2 + ") LIMIT 1";
        } else {
            String conditionsQuery = (additionalClauses.isEmpty() ? "" : "(" + TextUtils.join(" OR ", additionalClauses) + ") AND ");

            String query1 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + (whereClauses.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", whereClauses) + " ") + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            String query2 = baseQuery + " WHERE " + conditionsQuery +
                    "ii_i_id != " + currentId + TextUtils.join(" ", exceptClauses) +
                    " ORDER BY " + TextUtils.join(", ", sortClauses) + " LIMIT 1";

            // Previous uses the same pair, so at the first word it wraps to the last one: with the
            // sort flipped, the end of the list comes first.
            query = "SELECT * FROM (" + query1 + ") UNION ALL SELECT * FROM (" + query2 + ") LIMIT 1";
        }

        Cursor cursor = null;

        SQLiteDatabase db = this.getReadableDatabase();

        // The final SQL is written to the verbose log.
        Log.v("devname", "devname: query: " + query);

        try {
            cursor = db.rawQuery(query, null);
        } catch ( SQLiteException exception ) {
            Crashlytics.logException(exception);
        }

        // A query that fails to compile returns -1, as if no word matched.
        if (cursor == null) return -1;

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            } else {
                return -1;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Builds the alphabet index rows for the language choice in Configuration. The first
     * language's letters are used when two-language support is off or type 0 is chosen, the second
     * language's letters for type 1, and the combined list otherwise. Each letter gets id -i (0,
     * -1, -2, ...) and TYPE_ALPHA. No rows are read, although the first line opens the database.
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
     * Loads one folder by b_id, or returns null when there is none. Its item count and update date
     * are not filled in.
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
     * Words of one folder, newest link first, each with its link id and date, its flags and, in
     * category mode, its category. Links whose word row is gone are dropped by the IS NOT NULL
     * test. A query failure returns an empty list, and a missing table also deletes the database
     * through databaseErrorOccured.
     */
    public List<DictItem> getBookmarkItems(int bookmarkId) {
        List<DictItem> items = new ArrayList<>();
        DictItem item;
        Cursor cursor = null;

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
            // SQLite starts its missing-table message with 'no such table:', which is 14
            // characters long; that prefix is what the substring compares.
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
                    item.lang = (Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0);
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    item.isEdited = (!cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1);
                    item.isAdded = (!cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1);
                    item.hasNote = (!cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1);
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

    /**
     * Word ids of the chosen folders, or of all folders when the list is empty. A word that sits
     * in several folders appears once. sortByDate 1 shuffles the ids; any other value puts the
     * highest folder id first, then the newest link. A positive librarySize caps the count.
     */
    public List<Integer> getBookmarkItemsId(List<Integer> bookmarkIds, int librarySize, int sortByDate) {
        List<Integer> itemIds = new ArrayList<>();
        String bookmarkIdsQuery = "";
        if (bookmarkIds.size() > 0) {
            StringBuilder whereClause = new StringBuilder();

            for (Integer bookmarkId : bookmarkIds) {
                // Example: [3, 7] gives '3,7', so the filter reads bi_b_id IN (3,7).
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
            if (errorMsg.substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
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

    /**
     * Every folder with its word count, ordered by date_for_order, newest first. date_for_order is
     * the folder's own date when it has no links, and otherwise the bi_created_date of one of its
     * links; that same grouped value fills updateDate.
     */
    public List<Bookmark> getBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();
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
                    // count(bi_id) skips the NULL link row of an empty folder, so an empty folder
                    // reads 0, where count(*) would give 1.
                    bookmark.itemsCount = cursor.getInt(cursor.getColumnIndex("itemsCount"));
                    bookmark.createDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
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

    /**
     * Folders that hold this word, with only id and color filled, in the order the word was added
     * to them. A link to a missing folder yields id and color 0.
     */
    public List<Bookmark> getBookmarks(int itemId){
        List<Bookmark> bookmarks = new ArrayList<>();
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

    /**
     * Folders by id, with id, color and title filled. The ids are joined straight into the IN
     * list.
     */
    public List<Bookmark> getBookmarks(List<Integer> bookmIds){
        List<Bookmark> bookmarks = new ArrayList<>();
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

    /**
     * Folders with their words, in a LinkedHashMap with the newest folder first. The join gives
     * one row per link: a folder's first row creates its key and list, and its later rows add to
     * that list. Folders without words do not appear, because rows without a word are filtered
     * out. With isRemoveSearchAddedItems, user-added words are left out of the lists, but their
     * folders stay. Each list is finally sorted by its folder's own order setting.
     */
    public Map<Bookmark, List<DictItem>> getBookmarks(boolean isRemoveSearchAddedItems) {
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
                    item.lang = isTwoLanguageSupport ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded  = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            CategoryItem categoryItem = new CategoryItem();
                            item.categoryItem = categoryItem;
                            categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                            categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                            categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                        }
                    }

                    // The lookup uses Bookmark's equals and hashCode, so a fresh Bookmark built
                    // from this row finds the key made by an earlier row of the same folder.
                    // Title, color and date are read only when a new key is made.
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
                        dataSet.put(bookmark, items);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Row order only matters as a starting point; Helper.getComparator, with the folder's
        // order type from Configuration, decides the final order.
        for (Bookmark bookmark: dataSet.keySet()) {
            Collections.sort(dataSet.get(bookmark), Helper.getComparator(Configuration.getBookmarkOrderType(bookmark.id, context)));
        }
        return dataSet;
    }


    /**
     * Folders that do not yet hold itemId, newest first, each with its full word count. When a
     * folder holds the item, the NOT IN subquery excludes all of its link rows, so the folder
     * drops out. An empty folder survives through its NULL link row and counts 0.
     */
    public List<Bookmark> getBookmarksWithCountOut(boolean won, int itemId) {
        List<Bookmark> bookmarks = new ArrayList<>();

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

    /**
     * Direct children of a category, that is rows whose c_p_id equals its id. New and updated
     * children move to the front and keep their relative order: rows A, B (new), C (updated), D
     * give B, C, A, D. A query failure gives an empty list, and a failure while reading rows keeps
     * the rows read so far.
     */
    public List<DictItem> getCategories(CategoryItem categoryItem) {
        List<DictItem> categories = new ArrayList<>();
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
                    if (item.isNew || item.isUpdated) {
                        // newIndex counts the new or updated rows placed so far, so each one goes
                        // right after the previous one.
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

    /**
     * Same mapping and ordering as getCategories(CategoryItem), but for a list of category ids
     * joined into an IN clause.
     */
    public List<CategoryItem> getCategories(List<Integer> categoryIds) {
        List<CategoryItem> categories = new ArrayList<>();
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

    /**
     * Ids of favourite words whose item row exists. sortByDate 1 shuffles them; any other value
     * puts the newest favourite (the highest f_id) first. A positive librarySize caps the count.
     */
    public List<Integer> getFavoriteItemsId(int librarySize, int sortByDate) {
        List<Integer> favorites = new ArrayList<>();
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

  /**
   * Counts every favourite row; no join with items_info is made here.
   */
  public int getFavoritesCount() {
        int favoritesCount = 0;
        String query = "SELECT count(*) FROM favorite";
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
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

    /**
     * Get favorite Dict item list
     * @param offset
     * @param limit
     * @return
     */
    public List<DictItem> getFavorities(int offset, int limit) {
        // Pages through favourites in the sort saved in Configuration: 3 is title ascending, 2
        // title descending, 1 oldest first, and anything else newest first. A limit of 0 or less
        // means a page of 100. Unlike the overload that takes sortType, this one does not record
        // the sort for generateId.
        List<DictItem> itemsList = new ArrayList<>();
        boolean twoLang = Configuration.isTwoLanguageSupport(context);
        String query = " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
        if (Configuration.isCategoryModeEnabled(context)) {
            query += " LEFT JOIN category ON ii_col_int_2 = c_id";
        }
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
                    // f_created_date holds seconds or, when it is larger than Integer.MAX_VALUE,
                    // milliseconds; a millisecond value is divided by 1000, so favoriteDate is in
                    // seconds. Example: 5,000,000,000 becomes 5,000,000.
                    dictItem.favoriteDate = cursor.getLong(cursor.getColumnIndex("f_created_date")) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex("f_created_date"))/1000)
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
     * Get favorite Dict item list with order
     * @param offset
     * @param limit
     * @param sortType
     * @return
     */
    public List<DictItem> getFavorities(int offset, int limit, int sortType) {
        // Same page query, with the sort given by the caller and mapped onto f_id order (insertion
        // order) or title. The chosen column and direction are saved as last_favorite_sort_column
        // and last_favorite_sort_type, which generateId reads when it steps through favourites.
        List<DictItem> itemsList = new ArrayList<>();
        boolean twoLang = Configuration.isTwoLanguageSupport(context);
        String query = " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
        if (Configuration.isCategoryModeEnabled(context)) {
            query += " LEFT JOIN category ON ii_col_int_2 = c_id";
        }
        query += " WHERE ii_i_id IS NOT NULL ";
        String sortTypeStr = ASC;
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
        // Counts distinct words viewed after maxDate, or all viewed words when maxDate is 0 or
        // less. The GROUP BY leaves one row per word, and getCount counts those rows.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            String query = "SELECT * FROM history";
            query += " LEFT JOIN items_info";
            query += " ON hi_i_id = ii_i_id";
            query += " WHERE ii_i_id IS NOT NULL ";

            if( maxDate > 0 ){
                query += " AND hi_created_date > " + maxDate;
            }
            query += " GROUP BY hi_i_id";
            cursor = db.rawQuery(query, null);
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
        // Ids of viewed words, one per word, with the same date filter. random 1 shuffles them;
        // otherwise the grouped rows are ordered by hi_id descending. A positive limit caps the
        // count.
        List<Integer> items = new ArrayList<>();
        String query = "SELECT * FROM history";
        query += " LEFT JOIN items_info";
        query += " ON hi_i_id = ii_i_id";
        query += " WHERE ii_i_id IS NOT NULL ";
        if( maxDate > 0 ){
            query += " AND hi_created_date > " + maxDate;
        }
        query += " GROUP BY hi_i_id";
        query += " ";

        if( random == 1 ){
            query += " ORDER BY RANDOM()";
        }else{
            query += " ORDER BY hi_id DESC ";
        }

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
        // One page of 100 viewed words, with their view counts and, in category mode, their
        // category. sortType 3 and 2 order by view count ascending and descending, and 1 and 0 by
        // hi_id ascending and descending. hi_id in the same direction breaks ties. The chosen
        // column and direction are saved for generateId.
        List<DictItem> itemsList = new ArrayList<>();
        String query;
        // count(*) over each hi_i_id group is the number of recorded views, read out as viewcount.
        query = " SELECT *, count(*) viewcount FROM history";
        query += " LEFT JOIN items_info";
        query += " ON hi_i_id=ii_i_id";
        if (Configuration.isCategoryModeEnabled(context)) {
            query += " LEFT JOIN category ON ii_col_int_2 = c_id ";
        } else {
            query += " ";
        }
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
        query += " ORDER BY " + sortColumnStr + " " + sortTypeStr + ", hi_id " + sortTypeStr;

        Configuration.setLastValue(context, "last_history_sort_column", sortColumnStr);
        Configuration.setLastValue(context, "last_history_sort_type", sortTypeStr);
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
                    // Same seconds-or-milliseconds handling as the favourite dates.
                    dictItem.createdDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex("hi_created_date"))/1000)
                            : cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    dictItem.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    dictItem.viewCount = cursor.getInt(cursor.getColumnIndex("viewcount"));
                    dictItem.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    dictItem.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    dictItem.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    dictItem.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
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
        // Loads one word with its flags, its body and, in category mode, its category; returns
        // null when items_info has no such id. The body is the edited text from edit when
        // ii_edited is 1, and otherwise the raw bytes from items; it is not decompressed here.
        // loadBookmarks also loads the folders that hold the word.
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
            // Both the equality and the equal LENGTH must hold, and title is bound once for each.
            // Only the first matching row's id is read.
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
            // Most recently linked folder first, with id, title and color filled.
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
        // Every view of the word, newest first, with each date in seconds as elsewhere.
        List<HistoryItem> historyItemArrayList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {

            String query = "SELECT * FROM history";
            query += " WHERE hi_i_id= ?";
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
        // Looks the note up by n_i_id. If the word has several notes, the first row returned is
        // used.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        NoteItem noteItem = null;
        try {
            cursor = db.rawQuery("SELECT * FROM note WHERE n_i_id=?", new String[]{"" + itemId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                noteItem = new NoteItem();
                noteItem.setItemId(itemId);
                noteItem.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                noteItem.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                noteItem.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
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

    /**
     * Older list and search query, with the same result shape as getItems_v2 but without the
     * search-settings terms. A folder that has sub-folders, with no search text and
     * getFromAllFolder false, lists its sub-categories, and only on the first page. Otherwise it
     * returns up to 100 rows from offset: matching categories first in category mode, then words
     * filtered by language, folder and search text.
     */
    public List<DictItem> getItems(String _query, int offset, CategoryItem categoryItem, boolean getFromAllFolder) {
        String query = Helper.clearSearhText(_query,context);
        if (categoryItem != null && categoryItem.folderCount>0 && !getFromAllFolder  && query.isEmpty()){
          if (offset>0){
              return new ArrayList<>();
          } else {
              return getCategories(categoryItem);
          }
        }
        List<DictItem> items = new ArrayList<>();
        // Text that cleans to nothing, outside any folder, gives no results instead of listing
        // every word.
        if (categoryItem == null && !_query.isEmpty() && query.isEmpty()) {
            return items;
        }

        List<String> where = new ArrayList<>();
        List<String> joins = new ArrayList<>();

        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);
        if (twoLanguageSupport) {
            int primaryId = Configuration.getPrimaryLanguageType(context);
            // Only types 0 and 1 add a language test; any other type shows both languages.
            if (primaryId == 0 || primaryId == 1) {
                where.add("ii_lang=" + primaryId + " ");
            }
        }

        // Without category mode, the literals 9 to 12 fill columns 9 to 12, so a word row always
        // has 14 columns: id, title, fav, bookmark count, bookmark color, note, edited, added,
        // lang, four category columns, and a final 0 that marks a word row. The category SELECT
        // below also has 14 columns, ending in 1, which UNION ALL needs.
        String categoryFields =  Configuration.isCategoryModeEnabled(context) ? "c_id, c_title,c_icon,c_index_1, " : " 9, 10, 11, 12, ";
        String categoryJoin =  Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        String sql = "SELECT ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang, "+categoryFields+"0";
        if (Configuration.isFulltextSearchEnabled(context)) {
            sql += " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";
        } else {
            sql += " FROM items_info";
        }

        sql += categoryJoin;



        // The root adds no filter. A leaf folder filters by its own id. A folder with sub-folders
        // keeps words whose category index_1 lies strictly between its index_1 and index_2; for
        // example, 10 and 20 keep a word whose category has index_1 15.
        if (categoryItem != null && categoryItem != CategoryItem.root()) {
            if (categoryItem.folderCount == 0) {
                where.add("ii_col_int_2 = " + categoryItem.id);
            } else {
                where.add("c_index_1 > " + categoryItem.index_1);
                where.add("c_index_1 < " + categoryItem.index_2);
            }
        }
        // The %s placeholder stays in the SQL and is passed, together with the text, to
        // Helper.getQuery or Helper.getQueryFts3 below.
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


        // In the root, or in a folder with sub-folders, matching categories are listed ahead of
        // the words. The LIMIT applies to the combined rows.
        if (Configuration.isCategoryModeEnabled(context) && categoryItem != null && ( categoryItem == CategoryItem.root() || categoryItem.folderCount>0)) {
            // single quotes are doubled so the search text stays inside the SQL literal
            String categorySelectSql = "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, 12, 1 FROM category WHERE c_s_title LIKE '% " + query.replace("'", "''") + "%' UNION ALL " + sql;
            sql = categorySelectSql;
        }
        // Pages hold 100 rows, starting at offset.
        sql += " LIMIT " + offset + ",100";
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        CategoryItem categoryItem1;
        try {


            cursor = db.rawQuery(sql, null);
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
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Column 13 tells the two kinds of row apart: it is 1 for category rows and 0
                    // for words.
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
                        item.lang = twoLanguageSupport ? cursor.getInt(8) : 0;
                        item.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        item.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                        item.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                        item.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        item.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        item.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        // Only words with a positive bookmark count cost an extra query to load
                        // their folders.
                        item.bookmarkList = item.bookmarkCount > 0 ? getBookmarks(item.id) : null;
                        if (item.title == null) {
                            item.title = "";
                        }

                        // In category mode, columns 9 to 11 hold the word's category id, title and
                        // icon flag.
                        if (Configuration.isCategoryModeEnabled(context) && !cursor.isNull(9)) {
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
     * Loads the given words in id order, optionally with a plain-text body. The body starts from
     * the edited or raw bytes; it is decompressed when compressor_support is on and the word is
     * neither edited nor added, converted by DslConverter, and then stripped of HTML. A query
     * failure returns an empty list, and a failure while reading keeps the words read so far.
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
        // Example: ids {4, 9} give the IN list '4,9'.
        for (int id : ids) {
            if (sqlWhere.isEmpty())
                sqlWhere += "" + id;
            else
                sqlWhere += "," + id;
        }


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
                    // getInt reads a NULL flag as 0, so a missing flag counts as false.
                    item.isEdited = cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.lang = hasLang ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;

                    if (item.title == null) {
                        item.title = "";
                    }
                    if (addBody) {
                        byte[] bt;
                        String body;

                        if (item.isEdited) {
                            bt = cursor.getBlob(cursor.getColumnIndex("e_desc"));
                        } else {
                            bt = cursor.getBlob(cursor.getColumnIndex("i_body"));
                        }
                        // Bodies of edited or added words are read as plain bytes; the others are
                        // decompressed first when compressor_support is on.
                        if (useCompressor && !item.isEdited && !item.isAdded) {
                            body = Helper.decompress(bt);
                        } else {
                            body = new String(bt);
                        }
                        body = new DslConverter(context).convertBody("",body);
                        body = Html.fromHtml(body, null, new MyTagHandler()).toString();

                        if (addNotes && !cursor.isNull(cursor.getColumnIndex("n_i_id"))) {
                            // The resulting text is the category title, a blank line, the note, a
                            // '---' line, and then the body.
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

    /**
     * Number of rows in items. count(*) always returns one row, so the starting value 1 is always
     * replaced.
     */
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
     * Counts full-text matches for the text, lowercased with the app's locale, built through the
     * same Helper.getQueryFts3 step as the searches; the cursor's row count is the result.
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
     * Random word ids, optionally limited to some categories and one language: dictType 0 or 1
     * picks that language, and any other value allows both. Example: categories [2, 5] with
     * dictType 1 give WHERE ii_col_int_2 IN (2,5) AND ii_lang = 1. A limit of 0 or less returns
     * every match, shuffled.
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
     * Same selection as getItemsIdRandom, but it returns words built with DictItem(id, title, 0,
     * 0) from each row.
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
        // The text is cleaned once, and that cleaned form drives every branch below. The raw text
        // is only used to tell an empty search from one that cleaned to nothing.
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

        // The terms collected here are AND'ed. The search settings may add one more term, an OR
        // group of sources.
        List<String> whereItems = new ArrayList<>();

        if (Configuration.isTwoLanguageSupport(context)) {
            int primaryLang = Configuration.getPrimaryLanguageType(context);
            if (primaryLang == 0 || primaryLang == 1) {
                whereItems.add("ii_lang=" + primaryLang + " ");
            }
        }

        // Same 14-column layout as in getItems: literals stand in for the four category columns
        // when category mode is off.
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
                // The text term must be the last one added before addSearchSettingsTerms runs,
                // because the 'ends with' setting removes the last term and replaces it.
                whereItems.add(fieldName + " MATCH %s ");
            } else {
                fieldName = "ii_col_text_1";
                whereItems.add(fieldName + " LIKE %s ");
            }
        }

        addSearchSettingsTerms(whereItems, cleanedText);
        // Without any terms a single space is appended, so the SQL still reads correctly before
        // the LIMIT.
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

            // Category rows carry 1 in the last column. Single quotes in the text are doubled, so
            // a search for o'k is written as 'o''k'.
            String add = "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, " + 12
                    + ", 1 FROM category WHERE c_s_title LIKE '% " + cleanedText.replace("'", "''") + "%'";
            query = add + " UNION ALL " + query;

        }

        // itemId is the row offset of the page, not a word id: 200 gives LIMIT 200,100.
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
                        // continue jumps to the loop test, so moveToNext still advances the
                        // cursor.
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
                        if (!cursor.isNull(9)){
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

    /**
     * Loads a note by its own id: the argument is matched against n_id and becomes the note's id,
     * while n_i_id gives the word. Returns null when there is no such note.
     */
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

    /**
     * A page of 100 notes, most recently updated first, each with its word and, in category mode,
     * the word's category. Notes of deleted words are skipped by the IS NOT NULL test.
     */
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
                    // hasNote is set without reading ii_note, because every row comes from the
                    // note table.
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

    /**
     * Same page with a chosen sort: 3 is title ascending, 2 title descending, 1 oldest update
     * first, and anything else newest first. The choice is saved for generateId.
     */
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

    /**
     * Loads the word with this id, with its body bytes and favourite flag; returns null when items
     * has no such id.
     */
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

    /**
     * Up to 100 full-text matches for the text, lowercased with the app's locale, with only the id
     * and display title filled. A query error gives an empty list, and a read error keeps the rows
     * read so far.
     */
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

    /**
     * Wordle: the id of the word of this language whose title equals title ignoring case (the game
     * lowercases words with the language's locale), or null when there is none.
     */
    public Integer getWordIdByTitle(String title, int language) {
        if (title == null) return null;
        Cursor cursor = null;
        try {
            // The length is filtered in SQL and the case in Java. rawQuery binds its arguments as
            // text, so the CAST turns the length back into a number to compare with LENGTH. Rows
            // are scanned in ascending id order and the first match wins.
            cursor = getReadableDatabase().rawQuery("SELECT ii_i_id, ii_i_title FROM items_info"
                    + " WHERE ii_lang = ? AND LENGTH(ii_i_title) = CAST(? AS INTEGER) ORDER BY ii_i_id",
                    new String[]{"" + language, "" + title.length()});
            while (cursor.moveToNext()) {
                if (title.equalsIgnoreCase(cursor.getString(1))) {
                    return cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Wordle: the word of game gameId among the words getWordleWordCount counts, or null when
     * there is none. The same game id always gives the same word; consecutive ids are spread over
     * the list.
     */
    public DictItem getWordleWord(int language, int letterCount, int gameId, String characters) {
        List<DictItem> words = getWordleWords(language, letterCount, characters);
        if (words.isEmpty()) return null;
        // Example: 10 words and gameId 3 give 3 × 2654435761 = 7963307283, and 7963307283 % 10 =
        // 3, which is the fourth word. The product is computed as a long. For a negative gameId
        // the remainder is negative, and adding the size brings it back into range.
        long index = (gameId * 2654435761L) % words.size();
        return words.get((int) (index < 0 ? index + words.size() : index));
    }

    /**
     * Wordle: the number of words of this language with letterCount letters, all of them found in
     * characters (the game keyboard, case ignored; letters only when it is empty).
     */
    public int getWordleWordCount(int language, int letterCount, String characters) {
        return getWordleWords(language, letterCount, characters).size();
    }

    /**
     * Candidates of one language and length, in id order. A word is kept only when every character
     * of its title is on the keyboard.
     */
    private List<DictItem> getWordleWords(int language, int letterCount, String characters) {
        List<DictItem> words = new ArrayList<>();
        // Example: characters 'abc' give the keys 'abcABC'; 'Cab' is kept, and 'cat' is dropped
        // because of its t. With no characters (empty or null), any letter passes.
        String keys = characters == null ? "" : characters.toLowerCase() + characters.toUpperCase();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT ii_i_id, ii_i_title FROM items_info"
                    + " WHERE ii_lang = ? AND LENGTH(ii_i_title) = CAST(? AS INTEGER) ORDER BY ii_i_id",
                    new String[]{"" + language, "" + letterCount});
            while (cursor.moveToNext()) {
                String title = cursor.getString(1);
                boolean playable = title != null;
                // The loop stops at the first character that fails, and a null title is never
                // kept.
                for (int i = 0; playable && i < title.length(); i++) {
                    char c = title.charAt(i);
                    playable = keys.isEmpty() ? Character.isLetter(c) : keys.indexOf(c) > -1;
                }
                if (playable) {
                    words.add(new DictItem(cursor.getInt(0), title, language, 0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return words;
    }

    /**
     * Applies an exportData object to this database. Favourites and views are inserted only when
     * an equal row is missing. Folders are matched by title, color and created date, and their
     * links are added only when missing. Notes and edits are always inserted. Added words are
     * matched by exact title and created through addItem when absent, then given their favourite,
     * note, edit, views and folders. Any JSON or SQL error stops the import and returns false;
     * rows already written stay, as no transaction wraps the work.
     */
    public boolean importData(JSONObject jsonObject) {
        boolean result;
        SQLiteDatabase database = getWritableDatabase();
        try {
            if (jsonObject.has("favority")) {
                JSONArray favority = jsonObject.getJSONArray("favority");
                for (int i = 0; i < favority.length(); i++) {
                    int id = ((JSONObject) favority.get(i)).getInt("id");
                    // INSERT ... SELECT ... WHERE NOT EXISTS adds the row only when the word is
                    // not yet a favourite, so importing twice adds nothing. The ids are ints, so
                    // writing them straight into the SQL keeps it well formed.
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
                    // A missing or zero time becomes the current time in seconds.
                    if (ts < 1) {
                        ts = (int) (System.currentTimeMillis() / 1000);
                    }
                    // A view counts as a duplicate only when both the word and the time match.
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
                    // A folder without an id is mapped from the key -1.
                    int oldId = -1;
                    if (((JSONObject) bookmarks.get(i)).has("id")) {
                        oldId = ((JSONObject) bookmarks.get(i)).getInt("id");
                    }
                    int ts = ((JSONObject) bookmarks.get(i)).getInt("ts");
                    int c = ((JSONObject) bookmarks.get(i)).getInt("c");
                    String t = ((JSONObject) bookmarks.get(i)).getString("t");

                    // Bound with ?, so the title text needs no quoting. The folder is inserted
                    // only when no row has the same title, color and date.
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
                        // The folder is looked up again by the same three values, which finds the
                        // existing row or the one just inserted. bid stays -1 if neither turns up,
                        // and the folder's links are then skipped.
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
                    bookId.put(oldId, bid);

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

            // Added words come after the folders, because their bookmark lists use the id map
            // built above.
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
                    // itemExists returns the id of a word with exactly this title, or -1; in that
                    // case addItem sets item.id to the new id.
                    item.id = itemExists(item);

                    if (item.id == -1) {
                        item.title = title;
                        item.lang = lang;
                        item.description = description;
                        addItem(item);
                    }
                    // With notRemove true, updateFavorite keeps an existing favorite row and
                    // inserts a missing one.
                    if (fav) {
                        updateFavorite(item.id, true);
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
                    // Each exported view time is inserted again through addHistory, without the
                    // duplicate check used for the history section.
                    for (int j = 0; j < history.length(); j++) {
                        int ts = history.getInt(j);
                        addHistory(item.id, ts);
                    }
                    for (int j = 0; j < bookmark.length(); j++) {
                        // Keys are the ids from the "bookmark" section, not b_id values. bookId
                        // maps each one to the row id it matched in this database.
                        // An id that the section did not list is skipped.
                        Integer bid = bookId.get(bookmark.getInt(j));
                        if (bid != null)
                            addItemToBookmark(item.id, bid);
                    }
                }
            }
            result = true;
        } catch (JSONException | SQLException e) {
            result = false;
            e.printStackTrace();
        }
        // Closed after a failure too; the next query reopens the database.
        database.close();
        return result;
    }

    /**
     * True when the word has a row in edit.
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
     * Id of the first word whose title equals item.title exactly, or -1 when there is none.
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

    /**
     * Called by SQLiteOpenHelper for a database at version 0. The new database, this helper and
     * the context are handed to EspressoConnection.runSql.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        log("on Create");
        EspressoConnection.runSql(db, this, context);
    }

    /**
     * Turns write-ahead logging off on every open, keeping rollback journalling, whose side file
     * is the '-journal' file the copy code deletes.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    /**
     * Records the versions, sets runningUpgrade and starts an upgrade copy. An upgrade_list entry
     * whose two numbers equal oldVersion and newVersion, in the app with the package name named
     * here, goes through patcherVersionAzRu; every other case goes through copyDatabaseFile(true).
     * The copy runs on a task after this returns, so SQLiteOpenHelper stamps newVersion first, and
     * a failed copy writes oldVersion back.
     */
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
                // Entries that are not exactly two integers joined by '-' are skipped: '5-6' is
                // used, but '5-6-7' and 'x-6' are not.
                if (split.length == 2 && isParsable(split[0]) && isParsable(split[1])) {
                    int oldV = Integer.parseInt(split[0]);
                    int newV = Integer.parseInt(split[1]);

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
     * Deletes the word's items_info row; true when at least one row was removed.
     */
    public boolean removeAddedItem(int id) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = "ii_i_id = ?";
        String[] whereArgs = new String[]{"" + id};
        return database.delete("items_info", whereClause, whereArgs) >= 1;
    }

    /**
     * Deletes the word's rows in edit; true when any were removed.
     */
    public boolean removeEditedItem(int itemId) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = "e_i_id = ?";
        String[] whereArgs = new String[]{"" + itemId};
        return database.delete("edit", whereClause, whereArgs) >= 1;
    }

    /**
     * Deletes a note by its n_id; true when a row was removed.
     */
    public boolean removeNote(int noteId) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = "n_id = ?";
        String[] whereArgs = new String[]{"" + noteId};
        return database.delete("note", whereClause, whereArgs) >= 1;
    }

    /**
     * Changes only b_title of the folder. Returns the number of rows updated, which is 0 for an
     * unknown id.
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
     * Overwrites the folder's title, color and both dates from the object, so any fields left at
     * their defaults are written as well.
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

    /**
     * Replaces the word's edited text with new UTF-8 bytes and stamps the current time in seconds.
     * Returns false when the word has no edit row yet; addEditedItem creates that row.
     */
    public boolean updateEditedItem(DictItem item, String newEditDescription) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("e_desc", newEditDescription.getBytes(Charset.forName("UTF-8")));
        values.put("e_updated_date", (int) (System.currentTimeMillis() / 1000));
        String whereClause = "e_i_id = ? ";
        String[] whereArguments = new String[]{"" + item.id};
        return db.update("edit", values, whereClause, whereArguments) >= 1;
    }

    /**
     * Sets or toggles a word's favourite state. When a row exists, notRemove true keeps it and
     * returns FAV_UPDATE, while notRemove false deletes it and returns FAV_DELETE. When no row
     * exists, one is inserted and FAV_UPDATE is returned. FAV_FAULT is returned when the insert
     * gives no positive row id or the delete does not remove exactly one row.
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
            if (affectedRows == 1) {
                result = FAV_DELETE;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(ID, itemId);
            long rowId = database.insert(TABLE_NAME, null, values);
            if (rowId > 0) {
                result = FAV_UPDATE;
            }
            log("add favorite: id: " + itemId);
        }
        return result;
    }

    /**
     * Adds a view of the word with only hi_i_id set. Unlike addHistory, it does not set
     * hi_created_date here.
     */
    public long updateHistory(int itemId) {
        String ID = "hi_i_id";
        String TABLE_NAME = "history";
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, itemId);
        return database.insert(TABLE_NAME, null, values);
    }

    /**
     * Writes the text, position and update date from the object to the note with its id; true when
     * a row changed.
     */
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

    public interface OnSelectItemListener {
        void onSelect(DictItem dictItem);
    }

    // ---------------------------------------------------------------------------------------
    // Compact mode (SinglePageActivity): the names that screen calls the store by.
    // ---------------------------------------------------------------------------------------

    /** Set by SinglePageActivity; it learns from it how the ad that opens the app behaves. */
    public MainActivity.AdLifecycleCallback callback;

    /**
     * Ids of the favourite entries, the latest favourite first (getFavoriteItemsId): limit 0
     * gives them all, random 1 shuffles them.
     */
    public List<Integer> getIndices(int limit, int random) {
        return getFavoriteItemsId(limit, random);
    }

    /** How many entries there are; entry ids run from 1 to this number. */
    public int getTotalCount() {
        return getItemsCount();
    }

    /** The entry with its body, without bookmarks; null when there is no entry with this id. */
    public DictItem getItem(int id) {
        return getItem(id, false, false);
    }

    /**
     * Plain alias of getItem(id, loadBookmarks, deepLoad).
     */
    public DictItem loadItem(int id, boolean loadBookmarks, boolean deepLoad) {
        return getItem(id, loadBookmarks, deepLoad);
    }

    /** Closes the database connection; the next query opens it again. */
    public void release() {
        close();
    }

    // settings: the store names of the backup screens (an import with progress and cancel, a unit's own store)

    /** Told how far an import is; a true isCancelled stops it before the next section. */
    public interface ProgressListener {
        void onProgress(int progress, int max);

        boolean isCancelled();
    }

    /**
     * importData section by section (favourites, notes, edits, history, then bookmarks with the
     * added words, which refer to them), reporting each section done. False when cancelled or a
     * section fails; the sections imported before stay.
     */
    public boolean importData(JSONObject jsonObject, ProgressListener listener) {
        // Without a listener, the whole object goes through importData in a single call.
        if (listener == null)
            return importData(jsonObject);
        // 'bookmark' and 'items' share one section, because the word links use the folder id map
        // that importData builds within a single call.
        String[][] sections = {{"favority"}, {"note"}, {"edit"}, {"history"}, {"bookmark", "items"}};
        for (int i = 0; i < sections.length; i++) {
            // Cancellation is checked only between sections; a section that has started runs to
            // its end.
            if (listener.isCancelled())
                return false;
            JSONObject part = new JSONObject();
            try {
                for (String key : sections[i]) {
                    if (jsonObject.has(key))
                        part.put(key, jsonObject.get(key));
                }
            } catch (JSONException e) {
                return false;
            }
            if (!importData(part))
                return false;
            // Progress counts finished sections out of five: after notes it reports 2 of 5.
            listener.onProgress(i + 1, sections.length);
        }
        return true;
    }

    /**
     * The store on a dictionary unit's own database file (Single layout), used as it is: it is
     * neither created nor upgraded here. Without such a file, the app's own store.
     */
    public static DatabaseHelper forDatabase(Context context, String name) {
        // A missing name or file falls back to the shared helper, without a listener.
        if (name == null || !context.getDatabasePath(name).isFile())
            return newInstance(context, null);
        // The empty overrides keep SQLiteOpenHelper from creating, upgrading or downgrading the
        // unit's file when its stored version differs from the app's.
        return new DatabaseHelper(context, name) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Lightweight constructor for forDatabase: no file checks, no copy, no listener and no
     * alphabet arrays. The version comes from databaseVersion, so VERSION is set even if
     * newInstance has never run.
     */
    private DatabaseHelper(Context context, String name) {
        super(context, name, null, databaseVersion(context));
        this.context = context;
    }

    /**
     * Reads the version resource once while holding the class lock and caches it in VERSION, which
     * newInstance shares.
     */
    private static synchronized int databaseVersion(Context context) {
        if (VERSION < 0)
            VERSION = context.getResources().getInteger(R.integer.database_version);
        return VERSION;
    }

    // search: the search settings (SearchSettingsManager) applied to getItems_v2

    /**
     * Adds to getItems_v2's WHERE terms what the search settings chose: with "ends with" the typed
     * text must end the search key instead of starting it (this replaces the text's LIKE or MATCH
     * term, the last one added); with sources ticked, a word must be in one of them: favourites,
     * notes, bookmarks (the chosen folders, -1 = any), history (of the chosen period) or
     * categories (the chosen ones with their sub-categories, -1 = any).
     */
    private void addSearchSettingsTerms(List<String> whereItems, String cleanedText) {
        // No search settings have been chosen yet, so nothing is added.
        if (WordGenerator.SearchSourceGenerator.sourceItems == null) return;
        List<String> anyOf = new ArrayList<>();
        for (WordGenerator.SourceItem source : WordGenerator.SearchSourceGenerator.sourceItems) {
            List<Integer> ids = source instanceof WordGenerator.CustomSourceItem ? ((WordGenerator.CustomSourceItem) source).set : null;
            // anyId is true for a source without an id set, with an empty set, or with a set that
            // holds -1.
            boolean anyId = ids == null || ids.isEmpty() || ids.contains(-1);
            switch (source.sourceType) {
                case FILTER:
                    if (!cleanedText.isEmpty() && ((WordGenerator.FilterSourceItem) source).matchCriteriaType == WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.END_WITH) {
                        // Replaces the text term that getItems_v2 added last. Example: the text
                        // ing gives ii_col_text_1 LIKE '%' || 'ing', which matches keys that end
                        // in ing.
                        whereItems.remove(whereItems.size() - 1);
                        whereItems.add("ii_col_text_1 LIKE '%' || '" + cleanedText.replace("'", "''") + "'");
                    }
                    break;
                case FAVORITE:
                    anyOf.add("ii_fav = 1");
                    break;
                case NOTE:
                    anyOf.add("ii_note = 1");
                    break;
                case BOOKMARK:
                    // Any folder is tested through the ii_bm count kept on items_info; chosen
                    // folders are tested through bookmark_items.
                    anyOf.add(anyId ? "ii_bm > 0" : "ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id IN (" + TextUtils.join(",", ids) + "))");
                    break;
                case HISTORY:
                    // historyStart gives the lower bound in epoch seconds. A bound of 0 (all time)
                    // keeps any view with a positive time.
                    anyOf.add("ii_i_id IN (SELECT hi_i_id FROM history WHERE hi_created_date > " + historyStart(((WordGenerator.HistorySourceItem) source).historySelectType) + ")");
                    break;
                case CATEGORY:
                    // Chosen categories include their sub-categories: c.c_index_1 BETWEEN the
                    // parent's index_1 and index_2 takes every category in that range, the parent
                    // included. A parent spanning 10 to 20 takes categories whose index_1 is 10 to
                    // 20.
                    anyOf.add(anyId ? "ii_col_int_2 IN (SELECT c_id FROM category)" : "ii_col_int_2 IN (SELECT c.c_id FROM category c, category p WHERE p.c_id IN ("
                            + TextUtils.join(",", ids) + ") AND c.c_index_1 BETWEEN p.c_index_1 AND p.c_index_2)");
                    break;
                default:
                    break;
            }
        }
        // The source tests form one parenthesised OR group, so a word in any chosen source passes
        // while the other terms still apply.
        if (!anyOf.isEmpty()) whereItems.add("(" + TextUtils.join(" OR ", anyOf) + ")");
    }

    /** Epoch second after which history counts for the period (0: all of it). */
    private static long historyStart(WordGenerator.HISTORY_SELECT_TYPE period) {
        // Example: HOUR gives now minus 3,600 seconds, and MONTH gives now minus 2,592,000
        // seconds.
        long now = System.currentTimeMillis() / 1000L;
        switch (period) {
            case HOUR: return now - 3600L;
            case DAY: return now - 86400L;
            case WEEK: return now - 7 * 86400L;
            case MONTH: return now - 30 * 86400L;
            default: return 0;
        }
    }
}
