/*
 * Drives the Search tab of MainActivity against the sample English-German dictionary on a 400 by
 * 900 dp screen. open finishes the previous page instance, starts the activity (optionally with a
 * shared intent) and waits until the result list has its adapter. Results, paging and category
 * lists load on other threads, so most checks go through expectRows, which pumps the main looper
 * until the row titles match. If they never match, it fails with a readable diff. Category mode
 * and the search sources live in static state, so they are set by reflection and reset after each
 * test.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.pages.PageSearch;
import com.bravolor.model.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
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
        // A shared intent is pointed at the same activity component as the normal launch intent,
        // so it keeps its own action and extras.
        if (shared != null) next = shared.setComponent(next.getComponent());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The adapter is set once the page has built its first list.
        idleUntil(() -> list().getAdapter() != null);
        return main;
    }

    @After
    public void resetSettings() throws Exception {
        // Removes any forced category mode and resets the search source generator, so sources
        // chosen in the settings tests do not carry into the next test.
        setCategoryMode(null);
        WordGenerator.SearchSourceGenerator.reset();
    }

    /** Category mode is fixed by the dictionary's resources (off here); its cached value decides. */
    private static void setCategoryMode(Boolean on) throws Exception {
        // isCategoryModeEnabled receives the requested value, null included, while the other three
        // fields are set to null, so none of them keeps a value from before the change.
        for (String name : new String[]{"isCategoryModeEnabled", "showAlphabet", "showRecentSearches", "isSupportRecentSearches"}) {
            Field field = Configuration.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("isCategoryModeEnabled") ? on : null);
        }
    }

    /**
     * Up to 300 rounds, each with 50 ms of looper time plus a real 10 ms sleep, giving 15 s of
     * looper time in all before it throws.
     */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Lets the next-page load that each new list starts on its own thread read its offset before
     * the test moves on, as a user's pause would.
     */
    private void settle() throws InterruptedException {
        // A fixed real-time wait, because the load runs off the main looper; the idle then runs
        // whatever it posted back.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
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
        // Only rows the list has laid out are read, so the titles are the ones on screen.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            TextView title = row.findViewById(R.id.dict_item_title);
            // Category rows have no dict_item_title and use cat_title instead.
            if (title == null) title = row.findViewById(R.id.cat_title);
            String recent = row.findViewById(R.id.dict_item_date) != null ? " (recent)" : "";
            // Only the text before the first double space is kept, and a row with a date view is
            // marked as a recent search, giving for example "cat (recent)".
            titles.add(title.getText().toString().split(" {2}")[0] + recent);
        }
        return titles;
    }

    private void expectRows(String... titles) throws InterruptedException {
        List<String> expected = Arrays.asList(titles);
        // idleUntil throws after its time runs out; assertEquals then fails with the expected and
        // actual lists instead of a bare "timed out".
        try {
            idleUntil(() -> rows().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows());
        }
    }

    private Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Dialog dialog(String tag) {
        // Lets a pending show transaction commit; otherwise findFragmentByTag could come back
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Presses the positive button of the most recent dialog, so it must follow the action that
     * opened the confirmation.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A word added by the user (no category). */
    private void addWord(String title) {
        DictItem word = new DictItem();
        word.title = title;
        // The description is built from the title's length, for example "a word of 5 letters" for
        // zebra, and addItem is expected to report success.
        word.description = "a word of " + title.length() + " letters";
        assertTrue(DatabaseHelper.newInstance(main, null).addItem(word));
    }

    private void chooseLanguage(int row) throws InterruptedException {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_language_switcher).getActionView().performClick();
        // The switcher's action view opens a popup window, and the row id picks the language
        // inside it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
    }

    @Test
    public void aPrefixListsTheEntriesOfTheChosenLanguage() throws Exception {
        open(null);
        box().setText("apr");
        // With both languages searched, English matches come before German ones; language 1 keeps
        // only the English rows, and language 2 only the German rows.
        expectRows("apricot", "April", "Aprikose", "April");
        chooseLanguage(R.id.toolbar_lang_layout_1);
        expectRows("apricot", "April");
        chooseLanguage(R.id.toolbar_lang_layout_2);
        expectRows("Aprikose", "April");
    }

    @Test
    public void aLongListPagesInMoreRowsOnScroll() throws Exception {
        open(null);
        // The titles zz000 to zz149 all match the prefix "zz".
        for (int i = 0; i < 150; i++) addWord(String.format("zz%03d", i));
        box().setText("zz");
        // The first load is expected to hold at least 100 rows. Scrolling to row 99, near its end,
        // is expected to load the rest and bring the count to all 150.
        idleUntil(() -> list().getAdapter().getItemCount() >= 100);
        list().scrollToPosition(99);
        idleUntil(() -> list().getAdapter().getItemCount() == 150);
    }

    @Test
    public void aCategoryOpensItsSubCategoriesThenItsWordsAndBackReturns() throws Exception {
        // Set before open, so the page starts in category mode showing the top-level categories.
        setCategoryMode(true);
        open(null);
        expectRows("Food", "Nature", "Home", "Time");
        list().getChildAt(0).performClick();
        expectRows("Fruit", "Vegetables", "Drinks");
        // The activity title follows the opened category and is expected to return to Search at
        // the top level.
        assertEquals("Food", main.getTitle().toString());
        list().getChildAt(0).performClick();
        // Only the first three words are compared, because more rows keep arriving from the
        // next-page load.
        idleUntil(() -> rows().size() > 3 && rows().subList(0, 3).equals(Arrays.asList("apple", "apricot", "banana")));
        settle();
        main.onBackPressed();
        expectRows("Fruit", "Vegetables", "Drinks");
        settle();
        main.onBackPressed();
        expectRows("Food", "Nature", "Home", "Time");
        assertEquals("Search", main.getTitle().toString());
    }

    @Test
    public void sharedTextIsSearchedOnTheSearchTab() throws Exception {
        // Start page 9 is set so the test shows that shared text overrides it and opens page 1.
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
            // Broadcasts sent by this page itself are ignored, so only adds from other pages are
            // counted.
            if (sender != getFragmentId()) favorites.add(item.id);
        }
    }

    @Test
    public void selectedResultsBecomeFavoritesAndTheOtherPagesAreTold() throws Exception {
        open(null);
        OtherPage other = new OtherPage();
        // commitNow adds the recorder at once, before the favorite action is broadcast.
        main.getSupportFragmentManager().beginTransaction().add(other, "other").commitNow();
        box().setText("apr");
        expectRows("apricot", "April", "Aprikose", "April");
        // The long click starts selection with row 0, and the checkbox of row 2 becomes visible
        // only after selection mode redraws the rows.
        list().getChildAt(0).performLongClick();
        idleUntil(() -> list().getChildAt(2).findViewById(R.id.item_checkbox_layout).getVisibility() == View.VISIBLE);
        list().getChildAt(2).findViewById(R.id.item_checkbox_layout).performClick();
        // The ActionMode is held by the AppCompat delegate, so its private field is read; its
        // title is the count of selected rows.
        ActionMode mode = (ActionMode) field(main.getDelegate(), "mActionMode");
        assertEquals("2", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_mode_favorite, 0);
        // The favorite update runs off the main looper, so the test waits until both broadcasts
        // arrive.
        idleUntil(() -> other.favorites.size() == 2);
        assertTrue(other.favorites.containsAll(Arrays.asList(3, 50)));
        DatabaseHelper db = DatabaseHelper.newInstance(main, null);
        assertEquals(1, db.getItem(3, false, false).favorite);
        assertEquals(1, db.getItem(50, false, false).favorite);
        // Entry 4 was not selected and is expected to stay unfavorited.
        assertEquals(0, db.getItem(4, false, false).favorite);
    }

    @Test
    public void tappingAResultAsksTheHostForItsDescription() throws Exception {
        open(null);
        // Set to 3 first, so the change to 1 shows that the tap went through the host, which is
        // also expected to store the search keyword.
        Configuration.setLastDescriptionSource(main, 3);
        box().setText("cherry");
        expectRows("cherry");
        list().getChildAt(0).performClick();
        assertTrue(main.getDescriptionViewVisibility());
        assertEquals(1, Configuration.getLastDescriptionSource(main));
        assertEquals("cherry", Configuration.getLastSearchKeyword(main));
    }

    @Test
    public void anEmptyBoxShowsTheRecentSearchesOnceHistoryIsKeptAndOneCanBeRemoved() throws Exception {
        open(null);
        box().setText("cat");
        expectRows("cat");
        // Entry 13 is put into the history directly, without opening it.
        DatabaseHelper.newInstance(main, null).updateHistory(13);
        // With text in the box, the right button clears it. An empty box shows recent searches
        // only while history is on, so no rows are expected yet.
        main.findViewById(R.id.main_search_box_right_button).performClick();
        expectRows();
        View historySwitch = main.findViewById(R.id.recent_searches_status_switch);
        assertEquals(View.VISIBLE, historySwitch.getVisibility());
        settle();
        // Turning history on is expected to list the saved entry, marked as recent by its date
        // view.
        historySwitch.performClick();
        assertTrue(Configuration.getHistoryStatus(main));
        expectRows("cat (recent)");
        assertEquals(View.VISIBLE, main.findViewById(R.id.recent_searches_view).getVisibility());
        // The delete control of a recent row asks for confirmation; once it is confirmed, the
        // history table is expected to be empty.
        list().getChildAt(0).findViewById(R.id.delete_favorite_layout).performClick();
        confirm();
        expectRows();
        assertTrue(DatabaseHelper.newInstance(main, null).getHistoryV2(0, 0).isEmpty());
    }

    @Test
    public void aVoiceResultFillsTheBox() throws Exception {
        open(null);
        // Language type 0 is expected to ask the recognizer for "en-US".
        Configuration.setPrimaryLanguageType(main, 0);
        // With the box empty, the same right button is expected to start speech recognition for a
        // result.
        main.findViewById(R.id.main_search_box_right_button).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("pear", "bear"));
        // Two candidates come back, and only the first one, "pear", is expected in the box.
        shadowOf(main).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("pear", box().getText().toString());
        expectRows("pear");
    }

    @Test
    public void clipboardWordsArePastedIntoTheBox() throws Exception {
        open(null);
        View paste = main.findViewById(R.id.main_search_box_paste_button);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "The cat,\nthe dog!"));
        shadowOf(Looper.getMainLooper()).idle();
        // The paste button is expected to appear once the clipboard holds text.
        assertEquals(View.VISIBLE, paste.getVisibility());
        paste.performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The clip is expected to split into four words without punctuation or line breaks: The,
        // cat, the, dog; so index 3 picks "dog".
        assertEquals(4, chooser.getListView().getCount());
        shadowOf(chooser.getListView()).performItemClick(3);
        assertEquals("dog", box().getText().toString());
        expectRows("dog");
    }

    @Test
    public void anExistingWordOpensItsEditorWhoseDeleteDropsItFromTheList() throws Exception {
        open(null);
        addWord("zebra");
        box().setText("zebra");
        expectRows("zebra");
        shadowOf(main).clickMenuItem(R.id.menu_add_new_word);
        Dialog add = dialog("edit_dialog");
        ((EditText) add.findViewById(R.id.edit_title)).setText("zebra");
        ((EditText) add.findViewById(R.id.edit_description)).setText("again");
        // The title already exists, so button2 and the confirmation are expected to close this
        // dialog and open a new editor for the existing word.
        add.findViewById(R.id.button2).performClick();
        confirm();
        assertTrue(!add.isShowing());
        Dialog edit = dialog("edit_dialog");
        assertTrue(edit != add && edit.isShowing());
        // In that editor, button3 and its confirmation are expected to delete zebra, leaving no
        // rows for the query.
        edit.findViewById(R.id.button3).performClick();
        confirm();
        expectRows();
    }

    @Test
    public void theOtherActionsHandTheSelectionToTheirDialogs() throws Exception {
        open(null);
        box().setText("cherry");
        expectRows("cherry");
        list().getChildAt(0).performLongClick();
        ActionMode mode = (ActionMode) field(main.getDelegate(), "mActionMode");
        // All three actions run before a single idle, so their dialogs are expected to be added
        // together under their tags.
        for (int action : new int[]{R.id.action_mode_bookmark, R.id.action_mode_tts, R.id.action_mode_export})
            mode.getMenu().performIdentifierAction(action, 0);
        shadowOf(Looper.getMainLooper()).idle();
        for (String tag : new String[]{"bookmark_dialog", "tts_dialog", "export_dialog"})
            assertNotNull(tag, main.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void searchSettingsLimitTheSearchToTheChosenSourcesUntilReset() throws Exception {
        open(null);
        // Entry 33 is made a favorite so that a favorites-only search has a known hit.
        DatabaseHelper.newInstance(main, null).updateFavorite(33, true);
        main.findViewById(R.id.main_search_setting_button).performClick();
        Dialog settings = dialog("search_settings_dialog");
        // Clicking all_layout unticks "all", favorite_layout makes favorites the only source, and
        // button2 applies the change.
        settings.findViewById(R.id.all_layout).performClick();
        settings.findViewById(R.id.favorite_layout).performClick();
        settings.findViewById(R.id.button2).performClick();
        box().setText("pe");
        // "pe" then finds only the favorite; after button1 in the reopened dialog, the full search
        // is expected to find "pea" as well.
        expectRows("pear");
        main.findViewById(R.id.main_search_setting_button).performClick();
        settings = dialog("search_settings_dialog");
        assertTrue(!((android.widget.CheckBox) settings.findViewById(R.id.all_checkbox)).isChecked());
        assertTrue(((android.widget.CheckBox) settings.findViewById(R.id.favorite_checkbox)).isChecked());
        assertTrue(!((android.widget.CheckBox) settings.findViewById(R.id.bookmark_checkbox)).isChecked());
        settings.findViewById(R.id.button1).performClick();
        expectRows("pea", "pear");
    }

    @Test
    public void theSpecialCharacterRowTypesAndTheMatchChipResets() throws Exception {
        open(null);
        main.findViewById(R.id.main_search_setting_button).performClick();
        Dialog settings = dialog("search_settings_dialog");
        // Ticking the keyboard box shows the special-character row, and the end-with radio makes
        // matches end with the typed text.
        settings.findViewById(R.id.keyboard_checkbox).performClick();
        settings.findViewById(R.id.end_with_radio_button).performClick();
        settings.findViewById(R.id.button2).performClick();
        ViewGroup keys = (ViewGroup) ((ViewGroup) main.findViewById(R.id.search_settings_keyboard_scrollview)).getChildAt(0);
        // Each key is a card inside the scroll view's first child, and the third key is expected
        // to type "ü" into the box.
        keys.getChildAt(2).findViewById(R.id.keyboard_cardview).performClick();
        assertEquals("ü", box().getText().toString());
        box().setText("ar");
        // "ar" is now expected to match only the words ending in it.
        expectRows("bear", "pear", "year");
        View chip = main.findViewById(R.id.search_settings_match_criteria_layout);
        assertEquals(View.VISIBLE, chip.getVisibility());
        // The chip's reset button is expected to clear the match setting and, with it, the rows
        // shown.
        main.findViewById(R.id.search_settings_match_criteria_reset_button).performClick();
        expectRows();
        assertEquals(View.GONE, chip.getVisibility());
    }

    @Test
    public void aCategoryChosenInTheSearchSettingsLimitsTheSearchToItsWords() throws Exception {
        setCategoryMode(true);
        open(null);
        main.findViewById(R.id.main_search_setting_button).performClick();
        Dialog settings = dialog("search_settings_dialog");
        settings.findViewById(R.id.all_layout).performClick();
        // all_layout unticks "all", the category box is ticked, and category_layout opens the
        // popup menu held in the dialog fragment's categoryMenu field.
        settings.findViewById(R.id.category_checkbox).performClick();
        settings.findViewById(R.id.category_layout).performClick();
        // Menu item id 5 is expected to be the category the dialog names "Nature".
        Object manager = main.getSupportFragmentManager().findFragmentByTag("search_settings_dialog");
        ((PopupMenu) field(manager, "categoryMenu")).getMenu().performIdentifierAction(5, 0);
        assertEquals("Nature", ((TextView) settings.findViewById(R.id.category_selected_details)).getText().toString());
        settings.findViewById(R.id.button2).performClick();
        box().setText("b");
        // Only words of that category starting with "b" are expected, in both languages.
        expectRows("bear", "bird", "Bär");
    }

    @Test
    public void theDescriptionsCategoryOpensOnTheSearchTab() throws Exception {
        setCategoryMode(true);
        open(null);
        // The test moves to page 9 first, so showing a category must switch back to the Search
        // tab.
        main.gotoTab(9);
        // Category 5 is looked up among the top-level categories and handed to the host, the way
        // the description would.
        for (DictItem category : DatabaseHelper.newInstance(main, null).getCategories(CategoryItem.root()))
            if (category.id == 5) main.showCategoryItems((CategoryItem) category);
        assertEquals(1, main.getCurrentPageId());
        // Its subcategories are expected in the list, with the category's name as the activity
        // title.
        expectRows("Animals", "Weather");
        assertEquals("Nature", main.getTitle().toString());
    }
}
