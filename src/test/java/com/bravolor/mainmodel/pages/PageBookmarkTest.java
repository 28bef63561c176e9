/*
 * Robolectric tests for the bookmark folders page of MainActivity. Before each test, the splash
 * screen runs until it starts MainActivity, and that intent is kept so each test can start the
 * main activity itself. Before that start, a test can write folders straight into the database
 * through folder(). Helpers open the tab, lay out the folder and entry lists at a fixed size and
 * read their rows as text, pick toolbar menu items, and answer AlertDialogs. They idle the main
 * looper after each step so posted work runs before the asserts. Results are checked both on
 * screen and through DatabaseHelper.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.SplashScreenActivity;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.model.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The Bookmarks tab (5) of MainActivity: its folders and their entries. */
@RunWith(RobolectricTestRunner.class)
public class PageBookmarkTest {
    /**
     * A system property Robolectric reads. It is set true before each test and cleared after, so
     * it never leaks into other test classes.
     */
    static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    /**
     * The intent the splash screen started MainActivity with; every test starts the main activity
     * from it.
     */
    Intent mainIntent;
    MainActivity main;
    /**
     * The instance PageBookmark.newInstance() returns once the activity is up. The tests read its
     * adapters and toolbar spinner directly.
     */
    PageBookmark page;
    /**
     * Opened on the splash activity. folder() writes through it and the asserts read the stored
     * folders back through it.
     */
    DatabaseHelper db;

    @Before
    public void copyTheDictionary() throws Exception {
        // Robolectric's spinner otherwise reports setSelection twice (at once and, as a device
        // does, from layout), which opens a folder twice.
        System.setProperty(REAL_SPINNER, "true");
        // Reset before anything is built, because the page is later fetched through the static
        // PageBookmark.newInstance().
        PageBookmark.finish();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Waits until the splash screen has started its next activity. peek leaves that intent in
        // place for getNextStartedActivity to take.
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        mainIntent = shadowOf(splash.get()).getNextStartedActivity();
        db = DatabaseHelper.newInstance(splash.get(), null);
    }

    @After
    public void restoreTheSpinner() {
        System.clearProperty(REAL_SPINNER);
    }

    /**
     * Each round advances the looper 50 ms and checks the condition, then sleeps 20 ms of real
     * time. It gives up after 200 rounds (10 s of looper time) with an AssertionError. Checking
     * right after idling lets a condition met by posted work pass with no sleep.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Stores a folder with the given title, then adds each item id to it, and returns the row id
     * narrowed to int. For example, folder("Fruit", 1, 3) stores a folder with entries 1 and 3,
     * which the tab lists as "Fruit (2)".
     */
    int folder(String title, int... itemIds) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        int id = (int) db.addBookmark(bookmark);
        for (int itemId : itemIds) db.addItemToBookmark(itemId, id);
        return id;
    }

    /** Starts the app and selects the Bookmarks tab once its folders are loaded. */
    void openTab() throws Exception {
        startApp();
        selectTab();
    }

    /**
     * Builds MainActivity from the kept intent and waits until the page has its folder adapter.
     */
    void startApp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        page = (PageBookmark) PageBookmark.newInstance();
        waitFor(() -> page.bookmarkAdapter != null);
    }

    void selectTab() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (main.getString(R.string.nav_bookmark_title).equals(tabs.getTabAt(i).getText().toString()))
                tabs.getTabAt(i).select();
        // Page 5 is the folder page; the wait also needs the toolbar spinner to have been created.
        waitFor(() -> main.getCurrentPageId() == 5 && page.toolbarSpinner != null);
    }

    RecyclerView list(int id) {
        RecyclerView list = page.getView().findViewById(id);
        // 1080 px wide and at most 4000 px tall, so the rows the tests read exist as children in
        // adapter order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // rows on their way out (removal and change animations) leave at once
        list.getItemAnimator().endAnimations();
        return list;
    }

    /** The folder list's rows as "title (count)". */
    List<String> folders() {
        RecyclerView list = list(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.bookmark_group_title) + " (" + text(list.getChildAt(i), R.id.bookmark_group_child_count) + ")");
        return rows;
    }

    /** The open folder's entries as shown. */
    List<String> entries() {
        RecyclerView list = list(R.id.bookmark_items_recycler_view);
        List<String> rows = new ArrayList<>();
        // A hidden entry list counts as empty, e.g. once no folder is open.
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), R.id.item_text));
        return rows;
    }

    View entry(String title) {
        RecyclerView list = list(R.id.bookmark_items_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.item_text))) return list.getChildAt(i);
        // Fails the test when no laid-out row has that title.
        throw new AssertionError("no entry " + title);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void openFolder(String title) throws Exception {
        RecyclerView list = list(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.bookmark_group_title))) list.getChildAt(i).performClick();
        waitFor(() -> page.itemAdapter != null && list(R.id.bookmark_items_recycler_view).getVisibility() == View.VISIBLE);
    }

    String spinnerTitle() {
        Spinner spinner = page.toolbarSpinner;
        // The spinner's selected view shows the open folder's title.
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }

    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the toolbar's options menu (a sort entry from its sub-menu). */
    void menu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu options = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Fails unless the item is shown and enabled, so the test cannot trigger an option the
        // screen does not offer at that moment.
        assertTrue(options.findItem(id).isVisible() && options.findItem(id).isEnabled());
        options.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void nameFolder(String name) {
        AlertDialog editor = dialog();
        ((EditText) editor.findViewById(R.id.bookmark_name)).setText(name);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFolderCreatedThroughTheDialogShowsInTheList() throws Exception {
        folder("Food");
        openTab();
        assertEquals(Arrays.asList("Food (0)"), folders());

        menu(R.id.menu_bookmark_add);
        nameFolder("Fruit");

        // The new folder is listed first, above the folder stored before the tab opened.
        assertEquals(Arrays.asList("Fruit (0)", "Food (0)"), folders());
        assertTrue(db.bookmarkAlreadyExists("Fruit", 0));
        // A date containing 1970 would come from a zero timestamp, so the row must show a real
        // creation time.
        assertFalse(text(list(R.id.recycler_view).getChildAt(0), R.id.bookmark_create_date).contains("1970"));
        openFolder("Fruit");
        assertEquals("Fruit", spinnerTitle());
    }

    @Test
    public void openingAFolderListsItsEntriesAndAnEntryOpensItsDescription() throws Exception {
        int fruit = folder("Fruit", 1, 3);
        folder("Months", 4);
        openTab();
        List<String> shown = folders();
        // Sorted here so the assert checks only the rows and counts, not their order.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Fruit (2)", "Months (1)"), shown);

        openFolder("Fruit");
        // Shown in reverse of the order added: entry 3 (apricot) was added after entry 1 (apple).
        assertEquals(Arrays.asList("apricot", "apple"), entries());

        entry("apple").performClick();
        // Tapping an entry records source 5 and the folder's id. The description panel fills
        // later, hence the wait before reading its title.
        assertEquals(5, Configuration.getLastDescriptionSource(main));
        assertEquals(fruit, Configuration.getLastBookmarkSource(main));
        View panel = main.findViewById(R.id.description_container);
        waitFor(() -> ((TextView) panel.findViewById(R.id.item_description)).length() > 0);
        assertEquals("apple", text(panel, R.id.item_title));
    }

    @Test
    public void foldersAndEntriesSortByName() throws Exception {
        folder("Fruit", 1, 4, 3);
        folder("Animals");
        folder("Months");
        openTab();

        menu(R.id.menu_bookmark_sort_by_name_asc);
        assertEquals(Arrays.asList("Animals (0)", "Fruit (3)", "Months (0)"), folders());
        menu(R.id.menu_bookmark_sort_by_name_desc);
        assertEquals(Arrays.asList("Months (0)", "Fruit (3)", "Animals (0)"), folders());

        openFolder("Fruit");
        assertEquals(Arrays.asList("apricot", "April", "apple"), entries());
        // Entries sorted by name ascending read apple, apricot, April. This is a case-insensitive
        // order: ignoring case, "apricot" comes before "April" because c < l, whereas plain
        // code-point order would put "April" first.
        menu(R.id.menu_bookmark_items_sort_by_name_asc);
        assertEquals(Arrays.asList("apple", "apricot", "April"), entries());
    }

    @Test
    public void refreshShowsFoldersStoredMeanwhile() throws Exception {
        folder("Fruit");
        openTab();
        // Stored after the tab has loaded its folders, so the renew item must pick it up.
        folder("Months", 4);

        menu(R.id.menu_bookmark_renew);
        // The reload finishes later, so the test waits for the second row before reading counts.
        waitFor(() -> folders().size() == 2);
        assertTrue(folders().contains("Months (1)"));
        openFolder("Months");
        assertEquals(Arrays.asList("April"), entries());
    }

    @Test
    public void anOpenFolderIsHandedOnToListeningExportTrainingAndQuiz() throws Exception {
        int fruit = folder("Fruit", 1, 3);
        openTab();
        openFolder("Fruit");

        menu(R.id.menu_bookmark_items_tts);
        menu(R.id.menu_bookmark_items_export);
        menu(R.id.menu_bookmark_items_training);
        menu(R.id.menu_bookmark_items_quiz);

        // The entry ids in their shown order, newest first, which each dialog receives.
        int[] entries = {3, 1};
        assertArrayEquals(entries, shown("tts_dialog").get(0).getArguments().getIntArray(DialogTextToSpeech.KEY_ID));
        assertArrayEquals(entries, shown("export_dialog").get(0).getArguments().getIntArray(DialogExport.KEY_ID));
        List<Fragment> sets = shown("set_manager");
        // Training and quiz each add a set_manager fragment, with type 1 and then type 2. Both
        // carry a BookmarkSet holding just this folder's id.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(sets.get(0).getArguments().getInt("type"), sets.get(1).getArguments().getInt("type")));
        for (Fragment set : sets)
            assertEquals(Arrays.asList(fruit), ((Set.BookmarkSet) set.getArguments().getParcelable("set")).bookmarks);
    }

    /**
     * Every fragment with that tag in the activity's manager, in the order the manager lists them.
     */
    List<Fragment> shown(String tag) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (tag.equals(fragment.getTag())) shown.add(fragment);
        return shown;
    }

    @Test
    public void aFolderIsRenamedAndDeleted() throws Exception {
        int fruit = folder("Fruit", 1);
        folder("Food");
        openTab();
        openFolder("Fruit");

        menu(R.id.menu_bookmark_edit);
        nameFolder("Fruits");
        // Renaming the open folder updates both the database and the spinner title.
        assertEquals("Fruits", db.getBookmark(fruit).title);
        assertEquals("Fruits", spinnerTitle());

        menu(R.id.menu_bookmark_remove);
        confirm();
        // Deleting the open folder closes it, drops it from the list and removes its entries from
        // the database.
        waitFor(() -> page.itemAdapter == null);
        assertEquals(Arrays.asList("Food (0)"), folders());
        assertEquals(1, db.getBookmarks().size());
        assertEquals(0, db.getBookmarkItems(fruit).size());
    }

    @Test
    public void aFoldersSelectedEntriesAreDeleted() throws Exception {
        int fruit = folder("Fruit", 1, 3, 4);
        openTab();
        openFolder("Fruit");

        // A long click starts selection with apple. Tapping April's overlay adds it, and the
        // action-mode delete removes both once confirmed.
        entry("apple").performLongClick();
        entry("April").findViewById(R.id.item_selection_overlay).performClick();
        main.findViewById(R.id.action_mode_delete).performClick();
        confirm();

        assertEquals(Arrays.asList("apricot"), entries());
        assertEquals(1, db.getBookmarkItems(fruit).size());
        menu(R.id.menu_bookmark_items_sort_by_date_desc);
        // After a sort, going back closes the folder, and its row shows the new count of 1.
        page.onBackPressed();
        waitFor(() -> page.itemAdapter == null);
        assertEquals(Arrays.asList("Fruit (1)"), folders());
    }

    @Test
    public void anEntrysDeleteButtonTakesItOutOfTheFolder() throws Exception {
        int fruit = folder("Fruit", 1, 3);
        openTab();
        openFolder("Fruit");

        // Entries are numbered from 1 in shown order: apple is 2 below apricot and becomes 1 once
        // apricot is deleted.
        assertEquals("2", text(entry("apple"), R.id.item_number));
        entry("apricot").findViewById(R.id.item_delete).performClick();
        confirm();

        assertEquals(Arrays.asList("apple"), entries());
        assertEquals("1", text(entry("apple"), R.id.item_number));
        // The stored item left is entry 1, apple.
        assertEquals(1, db.getBookmarkItems(fruit).get(0).id);
        page.onBackPressed();
        waitFor(() -> page.itemAdapter == null);
        assertEquals(Arrays.asList("Fruit (1)"), folders());
    }

    @Test
    public void clearingAFolderEmptiesIt() throws Exception {
        int fruit = folder("Fruit", 1, 3);
        openTab();
        openFolder("Fruit");

        menu(R.id.menu_bookmark_clear_items);
        confirm();

        assertEquals(0, entries().size());
        // result_layout is shown once the open folder has no entries.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.result_layout).getVisibility());
        assertEquals(0, db.getBookmarkItems(fruit).size());
    }

    @Test
    public void aFolderAndItsWordSavedBeforeTheTabIsFirstShownAreThereWhenItOpens() throws Exception {
        startApp();
        // the description's bookmark dialog for apple (1), saved into a new folder
        BookmarkManager.newInstance(new int[]{1}, BookmarkManager.ACTION_TYPE.ADD_ITEM).show(main.getSupportFragmentManager(), "bookmark_dialog");
        // Waits until the manager dialog shows and its folder list has an adapter. No folder
        // exists yet, so the typed name and button2 create one and save entry 1 into it.
        waitFor(() -> main.isBookmarkManagerVisible() && managerList().getAdapter() != null);
        View dialog = ((BookmarkManager) main.getBookmarkManagerView()).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText("Early");
        dialog.findViewById(R.id.button2).performClick();
        waitFor(() -> !main.isBookmarkManagerVisible());

        // The tab is selected only now, and it must list the folder stored before it was first
        // shown, with its one entry.
        selectTab();
        assertEquals(Arrays.asList("Early (1)"), folders());
    }

    @Test
    public void anEntrySavedToTheOpenFolderFromAnotherPageShowsThere() throws Exception {
        folder("Fruit", 1);
        openTab();
        openFolder("Fruit");

        // the dialog as another page (search, description) opens it for entry 3
        BookmarkManager.newInstance(new int[]{3}, BookmarkManager.ACTION_TYPE.ADD_ITEM).show(main.getSupportFragmentManager(), "bookmark_dialog");
        waitFor(() -> main.isBookmarkManagerVisible() && managerList().getAdapter() != null);
        View dialog = ((BookmarkManager) main.getBookmarkManagerView()).getDialog().getWindow().getDecorView();
        RecyclerView folders = managerList();
        // The dialog's list is laid out by hand so its first row, the only folder "Fruit", has a
        // view to click.
        folders.measure(0, 0);
        folders.layout(0, 0, 1000, 2000);
        folders.getChildAt(0).performClick();
        // button2 saves entry 3 into the clicked folder and closes the dialog.
        dialog.findViewById(R.id.button2).performClick();
        waitFor(() -> !main.isBookmarkManagerVisible());

        // The open folder shows the new entry first without a reload, and its date is a real one.
        assertEquals(Arrays.asList("apricot", "apple"), entries());
        assertFalse(text(entry("apricot"), R.id.item_date).contains("1970"));
    }

    RecyclerView managerList() {
        return ((BookmarkManager) main.getBookmarkManagerView()).getDialog().getWindow().getDecorView().findViewById(R.id.recycler_view);
    }
}
