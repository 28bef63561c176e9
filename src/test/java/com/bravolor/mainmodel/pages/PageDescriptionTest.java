/*
 * Robolectric tests that install the sample dictionary, start MainActivity and open entries in its
 * description panel, the fragment tagged "description", through main.showDescription. Each test
 * then works the panel's views, toolbar buttons, menus and dialogs, and checks three things: the
 * text the panel shows, the database read back through DatabaseHelper, and the calls the host
 * makes to all pages, which the Probe fragment records. The panel loads on worker threads, so
 * every step that reloads it is followed by await, which runs the main looper until the body is
 * filled. start must run before each test, and categoryModeOff resets a static flag afterwards so
 * that no test leaks it into the next.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.DescriptionToolbarManager;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.StartTest;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The description panel over MainActivity's tabs, on the sample dictionary (assets/database.sql). */
@RunWith(RobolectricTestRunner.class)
public class PageDescriptionTest {
    private Context context;
    private MainActivity main;
    /**
     * A fresh Probe comes with each test instance; start adds it to the host's fragment manager so
     * that the host's broadcasts reach it.
     */
    private final Probe probe = new Probe();

    /** A page that records what the host broadcasts to all pages. */
    public static class Probe extends FragmentConnection {
        /**
         * Each callback appends one space-separated line such as "favorite 4 3", in call order,
         * and tests look for the exact line with contains.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public int getFragmentId() {
            return 0;
        }

        /**
         * Records the sender before the item id, so opening entry 1 with recording on is expected
         * to add "history -1 1".
         */
        @Override
        public void addHistoryItem(int sender, HistoryItem item) {
            events.add("history " + sender + " " + item.id);
        }

        @Override
        public void addFavorite(int sender, DictItem item) {
            events.add("favorite " + sender + " " + item.id);
        }

        @Override
        public void deleteFavorite(int sender, int id) {
            events.add("unfavorite " + sender + " " + id);
        }

        /**
         * Only the category title is kept, because the test compares it with the name the panel
         * displays.
         */
        @Override
        public void showCategoryItems(int sender, CategoryItem category) {
            events.add("category " + category.title);
        }
    }

    @Before
    public void start() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The dictionary is installed before the activity is built so that the activity opens on
        // the sample data.
        StartTest.installDictionary(context);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DescriptionToolbarHelper.update(main);
        // commitNow attaches the probe synchronously, so it is already registered when a test
        // makes its first call.
        main.getSupportFragmentManager().beginTransaction().add(probe, "probe").commitNow();
    }

    @After
    public void categoryModeOff() throws Exception {
        // Passing null writes null back into the cached static flag, so the value set by
        // categoryMode(true) does not carry over into later tests in the same JVM.
        categoryMode(null);
    }

    private static void categoryMode(Boolean on) throws Exception {
        // Reaches the private static field of Configuration by reflection; the parameter is a
        // Boolean, so null can be stored as well as true or false.
        Field cache = Configuration.class.getDeclaredField("isCategoryModeEnabled");
        cache.setAccessible(true);
        cache.set(null, on);
    }

    /** Runs the main looper until done holds (the page loads on worker threads), then a little more. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds, each with 50 ms of looper time and 10 ms of real sleep so that
        // worker threads can finish; if done never holds, the loop just ends and the caller's
        // assertions report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Ten further rounds of 100 ms settle work that is posted after the condition first holds;
        // await(() -> true) relies on this tail alone.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private PageDescription page() {
        // Returns null once the panel has been closed, which the close and category tests assert.
        return (PageDescription) main.getSupportFragmentManager().findFragmentByTag("description");
    }

    private TextView body() {
        return page().requireView().findViewById(R.id.item_description);
    }

    private String title() {
        return ((TextView) page().requireView().findViewById(R.id.item_title)).getText().toString();
    }

    /** Opens an entry as a list of page sourcePage does and waits for its body. */
    private void open(int id, int sourcePage) throws InterruptedException {
        main.showDescription(id, sourcePage);
        // Waits on body length, so it also returns early if a previous entry's body is still
        // showing; awaitOtherEntry is used when the entry changes in place.
        await(() -> body().length() > 0);
    }

    /** Waits until the panel shows another entry than the one titled before. */
    private void awaitOtherEntry(String before) throws InterruptedException {
        // page() is checked first because the panel can be replaced while the next entry loads;
        // entries are told apart only by title.
        await(() -> page() != null && !before.equals(title()) && body().length() > 0);
    }

    /** The toolbar button with this id, scrolled into view. */
    private View toolbarButton(int id) {
        PageDescription page = page();
        // The position comes from the page's own toolbarItems list, the same order its
        // RecyclerView adapter uses.
        int position = page.toolbarItems.indexOf(DescriptionToolbarHelper.get(page.toolbarItems, id));
        RecyclerView toolbar = page.requireView().findViewById(R.id.toolbar_item_recycler_view);
        // The RecyclerView binds only rows in view, so the test scrolls and idles the looper
        // before asking for the view holder at that position.
        toolbar.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.toolbar_item_icon);
    }

    private void clickToolbar(int id) {
        // performClick returns true only when a click listener ran, so the assertion fails if the
        // button has no listener.
        assertTrue(toolbarButton(id).performClick());
    }

    private String text(int id) {
        // Reads the entry's title straight from the database, so the tests need no hard-coded
        // titles for ids they do not name.
        return DatabaseHelper.newInstance(context, null).getItem(id, false, false).title;
    }

    @Test
    public void openingAnEntryShowsItsTitleAndConvertedBodyOnceAndRecordsHistory() throws Exception {
        // Recording is switched on first; aLinkInTheBodyOpensTheLinkedEntry shows that it starts
        // off.
        Configuration.setHistoryStatus(main, true);
        // Source page 9 is the value PageHistoryTest uses to open an entry as the Home list does.
        open(1, 9);
        // the host tells the page when its entry animation ends, after the body was set
        page().descriptionViewAnimationFinished();
        await(() -> true);

        assertEquals("apple", title());
        String shown = body().getText().toString();
        assertTrue(shown, shown.contains("der Apfel") && shown.contains("see also: apple juice, pear"));
        // The body must come out converted: no leftover "[m" markup and no "<" tags.
        assertFalse(shown, shown.contains("[m") || shown.contains("<"));
        // The first and last index are equal only if "der Apfel" occurs exactly once, so the
        // animation callback must not add the body a second time.
        assertEquals(shown.indexOf("der Apfel"), shown.lastIndexOf("der Apfel"));
        assertEquals(1, DatabaseHelper.newInstance(context, null).getHistoryItemsId(0, 0, 0).size());
        // The probe shows that the host also broadcast the new history item to the other pages.
        assertTrue(probe.events.toString(), probe.events.contains("history -1 1"));
        // an entry opened from the History page is not recorded again
        open(2, 2);
        assertEquals(1, DatabaseHelper.newInstance(context, null).getHistoryItemsId(0, 0, 0).size());
    }

    @Test
    public void aLinkInTheBodyOpensTheLinkedEntry() throws Exception {
        open(1, 9);
        Spannable shown = (Spannable) body().getText();
        int at = shown.toString().indexOf("pear");
        // Takes the spans over the first character of "pear"; exactly one link is expected there.
        ClickableSpan[] links = shown.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, links.length);
        // links are drawn in the theme's link colour
        TextPaint paint = new TextPaint();
        links[0].updateDrawState(paint);
        assertEquals(Helper.getColorFromAttr(main, R.attr.colorAccent), paint.getColor());
        // Clicking the link with the body as its view opens the linked entry in the same panel.
        links[0].onClick(body());
        awaitOtherEntry("apple");
        assertEquals("pear", title());
        // history recording is off until the user turns it on
        assertTrue(DatabaseHelper.newInstance(context, null).getHistoryItemsId(0, 0, 0).isEmpty());
    }

    @Test
    public void nextAndPreviousStepThroughTheListTheEntryWasOpenedFrom() throws Exception {
        DatabaseHelper db = DatabaseHelper.newInstance(context, null);
        // updateFavorite is called in this order so that the newest-first list comes out as 1, 5,
        // 10.
        for (int id : new int[]{10, 5, 1}) db.updateFavorite(id, true);
        // the favourites list shows the newest first: 1, 5, 10
        open(5, 3);
        clickToolbar(DescriptionToolbarHelper.ID_NEXT);
        awaitOtherEntry(text(5));
        assertEquals(text(10), title());
        clickToolbar(DescriptionToolbarHelper.ID_PREVIOUS);
        awaitOtherEntry(text(10));
        clickToolbar(DescriptionToolbarHelper.ID_PREVIOUS);
        awaitOtherEntry(text(5));
        assertEquals(text(1), title());
    }

    @Test
    public void theOptionsMenuChangesTheFontSizeForLaterEntriesToo() throws Exception {
        open(1, 9);
        float size = body().getTextSize();
        // Clicking the options button builds optionsMenu, which the next line reads.
        page().requireView().findViewById(R.id.item_description_options).performClick();
        // the buttons that are not on the toolbar are offered in the options menu
        page().optionsMenu.getMenu().performIdentifierAction(DescriptionToolbarHelper.ID_TEXT_SIZE_INCREASE, 0);
        // One increase adds exactly 1 to the text size; the delta of 0.01 allows for float
        // rounding.
        assertEquals(size + 1, body().getTextSize(), 0.01);
        open(2, 9);
        // The bigger size is still applied after another entry opens, so the setting outlives the
        // entry.
        assertEquals(size + 1, body().getTextSize(), 0.01);
    }

    @Test
    public void resizeMaximizesAndMinimizesAndCloseHidesThePanel() throws Exception {
        open(1, 9);
        View panel = page().requireView();
        panel.findViewById(R.id.item_description_resize).performClick();
        assertTrue(main.isDescriptionViewMaximized());
        assertEquals(View.GONE, main.findViewById(R.id.app_bar).getVisibility());
        panel.findViewById(R.id.item_description_resize).performClick();
        assertFalse(main.isDescriptionViewMaximized());
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_bar).getVisibility());
        // Maximizes once more before closing, to show that closing from the maximized state still
        // brings back the app bar.
        panel.findViewById(R.id.item_description_resize).performClick();
        panel.findViewById(R.id.item_description_close).performClick();
        assertNull(page());
        assertEquals(View.GONE, main.findViewById(R.id.description_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_bar).getVisibility());
    }

    @Test
    public void theCategoryOfTheEntryIsShownAndOpensItsListInTheHost() throws Exception {
        // Forces the cached flag on, because entry 94's category row is checked here.
        categoryMode(true);
        open(94, 1);
        View category = page().requireView().findViewById(R.id.dict_item_category_layout);
        String name = ((TextView) page().requireView().findViewById(R.id.dict_item_category_title)).getText().toString();
        assertFalse(name.isEmpty());
        // A tap on the category broadcasts showCategoryItems with the category's title and then
        // closes the panel.
        category.performClick();
        assertTrue(probe.events.toString(), probe.events.contains("category " + name));
        assertNull(page());
    }

    @Test
    public void theFavoriteButtonTurnsTheFavoriteOnAndOffAndTellsThePages() throws Exception {
        open(3, 9);
        DatabaseHelper db = DatabaseHelper.newInstance(context, null);
        clickToolbar(DescriptionToolbarHelper.ID_FAVORITE);
        // The favorite column reads 1 after the first tap and 0 after the second, so the button
        // toggles it.
        assertEquals(1, db.getItem(3, false, false).favorite);
        // The panel reports itself as sender 4 both when it adds and when it removes the
        // favourite.
        assertTrue(probe.events.toString(), probe.events.contains("favorite 4 3"));
        clickToolbar(DescriptionToolbarHelper.ID_FAVORITE);
        assertEquals(0, db.getItem(3, false, false).favorite);
        assertTrue(probe.events.toString(), probe.events.contains("unfavorite 4 3"));
    }

    @Test
    public void copyPutsTheTextOfTheChosenCopyModeOnTheClipboard() throws Exception {
        open(1, 9);
        // A long click on the copy button opens a chooser of copy modes instead of copying.
        toolbarButton(DescriptionToolbarHelper.ID_CLIPBOARD).performLongClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH is passed as the list position, so that constant
        // must match its row index in the chooser.
        chooser.getListView().performItemClick(null, Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH, 0);
        clickToolbar(DescriptionToolbarHelper.ID_CLIPBOARD);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // In the "both" mode the clipboard holds the title, a newline and the body as displayed.
        assertEquals("apple\n" + body().getText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareOffersTheTitleAndTheDescription() throws Exception {
        open(1, 9);
        clickToolbar(DescriptionToolbarHelper.ID_SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        // The share button starts a chooser whose EXTRA_INTENT carries the real share intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // startsWith is used because only the beginning is fixed: the title, a blank line and then
        // the body.
        assertTrue(shared, shared.startsWith("apple\n\n" + body().getText()));
    }

    @Test
    public void searchOnASelectedWordOpensThatEntry() throws Exception {
        open(1, 9);
        Spannable shown = (Spannable) body().getText();
        int at = shown.toString().indexOf("pear");
        // Selects exactly the four characters of "pear" before the search action runs.
        Selection.setSelection(shown, at, at + 4);
        // The selection callback is called directly, with no real action mode (null), and is given
        // the menu item of the search action.
        body().getCustomSelectionActionModeCallback()
                .onActionItemClicked(null, new RoboMenuItem(R.id.textview_selection_search));
        awaitOtherEntry("apple");
        assertEquals("pear", title());
    }

    @Test
    public void theToolbarSettingsTakeAButtonOffTheToolbar() throws Exception {
        open(1, 9);
        clickToolbar(DescriptionToolbarHelper.ID_SETTING);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        DragListView list = settings.findViewById(R.id.drag_list_view);
        List<DescriptionToolbarManager.ToolbarItem> rows = list.getAdapter().getItemList();
        // The loop finds the share row by id and has no bounds check, so it throws
        // IndexOutOfBoundsException if that row is missing.
        int share = 0;
        while (rows.get(share).id != DescriptionToolbarHelper.ID_SHARE) share++;
        list.getRecyclerView().scrollToPosition(share);
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the row switches the button off in the dialog; button2 then applies the change.
        list.getRecyclerView().findViewHolderForAdapterPosition(share).itemView.performClick();
        settings.findViewById(R.id.button2).performClick();
        // After the change, the button is gone from the panel's live toolbarItems and its stored
        // state is false.
        assertNull(DescriptionToolbarHelper.get(page().toolbarItems, DescriptionToolbarHelper.ID_SHARE));
        assertFalse(Configuration.getToolbarItemState(main, DescriptionToolbarHelper.ID_SHARE));
    }

    @Test
    public void theEditHistoryAndNoteButtonsOpenTheirDialogsForTheEntry() throws Exception {
        open(1, 1);
        clickToolbar(DescriptionToolbarHelper.ID_EDIT);
        clickToolbar(DescriptionToolbarHelper.ID_HISTORY);
        // Each button opens a dialog fragment; the looper is idled once so that all three pending
        // transactions run before their tags are looked up.
        clickToolbar(DescriptionToolbarHelper.ID_NOTE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("show_edit_manager"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("history_manager"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("note_manager"));
    }

    @Test
    public void theEntrysNoteShowsUntilTheNotesPageDeletesThatNote() throws Exception {
        DatabaseHelper store = DatabaseHelper.newInstance(context, null);
        NoteItem own = new NoteItem(1, "ripe in autumn"), other = new NoteItem(2, "sour");
        store.addNote(own);
        store.addNote(other);
        // Each note is linked to its dictionary entry before the deletions below are broadcast.
        own.dictItem = store.getItem(1, false, false);
        other.dictItem = store.getItem(2, false, false);
        open(1, 1);
        View note = page().requireView().findViewById(R.id.item_note_top_layout);
        assertEquals(View.VISIBLE, note.getVisibility());
        // A deletion broadcast for entry 2's note leaves entry 1's note showing; only deleting the
        // panel's own note hides it.
        main.noteDeleted(8, other);
        assertEquals(View.VISIBLE, note.getVisibility());
        main.noteDeleted(8, own);
        assertEquals(View.GONE, note.getVisibility());
    }

    @Test
    public void thePanelShowsTheSavedAndThenTheRestoredText() throws Exception {
        open(1, 1);
        String original = body().getText().toString();
        clickToolbar(DescriptionToolbarHelper.ID_EDIT);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog editor = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("show_edit_manager")).getDialog();
        ((TextView) editor.findViewById(R.id.edit_description)).setText("der <b>Apfel</b>");
        editor.findViewById(R.id.button2).performClick();
        await(() -> body().length() > 0);
        assertEquals("der Apfel", body().getText().toString());

        clickToolbar(DescriptionToolbarHelper.ID_EDIT);
        shadowOf(Looper.getMainLooper()).idle();
        editor = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("show_edit_manager")).getDialog();
        // In the editor, button1 starts the restore, and it asks for confirmation in an
        // AlertDialog before the original text comes back.
        editor.findViewById(R.id.button1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> body().length() > 0);
        assertEquals(original, body().getText().toString());
    }

    @Test
    public void theListenButtonSpeaksTheTitleInTheEntrysLanguage() throws Exception {
        // Both locales are made available so that the test can tell which one the panel picks.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        open(1, 1);
        clickToolbar(DescriptionToolbarHelper.ID_TTS_TITLE);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not report initialisation by itself, so the test calls onInit
        // with SUCCESS; only then does the queued title get spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apple", tts.getLastSpokenText());
        // The title "apple" is spoken with Locale.US, not with the German locale also on offer.
        assertEquals(Locale.US, tts.getCurrentLanguage());
    }
}
