/*
 * Exercises the bookmark folder dialogs over a MainActivity started with the intent that
 * SplashScreenActivity issues, checking the results in the database. open shows a BookmarkManager
 * the way the pages do, and waitFor polls until MainActivity reports it visible with its adapter
 * loaded. row lays out the folder list and finds a row by its title, and rename drives the edit
 * dialog of SimpleBookmarkManager. folder and foldersOf read and write folders directly through
 * DatabaseHelper, so each test can set up or check state without the dialogs.
 */
package com.bravolor.mainmodel.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.SplashScreenActivity;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;
import com.jaredrummler.android.colorpicker.ColorPanelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The bookmark dialogs as a page opens them over MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {
    MainActivity main;
    DatabaseHelper db;

    @Before
    public void start() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // MainActivity is started only once the splash has requested it, using the exact intent
        // the splash built.
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup().get();
        db = DatabaseHelper.newInstance(main, null);
    }

    /**
     * Up to 200 rounds, each advancing the looper clock 50 ms and sleeping 20 ms of real time.
     * That is 10 seconds of looper time before "timed out" fails the test.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    long folder(String title) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        // addBookmark returns the new folder's id as a long; the tests cast it to int.
        return db.addBookmark(bookmark);
    }

    /** Opens the dialog as the pages do and waits until its folder list is loaded. */
    View open(BookmarkManager.ACTION_TYPE type, int... ids) throws Exception {
        BookmarkManager.newInstance(ids, type).show(main.getSupportFragmentManager(), "bookmark_dialog");
        // The adapter check makes sure the folder list has loaded, not just that the dialog is
        // shown.
        waitFor(() -> main.isBookmarkManagerVisible() && ((BookmarkManager) main.getBookmarkManagerView()).adapter != null);
        return ((BookmarkManager) main.getBookmarkManagerView()).getDialog().getWindow().getDecorView();
    }

    static View row(View dialog, String title) {
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Measuring with 0 (unspecified) and laying out at 1000 by 2000 makes the RecyclerView
        // create its rows, so they can be searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) return row;
        }
        return null;
    }

    List<Bookmark> foldersOf(int itemId) {
        return db.getItemBookmarks(itemId);
    }

    @Test
    public void entriesSavedIntoANewFolderAreStoredThere() throws Exception {
        View dialog = open(BookmarkManager.ACTION_TYPE.ADD_ITEMS, 1, 3);
        // The colour box opens a picker dialog; the last swatch in the grid is chosen and
        // confirmed.
        dialog.findViewById(R.id.colorbox_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup swatches = (ViewGroup) picker.findViewById(R.id.cpv_color_panel_view).getParent().getParent();
        ColorPanelView swatch = swatches.getChildAt(swatches.getChildCount() - 1).findViewById(R.id.cpv_color_panel_view);
        swatch.performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText("Fruit");
        dialog.findViewById(R.id.button2).performClick();
        // Saving closes the manager; the test waits for that before reading the database.
        waitFor(() -> !main.isBookmarkManagerVisible());

        // Both entries, 1 and 3, land in the new folder, which keeps the picked colour.
        assertEquals("Fruit", foldersOf(1).get(0).title);
        assertEquals(swatch.getColor(), foldersOf(1).get(0).color);
        assertEquals(2, db.getBookmarkItems(foldersOf(3).get(0).id).size());
    }

    @Test
    public void anEntryInAFolderShowsCheckedAndCanBeMovedOut() throws Exception {
        int fruit = (int) folder("Fruit");
        int food = (int) folder("Food");
        db.addItemToBookmark(1, fruit);
        View dialog = open(BookmarkManager.ACTION_TYPE.ADD_ITEM, 1);
        // A folder already holding the entry shows a checked box.
        assertTrue(((CheckBox) row(dialog, "Fruit").findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(dialog, "Food").findViewById(R.id.checkbox)).isChecked());

        // Each row click toggles that folder, so entry 1 leaves Fruit and joins Food.
        row(dialog, "Fruit").performClick();
        row(dialog, "Food").performClick();
        dialog.findViewById(R.id.button2).performClick();
        waitFor(() -> !main.isBookmarkManagerVisible());

        assertEquals(1, foldersOf(1).size());
        assertEquals(food, foldersOf(1).get(0).id);
    }

    @Test
    public void aDuplicateFolderNameIsRefused() throws Exception {
        folder("Fruit");
        View dialog = open(BookmarkManager.ACTION_TYPE.ADD_ITEM, 1);
        EditText name = dialog.findViewById(R.id.bookmark_name);
        name.setText("Fruit");
        // Creating a folder with an existing name sets an error on the field and stores no second
        // folder.
        dialog.findViewById(R.id.create).performClick();

        assertEquals(main.getString(R.string.bookmark_name_already_exists), name.getError().toString());
        assertEquals(1, db.getBookmarks().size());
    }

    @Test
    public void aFolderRenamedInTheFolderDialogIsRenamedInTheOpenList() throws Exception {
        int fruit = (int) folder("Fruit");
        folder("Food");
        View dialog = open(BookmarkManager.ACTION_TYPE.ADD_ITEM, 1);

        Bookmark bookmark = db.getBookmark(fruit);
        // Renaming to the existing name "Food" is refused with a message dialog. The Bookmark
        // object keeps its old title, and the edit dialog stays open.
        AlertDialog refused = rename(bookmark, "Food");
        assertEquals(main.getString(R.string.save_failed_bookmark_name_exists),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Fruit", bookmark.title);
        assertTrue(refused.isShowing());

        // A valid rename is saved and also appears in the already open list without reopening it.
        rename(bookmark, "Fruits");
        assertEquals("Fruits", db.getBookmark(fruit).title);
        assertNotNull(row(dialog, "Fruits"));
    }

    AlertDialog rename(Bookmark bookmark, String title) {
        // Returns the edit dialog so the caller can check whether it stayed open.
        SimpleBookmarkManager.show(main, SimpleBookmarkManager.TYPE_EDIT, bookmark);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.bookmark_name)).setText(title);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }
}
