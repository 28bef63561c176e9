/*
 * Drives the flashcard and quiz players through MainActivity under Robolectric. Before each test
 * the sample dictionary is installed, the pages are finished, and the shared DatabaseHelper is
 * taken, so tests can seed favourites or folders before the activity starts. openSet selects a tab
 * and taps a set card to get its setup dialog. run then fills in the count and starts the player,
 * which appears in dialog_frame with the current card or the result chart as a child in
 * frame_layout. Time only moves when the main looper is idled, so each step idles it before
 * checking. The speech tests also control which voices the shadow engine offers.
 */
package com.bravolor.mainmodel.helper.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.pages.PageHome;
import com.bravolor.mainmodel.pages.PageQuiz;
import com.bravolor.mainmodel.pages.PageTraining;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.StartTest;
import com.bravolor.model.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Locale;

/** Flashcard training (tab 10) and quizzes (tab 12) on the sample dictionary, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    private Context context;
    private DatabaseHelper store;
    private MainActivity main;

    @Before
    public void installDictionary() throws IOException {
        context = RuntimeEnvironment.getApplication();
        StartTest.installDictionary(context);
        // Each page is finished before a new activity is built; openSet later takes views from
        // whatever newInstance returns.
        PageHome.finish();
        PageTraining.finish();
        PageQuiz.finish();
        // Taken before any activity exists, so data seeded through it is already stored when a set
        // is opened.
        store = DatabaseHelper.newInstance(context, null);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs whatever becomes due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app's main screen, selects the tab of that title and taps one of its set cards. */
    private Dialog openSet(int tabTitle, int card) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // newInstance must return the page the activity shows, since its fragment id is compared
        // with the current page and its view is clicked.
        FragmentConnection page = (FragmentConnection) (tabTitle == R.string.nav_training_title ? PageTraining.newInstance() : PageQuiz.newInstance());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their displayed title, so tab order doesn't matter.
            if (main.getString(tabTitle).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        idle(100);
        assertEquals(page.getFragmentId(), main.getCurrentPageId());
        page.requireView().findViewById(card).performClick();
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static void run(Dialog dialog, String count) {
        ((EditText) dialog.findViewById(R.id.set_count)).setText(count);
        // button1 starts the set with the typed count; the 500 ms idle gives the player fragment
        // time to appear.
        dialog.findViewById(R.id.button1).performClick();
        idle(500);
    }

    private Fragment player() {
        // Null when no player is running, which the empty-set and back-navigation tests rely on.
        return main.getSupportFragmentManager().findFragmentById(R.id.dialog_frame);
    }

    private String text(int id) {
        return ((TextView) player().requireView().findViewById(id)).getText().toString();
    }

    private TextView cardView(int id) {
        // The current card, or the result view after the last card, is a child fragment in the
        // player's frame_layout.
        Fragment card = player().getChildFragmentManager().findFragmentById(R.id.frame_layout);
        return card.requireView().findViewById(id);
    }

    private void click(int id) {
        player().requireView().findViewById(id).performClick();
        idle(1500);
    }

    private PieDataSet chartData() {
        Fragment result = player().getChildFragmentManager().findFragmentById(R.id.frame_layout);
        // The result screen's pie chart; the tests read only entries 0 and 1 of its data set.
        return ((PieChart) result.requireView().findViewById(R.id.chart)).getData().getDataSet();
    }

    @Test
    public void favouritesTrainingFlipsMarksAndCountsThenTriesAgain() {
        // Favourites are added as 5, 2, 9 and the player shows the newest first, so the cards come
        // as 9, 2, 5.
        store.updateFavorite(5, false);
        store.updateFavorite(2, false);
        store.updateFavorite(9, false);
        Dialog dialog = openSet(R.string.nav_training_title, R.id.favorite_set_card_view);
        assertEquals("Dynamic: Favorites", ((TextView) dialog.findViewById(R.id.set_name)).getText().toString());
        run(dialog, "3");

        // newest favourite first
        assertEquals("1/3", text(R.id.progress_count));
        assertEquals(store.getItem(9).title, cardView(R.id.title_text_view).getText().toString());
        // Opening a card hides its title and shows its description.
        click(R.id.open_button);
        assertEquals(View.GONE, cardView(R.id.title_text_view).getVisibility());
        assertEquals(View.VISIBLE, cardView(R.id.description_text_view).getVisibility());
        click(R.id.positive_button);
        assertEquals("2/3", text(R.id.progress_count));
        assertEquals(store.getItem(2).title, cardView(R.id.title_text_view).getText().toString());
        click(R.id.open_button);
        click(R.id.negative_button);
        // The third card, item 5, is passed with next without an answer, which leads to the result
        // screen.
        click(R.id.next_button);

        PieDataSet counts = chartData();
        // After one positive, one negative and one passed card, the chart holds 2 and 1.
        assertEquals(2f, counts.getEntryForIndex(0).getValue(), 0f);
        assertEquals(1f, counts.getEntryForIndex(1).getValue(), 0f);
        assertEquals(View.VISIBLE, player().requireView().findViewById(R.id.buttons_panel_3).getVisibility());

        // Try again is pressed only after 2.5 s more of looper time; it restarts the same set at
        // 1/3 with item 9 first.
        idle(2500);
        click(R.id.try_again_button);
        assertEquals("1/3", text(R.id.progress_count));
        assertEquals(store.getItem(9).title, cardView(R.id.title_text_view).getText().toString());
    }

    @Test
    public void emptyFavouritesStartNothing() {
        Dialog dialog = openSet(R.string.nav_training_title, R.id.favorite_set_card_view);
        // With no favourites, starting shows the no_items_found toast and no player is attached.
        run(dialog, "5");
        assertEquals(context.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
        assertNull(player());
    }

    @Test
    public void randomQuizTakesLanguageAndCountMasksTheWordAndCountsAnswers() {
        Dialog dialog = openSet(R.string.nav_quiz_title, R.id.random_set_card_view);
        ((Spinner) dialog.findViewById(R.id.language_compat_spinner)).setSelection(2);
        // With the language spinner at position 2, every question's word has lang 1; a count of 2
        // gives progress 1/2.
        run(dialog, "2");
        assertEquals("1/2", text(R.id.progress_count));

        for (int question = 0; question < 2; question++) {
            // The card's arguments carry the entry id, so the word can be fetched from the store
            // to check the masking.
            Fragment card = player().getChildFragmentManager().findFragmentById(R.id.frame_layout);
            DictItem word = store.getItem(card.requireArguments().getInt("id"));
            assertEquals(1, word.lang);
            String shown = ((TextView) card.requireView().findViewById(R.id.description_text_view)).getText().toString();
            assertTrue(shown.contains("●●●"));
            // The description must contain the ●●● mask and must not contain the title as a
            // space-separated word, ignoring case.
            assertFalse(shown.toLowerCase().contains(" " + word.title.toLowerCase() + " "));

            RecyclerView choices = card.requireView().findViewById(R.id.variants_recycler_view);
            // Measuring and laying out in a 1000×2000 box makes the RecyclerView create its rows,
            // which getChildAt needs.
            choices.measure(0, 0);
            choices.layout(0, 0, 1000, 2000);
            View right = null, wrong = null;
            int rights = 0;
            for (int i = 0; i < choices.getChildCount(); i++) {
                View row = choices.getChildAt(i);
                boolean isRight = word.title.contentEquals(((TextView) row.findViewById(R.id.variant_text)).getText());
                if (isRight) {
                    right = row;
                    rights++;
                } else {
                    wrong = row;
                }
            }
            // Exactly one row matches the word and there are more than two rows, so at least two
            // choices are wrong.
            assertEquals(1, rights);
            assertTrue(choices.getChildCount() > 2);
            (question == 0 ? right : wrong).performClick();
            idle(1500);
        }

        // The first question was answered right and the second wrong, so both entries hold 1.
        PieDataSet counts = chartData();
        assertEquals(1f, counts.getEntryForIndex(0).getValue(), 0f);
        assertEquals(1f, counts.getEntryForIndex(1).getValue(), 0f);
    }

    private void folder(String title, int... items) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        // addBookmark returns a long row id, which is narrowed and set on the bookmark before any
        // entry references it.
        bookmark.id = (int) store.addBookmark(bookmark);
        for (int id : items) {
            BookmarkItem entry = new BookmarkItem();
            entry.bookmark = bookmark;
            entry.item = store.getItem(id);
            store.addBookmarkWithItem(entry);
        }
    }

    @Test
    public void aBookmarkSetTakesOnlyTheChosenFolder() {
        folder("Fruit", 1, 3);
        folder("Time", 4, 6);
        Dialog dialog = openSet(R.string.nav_training_title, R.id.bookmark_set_card_view);
        RecyclerView folders = dialog.findViewById(R.id.recycler_view);
        folders.measure(0, 0);
        folders.layout(0, 0, 1000, 2000);
        for (int i = 0; i < folders.getChildCount(); i++) {
            View row = folders.getChildAt(i);
            // Folder rows are matched by title, and only the Time folder is clicked before
            // starting.
            if ("Time".contentEquals(((TextView) row.findViewById(R.id.title)).getText())) row.performClick();
        }
        // A count of 10 still gives 1/2 because the set holds only the folder's two entries. The
        // newest added comes first, so 6 is shown before 4.
        run(dialog, "10");

        assertEquals("1/2", text(R.id.progress_count));
        assertEquals(store.getItem(6).title, cardView(R.id.title_text_view).getText().toString());
        click(R.id.next_button);
        assertEquals(store.getItem(4).title, cardView(R.id.title_text_view).getText().toString());
    }

    @Test
    public void backInARunningPlayerAsksBeforeLeaving() {
        store.updateFavorite(3, false);
        run(openSet(R.string.nav_training_title, R.id.favorite_set_card_view), "1");
        Fragment running = player();

        // Back while the player runs opens a confirmation dialog. Its negative button keeps the
        // same fragment showing its card panel, buttons_panel_1.
        main.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(running, player());
        assertEquals(View.VISIBLE, running.requireView().findViewById(R.id.buttons_panel_1).getVisibility());

        // Back again, answered with the positive button, ends the run and shows the result panel
        // buttons_panel_3 instead of closing.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(View.VISIBLE, running.requireView().findViewById(R.id.buttons_panel_3).getVisibility());

        // From the result screen, back closes the player without asking.
        main.onBackPressed();
        idle(100);
        assertNull(player());
    }

    @Test
    public void creatingASetFromAnEmptySourceSaysItHasNoWords() {
        Dialog dialog = openSet(R.string.nav_training_title, R.id.create_new_set);
        // On the create-set dialog, button1 is hidden. button2 with the default source shows no
        // toast, while source position 1 reports creating_set_not_found.
        assertEquals(View.GONE, dialog.findViewById(R.id.button1).getVisibility());
        dialog.findViewById(R.id.button2).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        ((Spinner) dialog.findViewById(R.id.source_compat_spinner)).setSelection(1);
        dialog.findViewById(R.id.button2).performClick();
        assertEquals(main.getString(R.string.creating_set_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** The players share one speech engine: it is released, and only these voices are installed. */
    private static void voices(Locale... locales) {
        // Shutting the shared engine down makes the next listen tap start a new platform
        // TextToSpeech, which offers only the locales added here.
        SpeechEngine.getInstance(null, null, null).shutdown();
        for (Locale locale : locales) ShadowTextToSpeech.addLanguageAvailability(locale);
    }

    /** The platform engine the tap started comes up; what was asked is then spoken. */
    private static ShadowTextToSpeech engineReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // onInit is reported as SUCCESS by hand; the idle then lets the engine act on what the tap
        // asked for.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(100);
        return tts;
    }

    private void listenToFlashcard(int favourite) {
        store.updateFavorite(favourite, false);
        run(openSet(R.string.nav_training_title, R.id.favorite_set_card_view), "1");
        Fragment card = player().getChildFragmentManager().findFragmentById(R.id.frame_layout);
        card.requireView().findViewById(R.id.listen_button).performClick();
    }

    @Test
    public void aFlashcardsListenButtonSpeaksItsWordInItsLanguage() {
        voices(Locale.US, Locale.GERMANY);
        // Entry 48 starts the German→English range and is titled Apfel, so it must be spoken with
        // the German locale.
        listenToFlashcard(48);
        ShadowTextToSpeech tts = engineReady();
        assertEquals("Apfel", tts.getLastSpokenText());
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());
    }

    @Test
    public void aFlashcardInALanguageWithoutAVoiceSaysSo() {
        // Only the US voice is installed, so the German entry is not spoken and a toast names the
        // second language through second_lang_desc.
        voices(Locale.US);
        listenToFlashcard(48);
        ShadowTextToSpeech tts = engineReady();
        assertNull(tts.getLastSpokenText());
        assertEquals(main.getString(R.string.activity_tts_not_supported_for_language, main.getString(R.string.second_lang_desc)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQuizAnswersListenButtonSpeaksItInTheQuestionsLanguage() {
        voices(Locale.US, Locale.GERMANY);
        Dialog dialog = openSet(R.string.nav_quiz_title, R.id.random_set_card_view);
        ((Spinner) dialog.findViewById(R.id.language_compat_spinner)).setSelection(2);
        run(dialog, "1");
        Fragment card = player().getChildFragmentManager().findFragmentById(R.id.frame_layout);
        RecyclerView choices = card.requireView().findViewById(R.id.variants_recycler_view);
        choices.measure(0, 0);
        choices.layout(0, 0, 1000, 2000);
        // Whatever choice row 1 holds, its text must be spoken, and in German rather than English.
        View row = choices.getChildAt(1);
        row.findViewById(R.id.variant_listen_text).performClick();
        ShadowTextToSpeech tts = engineReady();
        assertEquals(((TextView) row.findViewById(R.id.variant_text)).getText().toString(), tts.getLastSpokenText());
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());
    }

}
