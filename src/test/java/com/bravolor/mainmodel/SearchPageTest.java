package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.pages.PageSearch;
import com.bravolor.model.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Search tab (page 1, the start page) of MainActivity over the sample English-German dictionary. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class SearchPageTest {

    private MainActivity main;

    private MainActivity open(Intent shared) throws Exception {
        PageSearch.finish(); // the page is one instance until its activity finishes
        Intent next = StartTest.launch(new Intent());
        if (shared != null) next = shared.setComponent(next.getComponent());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleUntil(() -> list().getAdapter() != null);
        return main;
    }

    @After
    public void categoryModeOff() throws Exception {
        setCategoryMode(null);
    }

    /** Category mode is fixed by the dictionary's resources (off here); its cached value decides. */
    private static void setCategoryMode(Boolean on) throws Exception {
        for (String name : new String[]{"isCategoryModeEnabled", "showAlphabet", "showRecentSearches", "isSupportRecentSearches"}) {
            Field field = Configuration.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("isCategoryModeEnabled") ? on : null);
        }
    }

    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private RecyclerView list() {
        return main.findViewById(R.id.page_search_recycler_view);
    }

    private EditText box() {
        return main.findViewById(R.id.main_search_edit_text);
    }

    /** The titles of the rows shown (entries, recent searches and categories). */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            TextView title = row.findViewById(R.id.dict_item_title);
            if (title == null) title = row.findViewById(R.id.cat_title);
            titles.add(title.getText().toString().split(" {2}")[0]);
        }
        return titles;
    }

    private void expectRows(String... titles) throws InterruptedException {
        List<String> expected = Arrays.asList(titles);
        try {
            idleUntil(() -> rows().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows());
        }
    }

    private void chooseLanguage(int row) throws InterruptedException {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_language_switcher).getActionView().performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
    }

    @Test
    public void aPrefixListsTheEntriesOfTheChosenLanguage() throws Exception {
        open(null);
        box().setText("apr");
        expectRows("apricot", "April", "Aprikose", "April");
        chooseLanguage(R.id.toolbar_lang_layout_1);
        expectRows("apricot", "April");
        chooseLanguage(R.id.toolbar_lang_layout_2);
        expectRows("Aprikose", "April");
    }

    @Test
    public void aLongListPagesInMoreRowsOnScroll() throws Exception {
        open(null);
        DatabaseHelper db = DatabaseHelper.newInstance(main, null);
        for (int i = 0; i < 150; i++) {
            DictItem word = new DictItem();
            word.title = String.format("zz%03d", i);
            word.description = "word " + i;
            assertTrue(db.addItem(word));
        }
        box().setText("zz");
        idleUntil(() -> list().getAdapter().getItemCount() >= 100);
        list().scrollToPosition(99);
        idleUntil(() -> list().getAdapter().getItemCount() == 150);
    }

    @Test
    public void aCategoryOpensItsSubCategoriesThenItsWordsAndBackReturns() throws Exception {
        setCategoryMode(true);
        open(null);
        expectRows("Food", "Nature", "Home", "Time");
        list().getChildAt(0).performClick();
        expectRows("Fruit", "Vegetables", "Drinks");
        assertEquals("Food", main.getTitle().toString());
        list().getChildAt(0).performClick();
        idleUntil(() -> rows().size() > 3 && rows().subList(0, 3).equals(Arrays.asList("apple", "apricot", "banana")));
        main.onBackPressed();
        expectRows("Fruit", "Vegetables", "Drinks");
        main.onBackPressed();
        expectRows("Food", "Nature", "Home", "Time");
        assertEquals("Search", main.getTitle().toString());
    }

    @Test
    public void sharedTextIsSearchedOnTheSearchTab() throws Exception {
        Configuration.setDefaultStartPage(RuntimeEnvironment.getApplication(), 9);
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "cherry"));
        assertEquals(1, main.getCurrentPageId());
        assertEquals("cherry", box().getText().toString());
        expectRows("cherry");
    }

    /** Records what the host tells the other pages. */
    public static class OtherPage extends FragmentConnection {
        final List<Integer> favorites = new ArrayList<>();

        @Override
        public int getFragmentId() {
            return 3;
        }

        @Override
        public void addFavorite(int sender, DictItem item) {
            if (sender != getFragmentId()) favorites.add(item.id);
        }
    }

    @Test
    public void selectedResultsBecomeFavoritesAndTheOtherPagesAreTold() throws Exception {
        open(null);
        OtherPage other = new OtherPage();
        main.getSupportFragmentManager().beginTransaction().add(other, "other").commitNow();
        box().setText("apr");
        expectRows("apricot", "April", "Aprikose", "April");
        list().getChildAt(0).performLongClick();
        idleUntil(() -> list().getChildAt(2).findViewById(R.id.item_checkbox_layout).getVisibility() == View.VISIBLE);
        list().getChildAt(2).findViewById(R.id.item_checkbox_layout).performClick();
        Field field = main.getDelegate().getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(main.getDelegate());
        assertEquals("2", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_mode_favorite, 0);
        idleUntil(() -> other.favorites.size() == 2);
        assertTrue(other.favorites.containsAll(Arrays.asList(3, 50)));
        DatabaseHelper db = DatabaseHelper.newInstance(main, null);
        assertEquals(1, db.getItem(3, false, false).favorite);
        assertEquals(1, db.getItem(50, false, false).favorite);
        assertEquals(0, db.getItem(4, false, false).favorite);
    }

    @Test
    public void tappingAResultAsksTheHostForItsDescription() throws Exception {
        open(null);
        Configuration.setLastDescriptionSource(main, 3);
        box().setText("cherry");
        expectRows("cherry");
        list().getChildAt(0).performClick();
        assertEquals(1, Configuration.getLastDescriptionSource(main));
        assertEquals("cherry", Configuration.getLastSearchKeyword(main));
    }

    @Test
    public void anEmptyBoxShowsTheRecentSearchesOnceHistoryIsKept() throws Exception {
        open(null);
        View recent = main.findViewById(R.id.recent_searches_view);
        main.findViewById(R.id.recent_searches_status_switch).performClick();
        assertTrue(Configuration.getHistoryStatus(main));
        box().setText("cat");
        expectRows("cat");
        DatabaseHelper.newInstance(main, null).updateHistory(13);
        main.findViewById(R.id.main_search_box_right_button).performClick();
        expectRows("cat");
        assertNotNull(list().getChildAt(0).findViewById(R.id.dict_item_date));
        assertEquals(View.VISIBLE, recent.getVisibility());
    }
}
