/*
 * Plays the word game through its on-screen keyboard on MainActivity, then reads the outcome from
 * board cells, key colours and the statistics view. seed stores a game for the current time id
 * before the activity starts, so the page loads a known answer instead of choosing its own. open
 * builds the activity, selects the tab titled nav_wordle_title, and findPage locates the
 * PageWordle view that every other helper searches. Each action idles the main looper over four
 * seconds of clock time before anything is read. Cells are read by the resource name of their
 * background drawable and keys by their card colour.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Prefs;
import com.bravolor.mainmodel.helper.wordle.GameModel;
import com.bravolor.mainmodel.helper.wordle.KeyboardCardView;
import com.bravolor.mainmodel.helper.wordle.WordleDataSource;
import com.bravolor.model.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import app.backup.PageWordle;
import app.wordle.LocaleSelector;

/** The word game on MainActivity's tab 14, played on the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class WordleTest {

    /**
     * Expected key card colours for letters that are correct, present and absent.
     */
    private static final int GREEN = Color.parseColor("#6aaa64");
    private static final int YELLOW = Color.parseColor("#c9b458");
    private static final int GREY = Color.parseColor("#787c7e");

    private Intent start;
    private ActivityController<MainActivity> controller;
    private View page;

    @Before
    public void launch() throws Exception {
        // Built once per test and reused by every open, including after an activity has been
        // destroyed.
        start = StartTest.launch(new Intent());
    }

    /** Today's game of 4 English letters is word, as if it had been started earlier. */
    private void seed(String word) {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.newInstance(app, null);
        // The game id joins today's time id, 0 and the length 4, and the answer's id is looked up
        // by title for language 0. Empty guess lists and false flags make it an unplayed game.
        GameModel game = new GameModel(new LocaleSelector().getTimeId() + "_0_4", 0, db.getWordIdByTitle(word, 0), 4,
                word, new ArrayList<>(), new ArrayList<>(), false, false);
        new WordleDataSource(app, db, new LocaleSelector()).saveGame(game);
    }

    /** Starts MainActivity and selects the game's tab. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab is matched by its title rather than by position.
            if (controller.get().getString(R.string.nav_wordle_title).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        findPage();
    }

    /**
     * The view is looked up again after each launch or recreation, because a new fragment instance
     * owns a new view.
     */
    private void findPage() {
        idle();
        for (androidx.fragment.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof PageWordle) page = f.getView();
        }
        assertNotNull(page);
    }

    private static void idle() {
        // Advances the looper clock by four seconds so delayed posts run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** Presses the keys of letters on the game's keyboard, then enter. */
    private void type(String letters) {
        // Letters are upper-cased to match the key labels; the "⏎" key submits the row.
        for (char c : letters.toUpperCase().toCharArray()) key(String.valueOf(c)).performClick();
        key("⏎").performClick();
        idle();
    }

    private KeyboardCardView key(String text) {
        // Walks each keyboard row and returns the first card whose key_text equals text, failing
        // the test when no key matches.
        ViewGroup rows = page.findViewById(R.id.keyboard_container);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                KeyboardCardView card = row.getChildAt(k).findViewById(R.id.key_card);
                if (text.contentEquals(((TextView) card.findViewById(R.id.key_text)).getText())) return card;
            }
        }
        throw new AssertionError("no key " + text);
    }

    private int keyColor(String text) {
        return key(text).getCardBackgroundColor().getDefaultColor();
    }

    private ViewGroup row(int row) {
        return (ViewGroup) ((ViewGroup) page.findViewById(R.id.board)).getChildAt(row);
    }

    /** The letter a board cell shows and its colour (a drawable name): "B wordle_item_correct". */
    private String cell(int row, int column) {
        View item = row(row).getChildAt(column);
        String letter = ((TextView) item.findViewById(R.id.letter_text)).getText().toString();
        // getCreatedFromResId gives the drawable resource the cell background came from; its entry
        // name, such as wordle_item_present, tells the cell's state.
        int background = shadowOf(item.findViewById(R.id.root).getBackground()).getCreatedFromResId();
        return letter + " " + page.getResources().getResourceEntryName(background);
    }

    private boolean shown(String text) {
        return find(page, text) != null;
    }

    private static View find(View view, String text) {
        // Invisible views and their children are skipped, so hidden text never counts as shown.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aNewGameOfTheChosenLengthIsTheDictionarysWordOfTheDay() {
        open();
        // Settings, then the difficulty popup. Item 1 of its list is expected to be the "5
        // letters" choice before it is applied.
        click(R.id.settings_button);
        click(R.id.difficulty_level_button);
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, 1, 0);
        idle();
        assertTrue(shown("5 letters"));
        click(R.id.apply_button);

        // A five-letter game has a board of 6 rows with 5 cells each.
        assertEquals(6, ((ViewGroup) page.findViewById(R.id.board)).getChildCount());
        assertEquals(5, row(0).getChildCount());
        // Asks the database for the word of the day with the same time id and the characters Prefs
        // holds for language 0. Typing it should mark every cell correct.
        DictItem word = DatabaseHelper.newInstance(page.getContext(), null)
                .getWordleWord(0, 5, new LocaleSelector().getTimeId(), Prefs.getCharacters(controller.get(), 0));
        assertEquals(5, word.title.length());
        type(word.title);
        for (int i = 0; i < 5; i++) assertTrue(cell(0, i).endsWith("wordle_item_correct"));
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView in the popup's content.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void aGuessMarksEachLetterRightPresentOrAbsentOnTheBoardAndTheKeyboard() {
        seed("bear");
        open();
        int untouched = keyColor("Q");
        type("bird");

        assertEquals("B wordle_item_correct", cell(0, 0));
        assertEquals("I wordle_item_absent", cell(0, 1));
        assertEquals("R wordle_item_present", cell(0, 2));
        assertEquals("D wordle_item_absent", cell(0, 3));
        assertEquals(GREEN, keyColor("B"));
        assertEquals(GREY, keyColor("I"));
        assertEquals(YELLOW, keyColor("R"));
        // A key not used in any guess keeps its starting colour.
        assertEquals(untouched, keyColor("Q"));

        // a letter found in its place later turns its key green
        type("pear");
        assertEquals(GREEN, keyColor("R"));
    }

    @Test
    public void guessingTheWordWinsAndCountsInTheStatistics() {
        seed("bear");
        open();
        type("bird");
        type("bear");
        // The second guess matches, so the win text is shown.
        assertTrue(shown(page.getContext().getString(R.string.wordle_win_text)));

        // hint_button opens the statistics: one game played and won, so the win percentage is 100.
        click(R.id.hint_button);
        assertEquals("1", ((TextView) page.findViewById(R.id.played_count)).getText().toString());
        assertEquals("100", ((TextView) page.findViewById(R.id.win_percent)).getText().toString());
    }

    @Test
    public void anUnknownWordOrAShortOneIsRefused() {
        seed("bear");
        open();
        // Three letters are refused with the not-enough-letters toast.
        type("bea");
        assertEquals(page.getContext().getString(R.string.wordle_not_enough_letters), ShadowToast.getTextOfLatestToast());

        key("⌫").performClick();
        type("qqqq");
        // A guess not in the word list is refused with its toast, and the first row is left blank
        // for the next try.
        assertEquals(page.getContext().getString(R.string.wordle_not_in_word_list), ShadowToast.getTextOfLatestToast());
        assertEquals(" wordle_item_empty", cell(0, 0));

        type("bird");
        assertEquals("B wordle_item_correct", cell(0, 0));
        // After one accepted guess, row 1 is still blank.
        assertEquals(" wordle_item_empty", cell(1, 0));
    }

    @Test
    public void theGameInProgressIsBackAfterRecreationAndANewLaunch() {
        seed("bear");
        open();
        type("bird");

        // After a recreation, the new page shows the scored first row again.
        controller.recreate();
        findPage();
        assertEquals("R wordle_item_present", cell(0, 2));

        // A full finish and fresh launch must reload the saved game, including the key colours.
        controller.get().finish();
        controller.pause().stop().destroy();
        open();
        assertEquals("B wordle_item_correct", cell(0, 0));
        assertEquals("R wordle_item_present", cell(0, 2));
        assertEquals(YELLOW, keyColor("R"));
        // The two-letter entry is refused on submit, but the B typed into row 1 stays unscored, so
        // the reloaded game still takes input on the next row.
        type("be");
        assertEquals("B wordle_item_empty", cell(1, 0));
    }
}
