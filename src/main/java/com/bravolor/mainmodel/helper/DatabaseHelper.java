package com.bravolor.mainmodel.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.model.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared across all instances.
     */
    public static DatabaseHelper mDatabaseHelper;
    /**
     * True from a copy task's onPreExecute until it finishes. initializeDatabase checks it before
     * signalling onCompleted.
     */
    public static boolean isTaskIsRunning = false;
    public OnDataBaseLoadListener listener;
    public MainActivity.DatabaseErrorListener databaseErrorListener;
    private Context context;
    private int oldVersion, newVersion;
    private boolean runningUpgrade;
    private SQLiteDatabase DB;
    /**
     * Only the most recently started copy task is held.
     */
    private static AsyncTask<Boolean, Long, Integer> task;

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
    public static final String KEY_II_SEARCH_TITLE = "ii_col_text_1";
    public static final String KEY_II_TITLE = "ii_i_title";
    public static final String KEY_II_LANG = "ii_lang";
    public static final String KEY_II_COLUMN_3_INT = "ii_col_int_3";
    public static final String KEY_II_COLUMN_4_INT = "ii_col_int_4";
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
     * Status codes passed to OnDataBaseLoadListener.onErrorOccurred.
     */
    public static final int DATABASE_FILE_COPYING_RESULT_OK = 0;
    public static final int DATABASE_FILE_COPYING_RESULT_NO_SPACE = 1;
    public static final int DATABASE_FILE_COPYING_RESULT_CORRUPED = 2;
    public static final int DATABASE_FILE_COPYING_RESULT_ERROR = -1;

    public static int DATABASE_STATUS_OK = 0, DATABASE_STATUS_DISK_IS_FULL = 1, DATABASE_STATUS_MISSING = 2;
    public static String ASC = "ASC";
    public static String DESC = "DESC";

    public static int FAV_UPDATE = 1, FAV_DELETE = 2, FAV_FAULT = 3;
    public static String TAG = "sql";

    private static String[] alphaArray, alphaArraySecondLanguage, alphaArrayBothLanguage;

    private static String SOURCE_FILENAME = "database.db";

    public DatabaseHelper(Context context, OnDataBaseLoadListener listener) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
        this.listener = listener;
        runningUpgrade = false;

        // Absolute directory used to build file paths for the database, its journal, ".new" and
        // ".old".
        databaseDir = context.getApplicationInfo().dataDir + "/databases/";

        log("init database file");
        initializeDatabase();

        // Loaded once and shared by every instance.
        if (alphaArray == null) alphaArray = context.getResources().getStringArray(R.array.alpha_list);
        if (alphaArraySecondLanguage == null) alphaArraySecondLanguage = context.getResources().getStringArray(R.array.alpha_list_second_lang);
        if (alphaArrayBothLanguage == null) alphaArrayBothLanguage = context.getResources().getStringArray(R.array.alpha_list_both_lang);
    }

    private void initializeDatabase() {
        if (!checkDbExists()) {
            SQLiteDatabase db = null;
            try {
                // The empty handler replaces the platform default, which deletes the file on
                // corruption.
                db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                    }
                });
                DB = db;
            } catch (SQLiteFullException e) {
                Crashlytics.logException(e);
                // If creation fails, any partial file is deleted and the listener gets the
                // corrupted status instead of a database.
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
            if (db != null) {
                db.close();
            }

            // The empty file is created first, then overwritten from the asset in the background.
            // Completion is reported through onEnd, not onCompleted.
            copyDatabaseFile(false);
        } else {
            // A file that exists but cannot be opened is deleted, recreated empty, and refilled
            // from the asset.
            if (isDatabaseCorrupted()) {
                context.deleteDatabase(databaseDir + DB_NAME);
                DB = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
                DB.close();
                copyDatabaseFile(false);
            } else {
                // Opening through the helper applies its version handling. onCompleted fires only
                // when no upgrade or copy task is running, because that task reports through
                // onEnd.
                DB = getWritableDatabase();
                DB.close();
                if (!runningUpgrade && !isTaskIsRunning && listener != null) listener.onCompleted();
            }
        }
    }

    private boolean checkDbExists() {
        SQLiteDatabase checkDB = null;
        try {
            // Any failure to open read-only, including a missing file, counts as not existing.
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
     * The anonymous task refers to this helper and its context for as long as it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyDatabaseFile(boolean upgrading) {
        task = new AsyncTask<Boolean, Long, Integer>() {
            boolean upgrading;
            String targetPath;
            long decompressedSize;
            long lastReportedProgress;

            @Override
            protected Integer doInBackground(Boolean... upgrade) {
                upgrading = upgrade[0];
                if (upgrading) {
                    // When upgrading, the asset is copied beside the live file as ".new", so the
                    // current database stays usable until the copy succeeds.
                    targetPath = databaseDir + DB_NAME + ".new";
                } else {
                    targetPath = databaseDir + DB_NAME;
                }

                String path = targetPath;

                if (upgrading) {
                    listener.setMessage(context.getResources().getString(R.string.datafile_upgrading_database_file));

                    try {
                        // Removes a leftover ".new" file and its journal from an earlier attempt
                        // before copying again.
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
                try {
                    is = context.getAssets().open(SOURCE_FILENAME);
                    FileOutputStream os = new FileOutputStream(path);
                    byte[] buffer = new byte[1024];
                    int count;
                    long totalWrittenSize = 0;
                    // Copies the asset in 1024-byte chunks and publishes the running total after
                    // each one.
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
                // On failure the partial target file and its journal are removed, so no
                // half-written database is opened later.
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
                        // When upgrading, the live file's stored version is set back to
                        // oldVersion.
                        try {
                            getReadableDatabase();
                            SQLiteDatabase db = getWritableDatabase();
                            db.setVersion(oldVersion);
                            db.close();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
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
                    SQLiteDatabase db = null;
                    try {
                        db = getWritableDatabase();
                        // The new file is attached with its path bound as a parameter, so its
                        // tables can be addressed as AttachedDB.
                        db.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{getDatabasePath(databaseDir + DB_NAME + ".new").getPath()});
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    try {
                        // SELECT * copies by column position, so each user table must have the
                        // same columns in the same order in both files. Each table has its own
                        // try, so a failing table (for example a key conflict) is skipped and the
                        // others are still copied.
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
                    db.execSQL("DETACH AttachedDB");
                    db.close();

                    // The current file is kept as ".old" while ".new" is moved into place. An
                    // existing ".old" is not overwritten.
                    File f = getDatabasePath(databaseDir + DB_NAME),
                            f2 = new File(databaseDir + DB_NAME + ".old");
                    if (f.exists() && !f2.exists()) {
                        f.renameTo(f2);
                    }
                    File file = new File(databaseDir + DB_NAME + ".new");
                    if (file.exists()) {
                        // ".old" is deleted only if the rename succeeded, so a backup remains if
                        // it fails.
                        if (file.renameTo(getDatabasePath(databaseDir + DB_NAME))) {
                            f2.delete();
                        }
                    }

                    try {
                        // Reopens the helper on the swapped-in file.
                        getWritableDatabase().close();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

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
                    // Percentage of the expected size written so far, e.g. 524288 bytes of 2097152
                    // gives 25. decompressedSize is set in onPreExecute only when a listener
                    // exists, and this path also runs only then.
                    long progress = (values[0] * 100) / decompressedSize;
                    // Only a rise in the whole percentage is reported, so the listener gets at
                    // most about 100 updates, not one per 1024-byte chunk.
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
                    // The expected byte count comes from a string resource and must parse as a
                    // long.
                    decompressedSize = Long.parseLong(context.getResources().getString(R.string.datafile_decompressed_size));
                    // The maximum stage is 100 because progress is reported as a percentage.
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
     * True only for text that fits in an int. "2147483648", "" and null give false.
     */
    private boolean isParsable(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private boolean isAddedItemToBookmark(int itemId, int bookmarkId) {
        boolean result = false;
        Cursor c = null;
        try {
            SQLiteDatabase DB = getReadableDatabase();
            String query = "SELECT * FROM " + TABLE_BOOKMARKS_ITEMS + " WHERE " + KEY_BI_B_ID + " = ?" + " AND " + KEY_BI_I_ID + " = ?";
            // Arguments are bound as strings in placeholder order: bookmark id, then item id.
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

    private int getNextItemId() {
        Cursor cr = null;
        int result = -1;
        try {
            SQLiteDatabase DB = getReadableDatabase();
            // MAX always returns one row. On an empty table its value is NULL, which SQLite
            // cursors read as 0, giving 1. A largest id of 41 gives 42.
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

    private long clearItemsFromUserTable() {
        // Deletes every row and returns the number of rows removed.
        return getWritableDatabase().delete(TABLE_ITEMS_FROM_USER, null, null);
    }

    private boolean isDatabaseCorrupted() {
        boolean result = false;
        try {
            // Only an exception while opening counts as corruption. The empty handler keeps a
            // corruption detected during the open from deleting the file.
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

    private void databaseErrorOccured(boolean removeDatabase) {
        // The file is removed before the listener is told, so the listener sees the database
        // already gone.
        if (removeDatabase) context.deleteDatabase(databaseDir + DB_NAME);
        if (databaseErrorListener != null) databaseErrorListener.onErrorOccured();
    }

    /**
     * Decompresses gzip bytes as UTF-8 text. readLine drops line breaks, so "a\nb" comes back as
     * "ab".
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

    private File getDatabasePath(String path) {
        return context.getDatabasePath(path);
    }

    /**
     * Receives the load, copy and upgrade lifecycle. onStart gets the expected size and 100, and
     * onProgressUpdate gets a percentage and the bytes written.
     */
    public interface OnDataBaseLoadListener {

        void onStart(long length, int maxStage);

        void onCompleted();

        void onCanceled();

        void onEnd();

        void onProgressUpdate(long value, long byteLoaded);

        void setMessage(String message);

        int getCurrentProgress();

        String getMessage();

        int getMaxSize();

        String getProgressValue_1();

        String getProgressValue_2();

        void onErrorOccurred(int status);

    }
}
