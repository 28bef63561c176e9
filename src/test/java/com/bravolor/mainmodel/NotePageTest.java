/*
 * Exercises the Notes tab of MainActivity on three notes written straight into the database before
 * the activity starts. start selects the tab by its title and waits for the page to load the three
 * rows on worker threads. It then keeps the page and its RecyclerView for the tests. rows lays the
 * list out at a fixed size on every call, so what it reports matches the adapter's current data,
 * each row as "entry: note". OtherPage is added as an extra fragment to record what the host tells
 * other pages, and the selection tests read the page's mActionMode field by reflection.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.pages.DialogExport;
import com.bravolor.mainmodel.pages.PageNote;
import com.bravolor.model.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Notes tab of MainActivity on notes written on apple, bear and cat of the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class NotePageTest {

    /**
     * Entry ids of the sample dictionary; DOG has no note until the description test adds one.
     */
    private static final int APPLE = 1;
    private static final int BEAR = 7;
    private static final int CAT = 13;
    private static final int DOG = 20;

    private MainActivity main;
    private DatabaseHelper db;
    private FragmentConnection page;
    private RecyclerView list;

    /** Another page of the host (the description's id): records the note deletions it is told. */
    public static class OtherPage extends FragmentConnection {
        /**
         * Each record reads "deleted <note id> by <sender page id>".
         */
        final List<String> told = new ArrayList<>();

        @Override
        public int getFragmentId() {
            // 4 is the description's id, as the class comment says, and differs from the Notes
            // page's 8, so the host is expected to treat this fragment as another page.
            return 4;
        }

        @Override
        public void noteDeleted(int sender, NoteItem note) {
            told.add("deleted " + note.getId() + " by " + sender);
        }
    }

    @Before
    public void start() throws Exception {
        PageNote.finish(); // the previous test's activity was not finished
        Intent next = StartTest.launch(new Intent());
        db = DatabaseHelper.newInstance(RuntimeEnvironment.getApplication(), null);
        // The line break in this note is expected to show as a space in its row.
        db.addNote(new NoteItem(BEAR, "brown\nand big"));
        db.addNote(new NoteItem(APPLE, "pick red ones"));
        db.addNote(new NoteItem(CAT, "feed at six"));
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tabs are matched by their text rather than their position, so the test does not rely on
        // tab order.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.nav_note_title).equals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        // Runs the tab change so that getCurrentPage returns the Notes page, whose id is expected
        // to be 8.
        shadowOf(Looper.getMainLooper()).idle();
        page = main.getCurrentPage();
        assertEquals(8, page.getFragmentId());
        list = page.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> rows().size() == 3);
    }

    /** Runs the main looper until the condition holds (the page loads on worker threads). */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // After 20 seconds it returns without failing, and the caller's next assertion reports the
        // state.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The rows on screen as "entry: note". */
    private List<String> rows() {
        // Laying out again on every call makes the RecyclerView bind any items that changed since
        // the last call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins the entry title and the note text with ": ", giving for example "apple: pick
            // red ones".
            rows.add(((TextView) row.findViewById(R.id.dict_item_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.note_item_title)).getText());
        }
        return rows;
    }

    private View row(String entry) {
        // Called only for its layout pass, so the children searched below are current.
        rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (entry.equals(((TextView) row.findViewById(R.id.dict_item_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row of " + entry);
    }

    /**
     * performIdentifierAction runs the item as if it were tapped, and the idle then lets any
     * posted reload start.
     */
    private void menu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on whichever dialog was shown last, so each call must come right after the action that
     * asks for confirmation.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheNotesWithTheirTextInTheChosenOrder() throws Exception {
        // Each sort change reloads on a worker thread, so the test waits for the first row to
        // change before comparing the whole list.
        menu(R.id.menu_note_sort_by_name_asc);
        waitUntil(() -> rows().toString().startsWith("[apple"));
        assertEquals("[apple: pick red ones, bear: brown and big, cat: feed at six]", rows().toString());
        menu(R.id.menu_note_sort_by_name_desc);
        waitUntil(() -> rows().toString().startsWith("[cat"));
        assertEquals("[cat: feed at six, bear: brown and big, apple: pick red ones]", rows().toString());
    }

    @Test
    public void startWithThisPageSitsBesideSortAndMakesNotesTheStartPage() {
        Menu options = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The start-page item is expected outside the sort submenu, so it must be absent there and
        // is then invoked from the toolbar menu.
        assertNull(options.findItem(R.id.menu_note_sort).getSubMenu().findItem(R.id.set_default_start_page));
        menu(R.id.set_default_start_page);
        assertEquals(8, Configuration.getDefaultStartPage(main));
    }

    @Test
    public void rowDeleteButtonDeletesThatNoteAndTellsTheOtherPages() {
        OtherPage other = new OtherPage();
        // commitNow adds the recorder at once, so it is in place before the deletion is broadcast.
        main.getSupportFragmentManager().beginTransaction().add(other, "other").commitNow();
        // The broadcast carries the note's own id, not the entry id 7, so that id is read
        // beforehand.
        int bear = db.getItemNote(BEAR).getId();
        row("bear").findViewById(R.id.delete_note_layout).performClick();
        confirm();
        assertNull(db.getItemNote(BEAR));
        assertEquals(2, rows().size());
        assertTrue(rows().toString(), !rows().toString().contains("bear"));
        // Sender 8 is the Notes page itself.
        assertEquals("[deleted " + bear + " by 8]", other.told.toString());
    }

    @Test
    public void clearAllAfterConfirmationEmptiesTheListAndTheDatabase() {
        menu(R.id.menu_note_clear_items);
        confirm();
        assertEquals(0, rows().size());
        assertTrue(db.getNotes(0, 0).isEmpty());
        // result_layout is expected to become visible once the list has no rows.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.result_layout).getVisibility());
    }

    @Test
    public void notesAddedChangedOrDeletedInTheDescriptionReachThePage() {
        NoteItem note = new NoteItem(DOG, "walk at seven");
        db.addNote(note);
        // Rows show the entry title taken from dictItem, so it is filled in the way the
        // description would fill it.
        note.dictItem = db.getItem(DOG, false, false);
        // Sender 4 marks the change as coming from another page. MainActivity is expected to
        // forward it to the Notes page, which puts the new note in the first row.
        main.noteAdded(4, note);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dog: walk at seven", rows().get(0));

        NoteItem changed = new NoteItem(DOG, "walk at eight");
        // Keeping the same note id makes the update replace the row; four rows, not five, shows
        // that no duplicate was added.
        changed.setId(note.getId());
        changed.dictItem = note.dictItem;
        main.noteUpdated(4, changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dog: walk at eight", rows().get(0));
        assertEquals(4, rows().size());

        main.noteDeleted(4, changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows().size());
        assertTrue(!rows().toString().contains("dog"));
    }

    @Test
    public void tappingANoteAsksTheHostToShowItsEntry() {
        // Set to another value first, so the change to 8 shows that the tap went through the host.
        Configuration.setLastDescriptionSource(main, 1);
        row("cat").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, Configuration.getLastDescriptionSource(main));
    }

    @Test
    public void selectedNotesAreHandedOnToExport() throws Exception {
        // A long click starts selection with cat, and further rows join through their checkbox
        // layouts.
        row("cat").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        row("apple").findViewById(R.id.item_checkbox_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Field mode = PageNote.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(page)).getMenu().performIdentifierAction(R.id.action_mode_export, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogExport export = (DialogExport) main.getSupportFragmentManager().findFragmentByTag("export_dialog");
        assertTrue(export.getDialog().isShowing());
        // The ids are expected in selection order: cat first, then apple.
        assertArrayEquals(new int[]{CAT, APPLE}, export.getArguments().getIntArray(DialogExport.KEY_ID));
    }

    @Test
    public void deletingEverySelectedNoteShowsTheEmptyList() throws Exception {
        row("cat").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        row("apple").findViewById(R.id.item_checkbox_layout).performClick();
        row("bear").findViewById(R.id.item_checkbox_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Field mode = PageNote.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(page)).getMenu().performIdentifierAction(R.id.action_mode_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmation, all three selected notes are expected to be gone, leaving the
        // list empty.
        confirm();
        assertEquals(0, rows().size());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.result_layout).getVisibility());
    }
}
