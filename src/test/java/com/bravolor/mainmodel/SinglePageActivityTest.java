/*
 * Robolectric tests drive SinglePageActivity through its buttons, its swipe callback and its rate
 * prompt, and check which word id it reports and that the card fragment's title matches that id's
 * row in the database. Before each test, the shipped dictionary is copied into place through
 * StartTest.installDictionary, so favourite flags always start from the asset's state. Favourites
 * are marked through DatabaseHelper before the activity is built, because the screen reads them
 * when it starts. After every action the main looper is drained with idle() before anything is
 * asserted. Some tests recreate the activity through its ActivityController to check that history
 * and the favourites walk carry over.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import flashcard.FlashcardFragment;
import flashcard.WordFragment;

/** The compact single-card screen on the sample dictionary (assets/database.sql). */
@RunWith(RobolectricTestRunner.class)
public class SinglePageActivityTest {
    private Context context;

    /** Puts the shipped database where DatabaseHelper keeps it, as the splash screen's copy does. */
    @Before
    public void installDictionary() throws IOException {
        context = RuntimeEnvironment.getApplication();
        StartTest.installDictionary(context);
    }

    /**
     * Runs every task queued on the main looper; without it, work the activity posts after a click
     * may not have run when the assertions read its state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the card by its fragment tag; returns null when no fragment has that tag, and
     * cardTitle would then fail on the null.
     */
    private static Fragment card(SinglePageActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("flashcard_fragment");
    }

    /**
     * requireView throws if the card's view is not created yet, which is one more reason each
     * action is followed by idle().
     */
    private static String cardTitle(SinglePageActivity activity) {
        return ((TextView) card(activity).requireView().findViewById(R.id.card_title)).getText().toString();
    }

    /**
     * Reads the expected title straight from the database, so the checks compare screen against
     * data instead of fixed strings.
     */
    private String title(int id) {
        return DatabaseHelper.newInstance(context, null).getItem(id).title;
    }

    @Test
    public void nextShowsAnotherCardAndPreviousReturnsToTheFirst() {
        SinglePageActivity activity = Robolectric.buildActivity(SinglePageActivity.class).setup().get();
        idle();
        int first = activity.getCurrentWordId();
        // The opening card is a WordFragment, not a FlashcardFragment; the like test shows the
        // switch to the other kind.
        assertTrue(card(activity) instanceof WordFragment);
        assertEquals(title(first), cardTitle(activity));

        activity.findViewById(R.id.single_next).performClick();
        idle();
        int second = activity.getCurrentWordId();
        assertNotEquals(first, second);
        assertEquals(title(second), cardTitle(activity));

        // Previous goes back through the history of shown ids, so it lands on the first card even
        // though cards after the first are chosen at random.
        activity.findViewById(R.id.single_previous).performClick();
        idle();
        assertEquals(first, activity.getCurrentWordId());
        assertEquals(title(first), cardTitle(activity));
    }

    @Test
    public void favouritesWalkStepsThroughTheFavouritesInTheOrderTheyWereAdded() {
        // Ids 5, 2 and 9 are marked in that order, so the walk expects 5 → 2 → 9 and the counter
        // starts at "3".
        DatabaseHelper store = DatabaseHelper.newInstance(context, null);
        store.updateFavorite(5, false);
        store.updateFavorite(2, false);
        store.updateFavorite(9, false);

        SinglePageActivity activity = Robolectric.buildActivity(SinglePageActivity.class).setup().get();
        idle();
        assertEquals("3", ((TextView) activity.findViewById(R.id.single_favorite_count)).getText().toString());

        // Starting the walk jumps to the first favourite added, 5, regardless of the card shown
        // before.
        activity.findViewById(R.id.single_favorite).performClick();
        idle();
        assertEquals(5, activity.getCurrentWordId());
        assertEquals(title(5), cardTitle(activity));
        activity.findViewById(R.id.single_next).performClick();
        idle();
        assertEquals(2, activity.getCurrentWordId());
        activity.findViewById(R.id.single_next).performClick();
        idle();
        assertEquals(9, activity.getCurrentWordId());
        assertEquals(title(9), cardTitle(activity));
        // From 9, previous steps back to 2 within the walk.
        activity.findViewById(R.id.single_previous).performClick();
        idle();
        assertEquals(2, activity.getCurrentWordId());

        // past the last favourite the walk ends and random cards follow
        activity.findViewById(R.id.single_next).performClick();
        // From 2 the first next goes to 9 and the second goes past the last favourite, which ends
        // the walk.
        idle();
        activity.findViewById(R.id.single_next).performClick();
        idle();
        // favoriteMode is read directly from the activity's field, not from the screen.
        assertFalse(activity.favoriteMode);
        assertEquals(title(activity.getCurrentWordId()), cardTitle(activity));
    }

    @Test
    public void likeMarksTheEntryAndShowsItsFlashcard() {
        SinglePageActivity activity = Robolectric.buildActivity(SinglePageActivity.class).setup().get();
        idle();
        int id = activity.getCurrentWordId();
        DatabaseHelper store = DatabaseHelper.newInstance(context, null);
        // Holds only because installDictionary restored the asset, in which the opening card is
        // not a favourite.
        assertEquals(0, store.getItem(id).favorite);

        activity.findViewById(R.id.single_like).performClick();
        idle();
        assertEquals(1, store.getItem(id).favorite);
        // The counter goes from nothing to "1" because no favourites were marked before this test.
        assertEquals("1", ((TextView) activity.findViewById(R.id.single_favorite_count)).getText().toString());
        assertTrue(card(activity) instanceof FlashcardFragment);
        assertEquals(title(id), cardTitle(activity));
    }

    @Test
    public void previousStillWorksAfterRecreation() {
        // The controller is kept because recreate() needs it, and controller.get() returns the
        // rebuilt instance afterwards.
        ActivityController<SinglePageActivity> controller = Robolectric.buildActivity(SinglePageActivity.class).setup();
        idle();
        int first = controller.get().getCurrentWordId();
        controller.get().findViewById(R.id.single_next).performClick();
        idle();
        int second = controller.get().getCurrentWordId();

        // recreate() tears the activity down and rebuilds it from its saved state; the checks
        // below show that both the current id and the history for previous survive.
        controller.recreate();
        idle();
        SinglePageActivity activity = controller.get();
        assertEquals(second, activity.getCurrentWordId());
        assertEquals(title(second), cardTitle(activity));

        activity.findViewById(R.id.single_previous).performClick();
        idle();
        assertEquals(first, activity.getCurrentWordId());
        assertEquals(title(first), cardTitle(activity));
    }

    @Test
    public void swipeUpMovesOnAndSwipeDownDropsTheCardFromTheWalk() {
        DatabaseHelper store = DatabaseHelper.newInstance(context, null);
        store.updateFavorite(5, false);
        store.updateFavorite(2, false);
        store.updateFavorite(9, false);

        SinglePageActivity activity = Robolectric.buildActivity(SinglePageActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.single_favorite).performClick();
        idle();
        assertEquals(5, activity.getCurrentWordId());
        // Swiping with true moves on from 5 to 2, like next.
        activity.onCardSwiped(true);
        idle();
        assertEquals(2, activity.getCurrentWordId());
        // Swiping with false drops 2 from the walk and shows 9, so previous from 9 skips 2 and
        // returns to 5.
        activity.onCardSwiped(false);
        idle();
        assertEquals(9, activity.getCurrentWordId());
        activity.findViewById(R.id.single_previous).performClick();
        idle();
        assertEquals(5, activity.getCurrentWordId());
        assertEquals(title(5), cardTitle(activity));
    }

    @Test
    public void favouritesWalkGoesOnAfterRecreation() {
        DatabaseHelper store = DatabaseHelper.newInstance(context, null);
        store.updateFavorite(5, false);
        store.updateFavorite(2, false);

        ActivityController<SinglePageActivity> controller = Robolectric.buildActivity(SinglePageActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.single_favorite).performClick();
        idle();
        assertEquals(5, controller.get().getCurrentWordId());

        // Only 5 and 2 are favourites, so a next that still reaches 2 after recreation proves the
        // walk's position and mode were kept.
        controller.recreate();
        idle();
        SinglePageActivity activity = controller.get();
        activity.findViewById(R.id.single_next).performClick();
        idle();
        assertTrue(activity.favoriteMode);
        assertEquals(2, activity.getCurrentWordId());
        assertEquals(title(2), cardTitle(activity));
    }

    @Test
    public void ratePromptComesOnceTheLaunchesAndDaysAreReached() {
        // the screen asks after 5 launches and 1 day (SinglePageActivity.initRateDialog)
        context.getSharedPreferences("app_rater", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L)
                .putInt("launch_count", 3)
                .commit();
        // With 3 stored launches, the first build stays under the comment's threshold of five and
        // the second reaches it, while the first-launch time two days back already meets the day
        // condition. The preferences were written with commit, which returns only after writing,
        // so this activity reads them.
        Robolectric.buildActivity(SinglePageActivity.class).setup();
        idle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        SinglePageActivity activity = Robolectric.buildActivity(SinglePageActivity.class).setup().get();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button has to set "finished" in the "app_rater" preferences and
        // leave the activity open.
        idle();
        assertTrue(context.getSharedPreferences("app_rater", Context.MODE_PRIVATE).getBoolean("finished", false));
        assertFalse(activity.isFinishing());
    }
}
