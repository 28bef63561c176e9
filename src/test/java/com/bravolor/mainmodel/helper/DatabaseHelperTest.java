/*
 * Exercises DatabaseHelper under Robolectric. open() starts a load with a recording listener and
 * pumps the main looper until a terminal callback arrives. It then takes the shared instance,
 * which each test drives through search, history, next-word generation and export/import. The
 * singleton and the running flag are static, so setUp clears the flag and tearDown closes the
 * instance, which keeps tests from inheriting each other's state. Configuration values a test
 * writes on the same context, such as the primary language, change what the helper returns.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.model.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database's rules, through DatabaseHelper's public methods in the order the screens call them,
 * on the sample dictionary of assets/database.sql (English→German ids 1..47, German→English ids
 * 48..94).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Entry ids from the English→German range; the asserts compare ids rather than titles, so
     * these must match the rows of the bundled sample.
     */
    private static final int APPLE = 1;
    private static final int BANANA = 5;
    private static final int BEAR = 7;
    private static final int CAT = 13;
    private static final int DOG = 20;

    private Context context;
    private DatabaseHelper helper;

    /** Records the load callbacks the splash screen gets. */
    private static class LoadListener implements DatabaseHelper.OnDataBaseLoadListener {
        /**
         * A value of -1 means onStart or onProgressUpdate never arrived; a reopen that finds the
         * database already copied leaves startLength at -1.
         */
        long startLength = -1;
        long lastProgress = -1;
        boolean completed;
        boolean ended;
        /**
         * Stays null unless onErrorOccurred reports a status, and open() fails on any non-null
         * value.
         */
        Integer error;
        String message = "";

        /**
         * Any of the three terminal callbacks ends open()'s wait; onCanceled does not, so a
         * canceled load would run into the deadline instead.
         */
        boolean done() {
            return completed || ended || error != null;
        }

        @Override public void onStart(long length, int maxStage) { startLength = length; }
        @Override public void onCompleted() { completed = true; }
        @Override public void onCanceled() { }
        @Override public void onEnd() { ended = true; }
        @Override public void onProgressUpdate(long value, long byteLoaded) { lastProgress = value; }
        @Override public void setMessage(String message) { this.message = message; }
        @Override public int getCurrentProgress() { return (int) lastProgress; }
        @Override public String getMessage() { return message; }
        /**
         * A fixed maximum of 100; firstOpenCopiesTheAsset expects the last reported progress to
         * reach exactly this value.
         */
        @Override public int getMaxSize() { return 100; }
        @Override public String getProgressValue_1() { return ""; }
        @Override public String getProgressValue_2() { return ""; }
        @Override public void onErrorOccurred(int status) { error = status; }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The flag is static and would otherwise carry over from an earlier test's load.
        DatabaseHelper.isTaskIsRunning = false;
    }

    @After
    public void tearDown() {
        // mDatabaseHelper is static; closing it here keeps the next test from inheriting an open
        // connection from this one.
        if (DatabaseHelper.mDatabaseHelper != null) {
            DatabaseHelper.mDatabaseHelper.close();
        }
    }

    /**
     * Opens the database as the splash screen does, waits for onCompleted or onEnd, then takes the
     * shared instance the pages use.
     */
    private LoadListener open() throws InterruptedException {
        LoadListener listener = new LoadListener();
        DatabaseHelper.newInstance(context, listener);
        // Allows 30 seconds of wall time. Callbacks are delivered only when the main looper is
        // idled, so each pass idles it and then sleeps 5 ms to let the load advance.
        long deadline = System.currentTimeMillis() + 30000;
        while (!listener.done()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) fail("the database did not finish loading");
            Thread.sleep(5);
        }
        // One more idle flushes anything posted after the terminal callback, before the error is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("load error", listener.error);
        helper = DatabaseHelper.newInstance(context, null);
        return listener;
    }

    /** The folder PageSearch searches in: the category root in category mode, else none. */
    private CategoryItem searchFolder() {
        return Configuration.isCategoryModeEnabled(context) ? CategoryItem.root() : null;
    }

    private List<String> searchTitles(String text) {
        List<String> titles = new ArrayList<>();
        for (DictItem item : helper.getItems_v2(text, 0, searchFolder(), false)) {
            // Only TYPE_FROMDB rows are kept, so other row types the search returns never enter
            // the title list.
            if (item.type == DictItem.TYPE_FROMDB) titles.add(item.title);
        }
        return titles;
    }

    private static String text(byte[] body) {
        // Entry bodies come back as bytes; the tests compare them as UTF-8 text.
        return new String(body, Charset.forName("UTF-8"));
    }

    @Test
    public void firstOpenCopiesTheAsset() throws Exception {
        LoadListener first = open();
        // The expected size comes from a string resource. The first open must copy exactly that
        // many bytes into dictionary66, report the size to onStart, and end with onEnd at progress
        // 100. The result holds 94 entries, 47 per direction.
        long size = Long.parseLong(context.getString(R.string.datafile_decompressed_size));
        assertTrue(first.ended);
        assertEquals(size, first.startLength);
        assertEquals(100, first.lastProgress);
        assertEquals(size, context.getDatabasePath("dictionary66").length());
        assertEquals(94, helper.getItemsCount());

        // A second open finds the copy already in place: it ends with onCompleted and never calls
        // onStart, so startLength stays -1.
        LoadListener second = open();
        assertTrue(second.completed);
        assertEquals(-1, second.startLength);
    }

    @Test
    public void prefixSearchFindsEntriesInEachLanguage() throws Exception {
        open();
        // Type 0 searches English titles and type 1 German ones; the same prefix "ap" must not
        // cross into the other language.
        Configuration.setPrimaryLanguageType(context, 0);
        List<String> english = searchTitles("ap");
        assertTrue(english.toString(), english.contains("apple"));
        assertTrue(english.toString(), english.contains("apricot"));
        assertFalse(english.toString(), english.contains("Apfel"));

        Configuration.setPrimaryLanguageType(context, 1);
        List<String> german = searchTitles("ap");
        assertTrue(german.toString(), german.contains("Apfel"));
        assertTrue(german.toString(), german.contains("Aprikose"));
        assertFalse(german.toString(), german.contains("apple"));
    }

    @Test
    public void historyRecordsAViewAndClearsByRange() throws Exception {
        open();
        // Timestamps are Unix seconds. BEAR is dated 10 days (864000 s) back, while updateHistory
        // stamps CAT with the current time.
        int now = (int) (System.currentTimeMillis() / 1000L);
        helper.addHistory(BEAR, now - 10 * 24 * 60 * 60);
        // Viewing CAT twice leaves one listed entry with viewCount 2, placed first as the latest
        // view.
        assertTrue(helper.updateHistory(CAT) > 0);
        assertTrue(helper.updateHistory(CAT) > 0);

        List<DictItem> history = helper.getHistoryV2(0, 0);
        assertEquals(2, history.size());
        HistoryItem latest = (HistoryItem) history.get(0);
        assertEquals(CAT, latest.id);
        assertEquals(2, latest.viewCount);

        // "last 24 hours", as PageHistory computes the cutoff
        assertEquals(2, helper.clearHistory(now - 24 * 60 * 60));
        history = helper.getHistoryV2(0, 0);
        assertEquals(1, history.size());
        assertEquals(BEAR, history.get(0).id);
    }

    @Test
    public void nextWordFollowsTheHistoryList() throws Exception {
        open();
        helper.updateHistory(CAT);
        helper.updateHistory(DOG);
        helper.updateHistory(BEAR);
        helper.updateHistory(CAT);
        // the history page lists CAT, BEAR, DOG (latest view first) and stores that order
        helper.getHistoryV2(0, 0);
        Configuration.setLastValue(context, "last_description_source", 2);
        List<WordGenerator.SourceItem> sources = new ArrayList<>();
        sources.add(new WordGenerator.HistorySourceItem());

        // NEXT walks the saved order CAT, BEAR, DOG: CAT leads to BEAR and BEAR leads to DOG,
        // while PREVIOUS from BEAR goes back to CAT.
        assertEquals(BEAR, helper.generateId(sources, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT, CAT));
        assertEquals(DOG, helper.generateId(sources, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT, BEAR));
        assertEquals(CAT, helper.generateId(sources, WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS, BEAR));
    }

    @Test
    public void exportThenImportIntoAFreshDatabaseGivesBackTheUserData() throws Exception {
        open();
        // Three days back (259200 s), so a restored history date differs from any stamp taken at
        // import time.
        int longAgo = (int) (System.currentTimeMillis() / 1000L) - 3 * 24 * 60 * 60;
        helper.updateFavorite(BANANA, false);
        helper.addHistory(BEAR, longAgo);
        NoteItem note = new NoteItem(DOG, "walk at seven");
        helper.addNote(note);
        // APPLE gets a user-edited body, which must come back in place of the asset text after the
        // round trip.
        helper.addEditedItem(helper.getItem(APPLE, false, false), "[m1]der Apfel[/m]", longAgo);
        Bookmark folder = new Bookmark();
        folder.title = "Pets";
        folder.color = 2;
        // addBookmark returns the new row id as a long, narrowed to int for the folder's id.
        folder.id = (int) helper.addBookmark(folder);
        helper.addItemToBookmark(CAT, folder.id);
        DictItem word = new DictItem();
        word.title = "grapefruit";
        word.description = "[m1]die Grapefruit[/m]";
        // word.id is read right after addItem, so addItem must fill it in on the passed object.
        helper.addItem(word);
        helper.updateFavorite(word.id, false);
        helper.addItemToBookmark(word.id, folder.id);

        // Across the database deletion below, the user data survives only in this JSON object.
        JSONObject backup = helper.exportData(false);

        helper.close();
        // Deleting the file makes the next open() copy the asset again, so the database starts
        // with no favourites.
        assertTrue(context.deleteDatabase("dictionary66"));
        open();
        assertEquals(0, helper.getFavoritesCount());
        assertTrue(helper.importData(backup));

        Set<Integer> favorites = new HashSet<>(helper.getFavoriteItemsId(0, 0));
        // The added word may get a different id in the fresh database, so it is found by content
        // with itemExists rather than by word.id.
        int restoredWord = helper.itemExists(word);
        assertTrue(restoredWord > 0);
        assertEquals(new HashSet<>(java.util.Arrays.asList(BANANA, restoredWord)), favorites);

        List<HistoryItem> history = helper.getItemHistoryV2(BEAR);
        assertEquals(1, history.size());
        assertEquals(longAgo, history.get(0).createdDate);

        assertEquals("walk at seven", helper.getItemNote(DOG).getNote());
        assertEquals("[m1]der Apfel[/m]", text(helper.getItem(APPLE, false, false).body));
        assertEquals("[m1]die Grapefruit[/m]", text(helper.getItem(restoredWord, false, false).body));

        Map<Bookmark, List<DictItem>> bookmarks = helper.getBookmarks(false);
        assertEquals(1, bookmarks.size());
        Bookmark restored = bookmarks.keySet().iterator().next();
        assertEquals("Pets", restored.title);
        assertEquals(2, restored.color);
        Set<Integer> inFolder = new HashSet<>();
        for (DictItem item : bookmarks.get(restored)) inFolder.add(item.id);
        assertEquals(new HashSet<>(java.util.Arrays.asList(CAT, restoredWord)), inFolder);

        // importing the same backup again changes nothing
        assertTrue(helper.importData(backup));
        assertEquals(favorites, new HashSet<>(helper.getFavoriteItemsId(0, 0)));
        assertEquals(1, helper.getItemHistoryV2(BEAR).size());
    }
}
