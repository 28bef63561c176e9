/*
 * Test-support helpers for Espresso runs: they read the testing_data string resource as JSON, seed
 * database tables from it, and post navigation and theme actions to an activity's UI thread.
 * isRunningTest checks once whether Espresso is on the classpath and caches the answer, and runSql
 * seeds nothing unless it is true. UI actions run through runOnUiThread and take effect only when
 * the activity implements ComponentBox. JSON parse failures are printed and leave the default
 * values in place.
 */
package com.bravolor.mainmodel.testing;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EspressoConnection {

    /**
     * Created lazily by isRunningTest; null means the classpath check has not run yet.
     */
    private static AtomicBoolean isRunningTest;

    public static void changeColor(final int position, final Activity activity) {
    }

    /**
     * Records that night mode changed, then on the UI thread applies a mode chosen from the stored
     * flag and stores the opposite flag value.
     */
    public static void changeNightMode(final Activity activity) {
        Configuration.setNightModeChanged(true, activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Configuration.isNightModeEnabled(activity)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    Configuration.setNightModeEnabled(false, activity);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    Configuration.setNightModeEnabled(true, activity);
                }
            }
        });
    }

    /**
     * Prepares preferences for tests: history on, confirmation dialogs off, and the training TTS
     * state stored as false.
     */
    public static void configure(Activity activity) {
        Configuration.setHistoryStatus(activity, true);
        Configuration.setDisplayConfirmationDialogEnable(false, activity);
        Configuration.setLastValue(activity, "key_training_tts_state", false);
    }

    /**
     * Returns an empty string when the key is missing or the resource is not valid JSON.
     */
    public static String getSearchKeyword(Activity activity) {
        String jsonString = activity.getString(R.string.testing_data);
        String keyword = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.has("search_keyword")) {
                keyword = json.getString("search_keyword");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyword;
    }

    /**
     * Falls back to 0 when the key is missing or parsing fails.
     */
    public static int getSearchRecyclerViewPosition(Activity activity) {
        String jsonString = activity.getString(R.string.testing_data);
        int keyword = 0;
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.has("search_list_position")) {
                keyword = json.getInt("search_list_position");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyword;
    }

    /**
     * The tab switch is posted to the UI thread and ignored when the activity is not a
     * ComponentBox.
     */
    public static void gotoTab( final int tabId, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof ComponentBox){
                    ((ComponentBox) activity).gotoTab(tabId);
                }
            }
        });
    }

    /**
     * Synchronized so that only one caller runs the class lookup and assigns the cached flag.
     */
    public synchronized static boolean isRunningTest() {
        if (null == isRunningTest) {
            boolean istest;
            try {
                // Finding this class means the test libraries are loaded, so the call counts as a
                // test run.
                Class.forName("androidx.test.espresso.Espresso");
                istest = true;
            } catch (ClassNotFoundException e) {
                istest = false;
            }
            isRunningTest = new AtomicBoolean(istest);
        }
        return isRunningTest.get();
    }

    /**
     * item_id wins over item_title; with neither key nothing is opened.
     */
    public static void openTestItem(final Activity activity) {
        String jsonString = activity.getString(R.string.testing_data);
        final JSONObject json;
        try {
            json = new JSONObject(jsonString);
            if (json.has("item_id")) {
                final int itemId = json.getInt("item_id");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof ComponentBox){
                            ((ComponentBox) activity).showDescription(itemId);
                        }
                    }
                });
            }else if(json.has("item_title")){
                String itemTitle = json.getString("item_title");
                // The title lookup runs on the calling thread, and only the resulting id is passed
                // to the UI runnable.
                DictItem dictItem = (DictItem) DatabaseHelper.newInstance(activity,null).getItem(itemTitle,false,false);
                // Only JSONException is caught in this method, so any other exception raised here
                // propagates to the caller.
                final int itemId = dictItem.id;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof ComponentBox){
                            ((ComponentBox) activity).showDescription(itemId);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds the favorite, bookmarks, bookmark_items, note and history tables from testing_data,
     * each block running only when its page is available. Rows listed explicitly in the JSON go
     * first, then several blocks add 50 rows for random items.
     */
    public static void runSql(SQLiteDatabase db, DatabaseHelper dh, Context context) {
        Log.v("database","database: runSQL 1");

        if (!isRunningTest()) {
            return;
        }
        String jsonString = context.getString(R.string.testing_data);

        Log.v("database","database: runSQL 2. "+jsonString);
        // A blank resource seeds nothing.
        if (jsonString.trim().isEmpty()) return;
        try {
            JSONObject json = new JSONObject(jsonString);
            long created = 0;
            // -1 marks that no item_id was given; only non-negative ids are used below.
            int itemId = -1;
            String itemTitle = null;
            int sum;

            if (json.has("item_title")) {
                itemTitle = json.getString("item_title");
            }

            if (json.has("item_id")) {
                itemId = json.getInt("item_id");
            }

            // favorites page
            if (Configuration.getPageAvailability(context, 3)) {
                // Favorite timestamps are in milliseconds, starting 1,000,000 before now and
                // moving 10,000,000 earlier per inserted row.
                created = System.currentTimeMillis() - 1000000;
                JSONArray favoriteId;
                if (json.has("favorite")) {
                    favoriteId = json.getJSONArray("favorite");
                } else {
                    favoriteId = new JSONArray();
                }
                if (itemId > -1) {
                    // The item_id is appended, so it becomes the last entry and gets f_id 1.
                    favoriteId.put(itemId);
                }

                // f_id counts down from the array length, so with 3 entries the first gets 3 and
                // the last gets 1.
                for (int i = 0; i < favoriteId.length(); i++) {
                    Object item = favoriteId.get(i);
                    try {
                        // Integer entries are used as item ids; string entries are resolved to an
                        // id through a title subquery on items_info.
                        if (item instanceof Integer) {
                            int id = favoriteId.getInt(i);
                            sum = favoriteId.length() - i;
                            db.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES (" + sum + "," + id + "," + created + ")");
                        } else if (item instanceof String) {
                            String title = favoriteId.getString(i);
                            sum = favoriteId.length() - i;
                            db.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES (" + sum + ", " + "(SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '" + title + "')," + created + ")");
                        }
                        // Only reached after a successful insert, so a failed row does not advance
                        // the timestamp; the failure is printed and the loop moves on.
                        created -= 10000000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // fill with random items, retrying failed inserts
                for (int i = 0; i < 50; i++) {
                    // Filler ids sit above the explicit ones: with 3 entries they run from 53 down
                    // to 4.
                    sum = favoriteId.length() + (50 - i);
                    // The random expression yields an id from 1 to count minus 1; with 100 items
                    // that is 1 to 99.
                    String query =
                            "INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES (" + sum
                                    + "," + "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)" +
                                    "," + created + ")";
                    try {
                        created -= 10000000;
                        db.execSQL(query);
                    } catch (Exception e) {
                        // On failure the timestamp is restored and i is stepped back, so the same
                        // slot is retried and the loop ends only after 50 successful inserts.
                        created += 10000000;
                        --i;
                        e.printStackTrace();
                    }
                }

                if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                    // Single quotes in the title are doubled for the SQL literal; f_id is left to
                    // the database.
                    db.execSQL("INSERT INTO `favorite`(`f_i_id`,`f_created_date`) VALUES ((SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '" + itemTitle.replace("'", "''") + "')," + created + ")");
                }
            }

            // bookmarks page
            if (Configuration.getPageAvailability(context, 5)) {
                JSONArray bookmarks;

                if (json.has("bookmark")) {
                    bookmarks = json.getJSONArray("bookmark");
                } else {
                    bookmarks = new JSONArray();
                }

                // Bookmark timestamps are in seconds, 1000 apart.
                created = (int) (System.currentTimeMillis()/1000L);
                int color;
                int id;
                String title;

                // Each bookmark needs id and color; a missing key throws JSONException, which ends
                // runSql and skips every later block.
                for (int i = 0; i < bookmarks.length(); i++) {
                    JSONObject object = bookmarks.getJSONObject(i);
                    id = object.getInt("id");
                    if (object.has("title")) {
                        title = object.getString("title");
                    } else {
                        // Without a title, the bookmark resource string plus the id is used.
                        title = context.getString(R.string.bookmark) + " " + id;
                    }
                    color = object.getInt("color");

                    String query =
                            "INSERT INTO `bookmarks`(`b_id`,`b_title`,`b_color`,`b_created_date`," +
                                    "`b_updated_date`) VALUES (" +
                                    "" + id + ",\"" + title + "\"," + "" + color + "," + created + "," +
                                    created + ")";
                    try {
                        // Decremented before the insert and restored on failure, so only
                        // successful rows consume a step.
                        created -= 1000;
                        db.execSQL(query);
                    } catch (Exception e) {
                        created += 1000;
                        e.printStackTrace();
                    }
                }

                JSONArray bookmarkItems;

                if (json.has("bookmark_item")) {
                    bookmarkItems = json.getJSONArray("bookmark_item");
                } else {
                    bookmarkItems = new JSONArray();
                }

                // Bookmark items start 1000 seconds before now.
                created = (int) (System.currentTimeMillis()/1000L) - 1000;

                // bi_id counts down from the array length; id may be an item id or an item title.
                for (int i = 0; i < bookmarkItems.length(); i++) {
                    JSONObject bo = bookmarkItems.getJSONObject(i);
                    Object itemIdObj = bo.get("id");
                    int bookmark = bo.getInt("bookmark");

                    try {
                        if (itemIdObj instanceof Integer) {
                            int itemId2 = bo.getInt("id");
                            db.execSQL("INSERT INTO `bookmark_items`(`bi_id`,`bi_b_id`,`bi_i_id`," +
                                    "`bi_created_date`) VALUES (" +
                                    "" + (bookmarkItems.length() - i) + "," + bookmark + "," + itemId2 + "," +
                                    created + ")");
                        } else if (itemIdObj instanceof String) {
                            String itemTitle2 = bo.getString("id");
                            db.execSQL("INSERT INTO `bookmark_items`(`bi_id`,`bi_b_id`,`bi_i_id`," +
                                    "`bi_created_date`) VALUES (" +
                                    "" + (bookmarkItems.length() - i) + "," + bookmark + "," +
                                    "(SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '" + itemTitle2 + "')" +
                                    "," +
                                    created + ")");
                        }
                        // Skipped when the insert fails, so the timestamp only moves after
                        // successful rows.
                        created -= 1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // notes page
            if (Configuration.getPageAvailability(context, 8)) {
                JSONArray myNote;

                if (json.has("note")) {
                    myNote = json.getJSONArray("note");
                } else {
                    myNote = new JSONArray();
                }

                // Note timestamps start 1100 seconds before now and step back 1123 seconds per
                // successful insert.
                created = (int) (System.currentTimeMillis()/1000L)-1100;

                for (int i = 0; i < myNote.length(); i++) {
                    // A note without an id goes to a random item; position defaults to 0, and the
                    // text defaults to the note resource plus its 1-based index.
                    String itemIdN = "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)";
                    String note;
                    int position = 0;
                    JSONObject object = myNote.getJSONObject(i);

                    if (object.has("id")) {
                        itemIdN = String.valueOf(object.getInt("id"));
                    }

                    if (object.has("position")) {
                        position = object.getInt("position");
                    }

                    if (object.has("note")) {
                        note = object.getString("note");
                    } else {
                        note = context.getString(R.string.testing_my_note) + " " + (i + 1);
                    }

                    String query = "INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`," +
                            "`n_created_date`,`n_updated_date`) VALUES (" + itemIdN + ",\"" + note + "\"," +
                            "" + position + "," + created + "," + created + ")";
                    try {
                        created -= 1123;
                        db.execSQL(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                        created += 1123;
                    }
                }

                // fill with notes on random items, retrying failed inserts
                for (int i = 0; i < 50; i++) {
                    // Numbering continues after the explicit notes: with 2 of them the filler
                    // notes run from 3 to 52.
                    String note = context.getString(R.string.testing_my_note) + " " + (myNote.length() + i + 1);
                    String query = "INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`," +
                            "`n_created_date`,`n_updated_date`) VALUES ((ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1),\"" + note + "\"," +
                            "" + 0 + "," + created + "," + created + ")";
                    try {
                        created -= 1123;
                        db.execSQL(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                        created += 1123;
                        --i;
                    }
                }

                // These two extra notes do not change the timestamp, so both share the value left
                // by the filler loop.
                if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                    String query = "INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`," +
                            "`n_created_date`,`n_updated_date`) VALUES (" +
                            "(SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = '" + itemTitle.replace("'", "''") + "')," +
                            "\"" + context.getString(R.string.testing_my_note) + "\"," +
                            "" + 0 + "," + created + "," + created + ")";
                    try {
                        db.execSQL(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (itemId > -1) {
                    String query = "INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`," +
                            "`n_created_date`,`n_updated_date`) VALUES (" +
                            "" + itemId + ",\"" + context.getString(R.string.testing_my_note) + "\"," +
                            "" + 0 + "," + created + "," + created + ")";
                    try {
                        db.execSQL(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // history page
            if (Configuration.getPageAvailability(context, 2)) {
                JSONArray history;

                if (json.has("history")) {
                    history = json.getJSONArray("history");
                } else {
                    history = new JSONArray();
                }

                // History timestamps start 1029 seconds before now and step back 1029 seconds per
                // successful insert.
                created = (int) (System.currentTimeMillis()/1000L)-1029;

                for (int i = 0; i < history.length(); i++) {
                    // History entries must be numbers; anything else throws JSONException and ends
                    // runSql.
                    int id = history.getInt(i);
                    String query = "INSERT INTO `history`(`hi_id`,`hi_i_id`,`hi_created_date`,`hi_updated_date`) VALUES (" +
                            "" + (history.length() - i) + "," + id + "," + created + "," + created + ")";
                    try {
                        created -= 1029;
                        db.execSQL(query);
                    } catch (Exception e) {
                        created += 1029;
                        e.printStackTrace();
                    }
                }

                // fill with random items, retrying failed inserts
                for (int i = 0; i < 50; i++) {
                    // hi_id for filler rows runs from length plus 50 down to length plus 1, above
                    // the explicit ids.
                    String query =
                            "INSERT INTO `history`(`hi_id`,`hi_i_id`,`hi_created_date`,`hi_updated_date`) VALUES (" +
                                    "" + (history.length() + 50 - i) + "," + "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)" + "," + created + "," + created + ")";
                    try {
                        created -= 1029;
                        db.execSQL(query);
                    } catch (Exception e) {
                        created += 1029;
                        --i;
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
