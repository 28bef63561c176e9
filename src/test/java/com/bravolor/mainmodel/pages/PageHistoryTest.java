/*
 * Robolectric tests of the History tab. Each test writes views to the store with timestamps
 * relative to the current time, starts MainActivity with openHistory, selects the History tab, and
 * then uses the page's toolbar menu, its selection action mode, its rows or the description panel.
 * Assertions compare the rows on screen, read as "title count", with the history ids in the store.
 * The setup installs the dictionary, calls finish on the static Home and History pages, and turns
 * recording on before any activity starts. idle() runs the looper for a fixed time so that the
 * page's worker threads can hand over their rows.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.StartTest;
import com.bravolor.model.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The History page (tab 2) on the sample dictionary, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageHistoryTest {
    /**
     * One hour in seconds, the same unit as now.
     */
    private static final int HOUR = 60 * 60;
    private Context context;
    private DatabaseHelper store;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Current Unix time in seconds, taken once per test; views are dated backwards from it.
     */
    private int now;

    @Before
    public void installDictionary() throws IOException {
        context = RuntimeEnvironment.getApplication();
        StartTest.installDictionary(context);
        // PageHome.finish() and PageHistory.finish() run before each test builds its activity;
        // PageHistory.newInstance() is later used to reach the page on screen.
        PageHome.finish();
        PageHistory.finish();
        store = DatabaseHelper.newInstance(context, null);
        now = (int) (System.currentTimeMillis() / 1000L);
        // Recording is on, so views opened through the description panel are stored.
        Configuration.setHistoryStatus(context, true);
    }

    /** Closes the app, which also releases the speech engine the description panel started. */
    @After
    public void close() {
        // controller stays null in a test that never calls openHistory, so the check avoids a
        // NullPointerException.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Runs the main looper until the page's worker threads have handed their rows over. */
    private static void idle() {
        // No condition is checked: ten rounds of 100 ms of looper time and 20 ms of real sleep,
        // one virtual second in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Starts the app's main screen and selects the History tab. */
    private void openHistory() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.nav_history_title).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        idle();
        // Page id 2 confirms that the History tab is the current page.
        assertEquals(2, main.getCurrentPageId());
    }

    /** Opens an entry as the Home page's list does; the description panel records the view. */
    private void view(int id) {
        // Source 9 opens the entry as the Home list does, so the view is recorded, unlike an entry
        // opened from History with source 2.
        main.showDescription(id, 9);
        idle();
    }

    private RecyclerView list() {
        return PageHistory.newInstance().requireView().findViewById(R.id.list_history_list);
    }

    /** The rows on screen as "title count". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // Only child views that have been laid out are read, so the list reflects what is on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.dict_item_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.dict_item_view)).getText());
        }
        return rows;
    }

    private String title(int id) {
        return store.getItem(id).title;
    }

    private Menu menu() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int menuItemId) {
        menu().performIdentifierAction(menuItemId, 0);
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The page's open action mode (the selection's contextual bar), or null. */
    private static ActionMode actionMode() throws Exception {
        // Reads the page's private mActionMode by reflection; it is null when no selection is
        // open, which the delete and bookmark tests assert.
        Field mode = PageHistory.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(PageHistory.newInstance());
    }

    private static void act(int actionId) throws Exception {
        actionMode().getMenu().performIdentifierAction(actionId, 0);
        idle();
    }

    private List<Integer> storedIds() {
        List<Integer> ids = new ArrayList<>();
        // Ids of the history entries the store still holds, used to check that a clear or delete
        // reached the database.
        for (DictItem item : store.getHistoryV2(0, 0)) ids.add(item.id);
        return ids;
    }

    @Test
    public void aViewedEntryShowsAtOnceOnTopWithItsCount() {
        // A view three days old: "clear hour" and "clear day" leave it alone, and only "clear all"
        // removes it.
        store.addHistory(3, now - 3 * 24 * HOUR);
        openHistory();
        assertEquals(List.of(title(3) + " 1"), rows());

        view(5);
        // Two views of entry 5 show up as one row with count 2, placed above the older entry
        // without reopening the page.
        view(5);
        assertEquals(List.of(title(5) + " 2", title(3) + " 1"), rows());
    }

    @Test
    public void sortingByCountPutsTheMostViewedFirst() {
        // Entry 4 gets three views 5 hours ago, entry 6 two views 4 hours ago, and entry 2 one
        // view 3 hours ago, so the default newest-first order is exactly the reverse of the order
        // by count.
        for (int i = 0; i < 3; i++) store.addHistory(4, now - 5 * HOUR);
        for (int i = 0; i < 2; i++) store.addHistory(6, now - 4 * HOUR);
        store.addHistory(2, now - 3 * HOUR);
        openHistory();
        assertEquals(List.of(title(2) + " 1", title(6) + " 2", title(4) + " 3"), rows());

        select(R.id.menu_history_sort_by_count_desc);
        assertEquals(List.of(title(4) + " 3", title(6) + " 2", title(2) + " 1"), rows());
    }

    @Test
    public void clearingTheLastHourThenDayRemovesOnlyTheViewsOfThatTime() {
        store.addHistory(3, now - 3 * 24 * HOUR);
        store.addHistory(4, now - 2 * HOUR);
        openHistory();
        // Entry 5 is viewed now, so the list holds views from now, 2 hours ago and 3 days ago.
        view(5);
        assertEquals(3, rows().size());

        select(R.id.menu_history_clear_items_hour);
        confirm();
        // Clearing the last hour removes only the view of 5; the 2-hour-old view of 4 is still
        // listed.
        assertEquals(List.of(title(4) + " 1", title(3) + " 1"), rows());

        select(R.id.menu_history_clear_items_day);
        confirm();
        // Clearing the last day then removes 4, and entry 3, three days old, is the only one left
        // on screen and in the store.
        assertEquals(List.of(title(3) + " 1"), rows());
        assertEquals(List.of(3), storedIds());

        select(R.id.menu_history_clear_items_all);
        confirm();
        assertTrue(rows().isEmpty());
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void withRecordingOffAViewAddsNothingUntilItIsTurnedOnAgain() {
        openHistory();
        View banner = PageHistory.newInstance().requireView().findViewById(R.id.status_layout);
        ((SwitchCompat) menu().findItem(R.id.menu_history_status).getActionView().findViewById(R.id.history_status)).setChecked(false);
        assertFalse(Configuration.getHistoryStatus(main));
        assertEquals(View.VISIBLE, banner.getVisibility());
        view(5);
        assertTrue(storedIds().isEmpty());
        assertTrue(rows().isEmpty());

        ((SwitchCompat) banner.findViewById(R.id.status_layout_switch)).setChecked(true);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        view(5);
        assertEquals(List.of(title(5) + " 1"), rows());
        assertEquals(List.of(5), storedIds());
    }

    @Test
    public void deletingSelectedRowsRemovesThem() throws Exception {
        // Views 3, 2 and 1 hours old put the rows in the order 6, 4, 3, so children 0 and 1 are
        // entries 6 and 4.
        store.addHistory(3, now - 3 * HOUR);
        store.addHistory(4, now - 2 * HOUR);
        store.addHistory(6, now - HOUR);
        openHistory();
        list().getChildAt(0).performLongClick();
        list().getChildAt(1).findViewById(R.id.item_checkbox_layout).performClick();
        idle();

        // Deleting asks for confirmation, and once confirmed the action mode closes.
        act(R.id.action_mode_delete);
        confirm();
        assertEquals(List.of(title(3) + " 1"), rows());
        assertEquals(List.of(3), storedIds());
        assertNull(actionMode());
    }

    @Test
    public void selectedRowsAreHandedOnToABookmarkFolder() throws Exception {
        store.addHistory(3, now - 2 * HOUR);
        store.addHistory(4, now - HOUR);
        openHistory();
        list().getChildAt(0).performLongClick();
        list().getChildAt(1).findViewById(R.id.item_checkbox_layout).performClick();
        // Children 0 and 1 are entries 4 and 3, and both are handed to the bookmark dialog.
        act(R.id.action_mode_bookmark);
        View dialog = ((BookmarkManager) main.getBookmarkManagerView()).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText("Fruit");
        // button2 saves the folder under the typed name "Fruit".
        dialog.findViewById(R.id.button2).performClick();
        idle();
        // The first folder that holds entry 3 contains two entries, so entry 4 went into the same
        // folder.
        assertEquals(2, store.getBookmarkItems(store.getItemBookmarks(3).get(0).id).size());
        assertNull(actionMode());
    }

    @Test
    public void tappingARowAsksTheHostToShowItsEntry() {
        store.addHistory(3, now - HOUR);
        // The source is set to 1 first, so reading 2 afterwards shows that the tap changed it.
        Configuration.setLastDescriptionSource(context, 1);
        openHistory();
        list().getChildAt(0).performClick();
        idle();
        assertEquals(2, Configuration.getLastDescriptionSource(main));
        PageDescription description = (PageDescription) main.getSupportFragmentManager().findFragmentByTag("description");
        assertEquals(title(3), ((TextView) description.requireView().findViewById(R.id.item_title)).getText().toString());
        // an entry opened from here is not counted again
        assertEquals(List.of(title(3) + " 1"), rows());
    }

    @Test
    public void historyClearedInTheSettingsLeavesTheListOnReturn() {
        store.addHistory(3, now - HOUR);
        openHistory();
        assertEquals(1, rows().size());

        controller.pause();
        store.clearHistory();
        // The test does what the settings screen would do while the page is paused: it clears the
        // store and sets KEY_UPDATE_HISTORY_CONTENT, and the page must reload when it resumes.
        PreferenceStore.getFlagPreferences(main).edit().putBoolean(Configuration.KEY_UPDATE_HISTORY_CONTENT, true).commit();
        controller.resume();
        idle();
        assertTrue(rows().isEmpty());
        // result_layout becomes visible once the reloaded list is empty.
        assertEquals(View.VISIBLE, PageHistory.newInstance().requireView().findViewById(R.id.result_layout).getVisibility());
    }

    @Test
    public void theListIsHandedOnToTraining() {
        store.addHistory(3, now - 2 * HOUR);
        store.addHistory(4, now - HOUR);
        openHistory();
        select(R.id.menu_history_training);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.set_count)).setText("2");
        dialog.findViewById(R.id.button1).performClick();
        idle();
        Fragment player = main.getSupportFragmentManager().findFragmentById(R.id.dialog_frame);
        // The player in R.id.dialog_frame starts at card 1 of 2.
        assertEquals("1/2", ((TextView) player.requireView().findViewById(R.id.progress_count)).getText().toString());
    }
}
