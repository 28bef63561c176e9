/*
 * Robolectric tests of the Favorites tab. Before each test, entries 5, 1 and 12 are marked as
 * favourites, MainActivity is started, a Recorder fragment is added, and the tab whose text
 * matches the Favorites title is selected. Tests act on rows, the selection action bar, the
 * toolbar menu and confirmation dialogs. They then compare the titles shown, the ids in the store,
 * and the calls the favourites page sent to the other pages. list() measures and lays out the
 * RecyclerView so that its rows have view holders, and waitForTitles polls the main looper until
 * the page's worker threads have delivered the expected rows.
 */
package com.bravolor.mainmodel.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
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
import java.util.ArrayList;
import java.util.List;

/** The Favorites tab (3) on the sample dictionary with banana, apple and carrot marked, in that order. */
@RunWith(RobolectricTestRunner.class)
public class PageFavoriteTest {
    private DatabaseHelper store;
    /**
     * The controller is kept so that the teardown can run the activity through pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private final Recorder others = new Recorder();

    /** Another page of the host: it records what the favourites page tells the others. */
    public static class Recorder extends FragmentConnection {
        /**
         * Each call adds one line, with the sender before the item id, in the order the calls
         * arrive.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public int getFragmentId() {
            return 2;
        }

        @Override
        public void deleteFavorite(int sender, int itemId) {
            events.add("delete " + sender + " " + itemId);
        }

        @Override
        public void clearFavorites(int sender) {
            events.add("clear " + sender);
        }
    }

    @Before
    public void startOnTheFavoritesTab() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        StartTest.installDictionary(context);
        // PageFavorite.finish() runs before the new activity is built; later,
        // PageFavorite.newInstance() is how the tests reach the page on screen.
        PageFavorite.finish();
        store = DatabaseHelper.newInstance(context, null);
        // The marking order 5, 1, 12 makes the newest-first list show carrot (12), apple (1),
        // banana (5).
        for (int id : new int[]{5, 1, 12}) store.updateFavorite(id, true);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.getSupportFragmentManager().beginTransaction().add(others, "others").commitNow();
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab is found by its text, not by its index.
            if (main.getString(R.string.nav_favorite_title).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        waitForTitles(asList("carrot", "apple", "banana"));
        assertEquals(3, main.getCurrentPageId());
    }

    @After
    public void closeTheApp() {
        main.finish();
        // The activity is finished first, and then the controller completes its lifecycle so that
        // it does not outlive the test.
        controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        RecyclerView list = PageFavorite.newInstance().getView().findViewById(R.id.recycler_view);
        // Measuring and laying out at an exact 1080 × 1920 makes the RecyclerView bind rows, so
        // findViewHolderForAdapterPosition can return a holder for each position on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // Returns an empty list while the page has no adapter yet, so waitForTitles can start
        // polling before the page has loaded.
        if (list.getAdapter() == null) return titles;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(i).findViewById(R.id.favorite_item_title)).getText().toString());
        return titles;
    }

    /** The page loads on worker threads and hands the rows to the main thread. */
    private void waitForTitles(List<String> expected) {
        // Up to 400 rounds of idling the looper and sleeping 10 ms; the final assertEquals then
        // reports both lists if they still differ.
        for (int i = 0; i < 400 && !expected.equals(titles()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(expected, titles());
    }

    private List<Integer> stored() {
        // Store order is newest first as well: after apple is removed, the result is [12, 5].
        return store.getFavoriteItemsId(-1, 0);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles after the click so that whatever the page posts in response has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu toolbarMenu() {
        // Idles first so that the toolbar menu belongs to the current page.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** The menu of the action bar that selecting rows opens. */
    private static Menu actionModeMenu(View view) {
        // A depth-first walk from the given view that accepts only an ActionMenuView holding the
        // delete action, which tells the selection bar apart from the toolbar's own menu; it
        // returns null if none is found.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.action_mode_delete) != null)
            return ((ActionMenuView) view).getMenu();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionModeMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) return menu;
        }
        return null;
    }

    @Test
    public void aFavouriteAddedInTheDescriptionShowsOnTop() {
        // The store is updated first, and then the host relays the add with sender 4, as the
        // description panel does, so the row appears without a reload.
        store.updateFavorite(3, true);
        main.addFavorite(4, new DictItem(3, "apricot", 0, 1));
        waitForTitles(asList("apricot", "carrot", "apple", "banana"));
        // result_layout, which is visible once the list has been cleared, stays INVISIBLE while
        // rows are shown.
        assertEquals(View.INVISIBLE, PageFavorite.newInstance().getView().findViewById(R.id.result_layout).getVisibility());
    }

    @Test
    public void aFavouriteChosenFromThePanelsOptionsMenuIsStoredAndOutlivesARefresh() {
        // Taking the favourite button off the toolbar puts the action into the panel's options
        // menu, and that menu is what this test uses.
        Configuration.setToolbarItemState(main, DescriptionToolbarHelper.ID_FAVORITE, false);
        DescriptionToolbarHelper.update(main);
        main.showDescription(3, 3);
        PageDescription panel = (PageDescription) main.getSupportFragmentManager().findFragmentByTag("description");
        // Idles until the panel has loaded its entry, since the options menu acts on
        // panel.dictItem.
        for (int i = 0; i < 400 && panel.dictItem == null; i++) shadowOf(Looper.getMainLooper()).idle();
        panel.requireView().findViewById(R.id.item_description_options).performClick();
        panel.optionsMenu.getMenu().performIdentifierAction(DescriptionToolbarHelper.ID_FAVORITE, 0);
        waitForTitles(asList("apricot", "carrot", "apple", "banana"));
        // The refresh reloads the list, so apricot still being on top shows that the favourite was
        // stored.
        toolbarMenu().performIdentifierAction(R.id.menu_favorite_renew, 0);
        waitForTitles(asList("apricot", "carrot", "apple", "banana"));
    }

    @Test
    public void removingTheSelectedFavouritesDropsThemHereAndInTheStoreAndTellsTheOthers() {
        // A long click on carrot starts the selection, and a tap on banana's check area adds it,
        // which leaves only apple unselected.
        row(0).performLongClick();
        row(2).findViewById(R.id.favorite_item_check_area).performClick();
        actionModeMenu(main.getWindow().getDecorView()).performIdentifierAction(R.id.action_mode_delete, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForTitles(asList("apple"));
        assertEquals(asList(1), stored());
        // The other pages are told about each removed id, 5 before 12, with the favourites page as
        // sender 3.
        assertEquals(asList("delete 3 5", "delete 3 12"), others.events);
    }

    @Test
    public void theHeartOfARowRemovesJustThatFavourite() {
        // Row 1 is apple (id 1); its remove button asks for confirmation and removes only that
        // row.
        row(1).findViewById(R.id.favorite_item_remove).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForTitles(asList("carrot", "banana"));
        assertEquals(asList(12, 5), stored());
        assertEquals(asList("delete 3 1"), others.events);
    }

    @Test
    public void aSelectedFavouriteAnotherScreenAlreadyDroppedStaysAsTheStoreHasItAgain() {
        // updateFavorite toggles: removing a row the store no longer holds adds it back (FAV_UPDATE)
        store.updateFavorite(5, false);
        // Row 2 is banana (id 5), which is still listed although the store has already dropped it.
        row(2).performLongClick();
        actionModeMenu(main.getWindow().getDecorView()).performIdentifierAction(R.id.action_mode_delete, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForTitles(asList("carrot", "apple", "banana"));
        assertTrue(stored().contains(5));
        // With the id back in the store, nothing is broadcast to the other pages.
        assertEquals(0, others.events.size());
    }

    @Test
    public void clearAllEmptiesThePageOnlyOnceConfirmed() {
        toolbarMenu().performIdentifierAction(R.id.menu_favorite_clear_items, 0);
        // The negative answer leaves all three rows in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(asList("carrot", "apple", "banana"), titles());

        toolbarMenu().performIdentifierAction(R.id.menu_favorite_clear_items, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The empty list is checked right after the positive answer, without waiting, so clearing
        // takes effect on the main thread.
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, PageFavorite.newInstance().getView().findViewById(R.id.result_layout).getVisibility());
        assertTrue(stored().isEmpty());
        assertEquals(asList("clear 3"), others.events);
    }

    @Test
    public void theChosenSortOrderIsApplied() {
        toolbarMenu().performIdentifierAction(R.id.menu_favorite_sort_by_name_asc, 0);
        waitForTitles(asList("apple", "banana", "carrot"));
        assertTrue(toolbarMenu().findItem(R.id.menu_favorite_sort_by_name_asc).isChecked());
        toolbarMenu().performIdentifierAction(R.id.menu_favorite_sort_by_date_asc, 0);
        // Oldest first by date matches the marking order 5, 1, 12: banana, apple, carrot.
        waitForTitles(asList("banana", "apple", "carrot"));
    }

    @Test
    public void tappingAFavouriteAsksTheHostToShowItsEntry() {
        row(1).performClick();
        // A tap on apple's row opens its entry with the Favorites tab, id 3, stored as the last
        // description source.
        assertEquals(3, Configuration.getLastDescriptionSource(main));
    }

    @Test
    public void theFavouritesGoOnToTrainingAndTheSelectedOnesToExport() {
        toolbarMenu().performIdentifierAction(R.id.menu_favorite_training, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("set_manager") instanceof com.bravolor.mainmodel.helper.training.Manager);
        // Row 1 is apple, so the export dialog receives id 1 as the first element of KEY_ID.
        row(1).performLongClick();
        actionModeMenu(main.getWindow().getDecorView()).performIdentifierAction(R.id.action_mode_export, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogExport export = (DialogExport) main.getSupportFragmentManager().findFragmentByTag("export_dialog");
        assertEquals(1, export.getArguments().getIntArray(DialogExport.KEY_ID)[0]);
    }
}
