/*
 * Drives the description panel's word-tool dialogs on a live MainActivity under Robolectric,
 * checking both what each dialog shows and what ends up in the database. Each test opens a
 * DialogFragment through show, presses its buttons through click and answers prompts through
 * confirm. It then reads state back through its own DatabaseHelper and compares the callbacks the
 * listener helpers append, in order, to told. Every helper idles the main looper after acting
 * because dialog work is posted there. HistoryManager loads in the background, so waitUntil polls
 * for it instead. resetGenerator calls the static WordGenerator.reset after each test, since the
 * generator test saves its sources through that class.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.dialogs.EditManager;
import com.bravolor.mainmodel.dialogs.HistoryManager;
import com.bravolor.mainmodel.dialogs.NoteManager;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.model.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The word tools of the description panel, each dialog shown on MainActivity the way
 * PageDescription shows it, on the sample dictionary (English ids 1..47).
 */
@RunWith(RobolectricTestRunner.class)
public class WordToolsTest {

    /**
     * Ids of sample-dictionary entries. Only their existence matters, except that BEAR is never
     * given a history view, so its history dialog is expected to be empty.
     */
    private static final int APPLE = 1;
    private static final int BANANA = 5;
    private static final int BEAR = 7;
    private static final int CAT = 13;
    private static final int DOG = 20;

    private MainActivity main;
    private DatabaseHelper db;
    /** What the dialogs told their listeners, in order. */
    private final List<String> told = new ArrayList<>();
    /** The note NoteManager reported last. */
    private NoteItem reported;

    /**
     * The activity is rebuilt for each test; the database helper is shared with it, so writes made
     * by the dialogs are visible to the asserts.
     */
    @Before
    public void start() throws Exception {
        // setup runs create, start and resume, so the fragment manager can take dialogs before any
        // test shows one.
        main = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup().get();
        db = DatabaseHelper.newInstance(main, null);
    }

    @After
    public void resetGenerator() {
        WordGenerator.reset();
    }

    /**
     * DialogFragment.show only commits a transaction, and getDialog stays null until the looper
     * runs it, hence the idle before returning.
     */
    private Dialog show(DialogFragment dialog, String tag) {
        dialog.show(main.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog();
    }

    /**
     * Idling after the click lets posted listener calls and dismissals finish before the caller
     * asserts on them.
     */
    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers yes in the confirmation Helper.promptConfirmationDialog shows. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed action and any dialog dismissal run before the test reads the
        // database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background loads post their results). */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 20 seconds; the assert that follows then reports a load that
        // never arrived.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short real-time sleep gives the background loader a chance to post its result
            // between idles.
            Thread.sleep(5);
        }
    }

    private String body(int id) {
        // The body comes back as bytes and is decoded as UTF-8, so text such as "Äpfel" compares
        // equal to the Java literals.
        return new String(db.getItem(id, false, false).body, Charset.forName("UTF-8"));
    }

    private EditManager editor(int id) {
        // UPDATE mode on an existing id with a null title. Each callback is recorded as "kind id",
        // so a whole sequence of events can be checked as one string.
        EditManager editor = EditManager.newInstance(id, null, -1, EditManager.ACTION_TYPE.UPDATE);
        editor.setListener(new EditManager.EditDialogListener() {
            @Override public void itemEdited(DictItem item) { told.add("edited " + item.id); }
            @Override public void itemUpdated(DictItem item) { told.add("updated " + item.id); }
            @Override public void itemDeleted(int id) { told.add("deleted " + id); }
            @Override public void itemRestored(DictItem item) { told.add("restored " + item.id); }
        });
        return editor;
    }

    private EditManager adder(String title) {
        // ADD mode with the title prefilled. itemRemoved records nothing, so told only ever
        // receives "exists" or "added" events from this helper.
        EditManager editor = EditManager.newInstance(0, title, 0, EditManager.ACTION_TYPE.ADD);
        editor.setListener(new EditManager.AddDialogListener() {
            @Override public void itemExists(DictItem item) { told.add("exists " + item.id); }
            @Override public void itemAdded(DictItem item) { told.add("added " + item.id); }
            @Override public void itemRemoved() { }
        });
        return editor;
    }

    private List<Integer> search(String text) {
        List<Integer> ids = new ArrayList<>();
        // Search text is the only argument varied; ids are returned so a test can check whether
        // one entry is among the matches.
        for (DictItem item : db.getItems_v2(text, 0, null, false)) ids.add(item.id);
        return ids;
    }

    @Test
    public void editedTextIsSavedWithItsFormattingAndRestoreBringsBackTheOriginal() {
        // Captured before any edit so the restore at the end can be compared with it.
        String original = body(APPLE);
        Dialog dialog = show(editor(APPLE), "show_edit_manager");
        EditText text = dialog.findViewById(R.id.edit_description);
        assertEquals(original, text.getText().toString());
        // button1 is the restore button, and it is expected to stay invisible while the entry has
        // never been edited.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.button1).getVisibility());

        text.setText("der Apfel");
        // Selecting characters 4 to 9 covers exactly "Apfel", so the italic button wraps only that
        // word in <i> tags.
        text.setSelection(4, 9);
        click(dialog, R.id.italic);
        assertEquals("der <i>Apfel</i>", text.getText().toString());
        // button2 saves. The markup is stored as raw text, as the next assert shows.
        click(dialog, R.id.button2);
        assertEquals("der <i>Apfel</i>", body(APPLE));

        // Reopening shows the stored markup, which is then replaced by a plain text that includes
        // a non-ASCII letter.
        dialog = show(editor(APPLE), "show_edit_manager");
        text = dialog.findViewById(R.id.edit_description);
        assertEquals("der <i>Apfel</i>", text.getText().toString());
        text.setText("der Apfel, die Äpfel");
        click(dialog, R.id.button2);
        assertEquals("der Apfel, die Äpfel", body(APPLE));

        dialog = show(editor(APPLE), "show_edit_manager");
        // Once the entry has been edited, the restore button is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button1).getVisibility());
        click(dialog, R.id.button1);
        confirm();
        assertEquals(original, body(APPLE));
        assertFalse(db.getItem(APPLE, false, false).isEdited);
        // The first save reports "edited" and the second, on an already edited entry, reports
        // "updated"; restore reports "restored" and clears isEdited.
        assertEquals("[edited 1, updated 1, restored 1]", told.toString());
    }

    @Test
    public void unchangedTextIsNotStoredAsAnEdit() {
        // Saving with the text untouched must neither mark the entry edited nor call the listener.
        Dialog dialog = show(editor(APPLE), "show_edit_manager");
        click(dialog, R.id.button2);
        assertFalse(db.getItem(APPLE, false, false).isEdited);
        assertTrue(told.isEmpty());
    }

    @Test
    public void addedWordIsFoundBySearchAndCanBeDeleted() {
        Configuration.setPrimaryLanguageType(main, 0);
        Dialog dialog = show(adder("grapefruit"), "show_add_manager");
        EditText text = dialog.findViewById(R.id.edit_description);
        assertEquals("grapefruit", ((EditText) dialog.findViewById(R.id.edit_title)).getText().toString());
        // First save with an empty description is refused: the field gets an error and no callback
        // is made.
        click(dialog, R.id.button2);
        assertNotNull(text.getError());
        assertTrue(told.isEmpty());

        text.setText("die Grapefruit");
        click(dialog, R.id.button2);
        assertEquals(1, told.size());
        // The new entry's id is only known from the "added <id>" event, so it is parsed from
        // there.
        int id = Integer.parseInt(told.get(0).substring("added ".length()));
        assertTrue(search("grapef").contains(id));
        assertEquals("die Grapefruit", body(id));

        // A second add with the same title reports the existing id instead of adding. The dialog
        // stays open, so the test dismisses it by hand.
        dialog = show(adder("grapefruit"), "show_add_manager");
        ((EditText) dialog.findViewById(R.id.edit_description)).setText("noch eine");
        click(dialog, R.id.button2);
        assertEquals("exists " + id, told.get(1));
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        dialog = show(editor(id), "show_edit_manager");
        // For the added entry, the delete button (button3) is shown in the edit dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button3).getVisibility());
        click(dialog, R.id.button3);
        confirm();
        assertEquals("deleted " + id, told.get(2));
        // After the confirmed delete, getItem returns null and the search no longer lists the id.
        assertNull(db.getItem(id, false, false));
        assertFalse(search("grapef").contains(id));
    }

    @Test
    public void historyDialogListsEachViewOfTheEntry() throws Exception {
        // CAT is viewed twice with DOG in between, so its dialog is expected to list two rows, one
        // per view.
        db.updateHistory(CAT);
        db.updateHistory(DOG);
        db.updateHistory(CAT);
        Dialog dialog = show(HistoryManager.newInstance(CAT), "history_manager");
        RecyclerView list = dialog.findViewById(R.id.history_list);
        // The adapter is only set once the background load has posted its result.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.empty_view).getVisibility());
        // RecyclerView creates child rows only after it is measured and laid out, so it is given
        // an exact 480 by 800 size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row numbers are 1-based with a dot and space, so the second row reads "2. ".
        assertEquals("2. ", ((TextView) list.getChildAt(1).findViewById(R.id.item_number)).getText().toString());
        dialog.dismiss();

        // BEAR has no recorded views, so the empty view turns visible once the load finishes.
        View empty = show(HistoryManager.newInstance(BEAR), "history_manager").findViewById(R.id.empty_view);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /**
     * reported keeps the NoteItem passed to the last add or update, so its id and creation date
     * can be compared with the stored note.
     */
    private NoteManager notes(int id) {
        NoteManager manager = NoteManager.newInstance(id);
        manager.setListener(new NoteManager.Listener() {
            @Override public void noteAdded(NoteItem note) { reported = note; told.add("added " + note.getItemId() + " " + note.getNote() + " @" + note.getPosition()); }
            @Override public void noteUpdated(NoteItem note) { reported = note; told.add("updated " + note.getId() + " " + note.getNote() + " @" + note.getPosition()); }
            @Override public void noteRemoved(NoteItem note) { told.add("removed " + note.getId()); }
        });
        return manager;
    }

    @Test
    public void noteIsAddedChangedAndDeletedAndTheListenerIsToldEachTime() {
        // For an entry without a note, the delete button is expected to be invisible.
        Dialog dialog = show(notes(DOG), "note_manager");
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.delete_button).getVisibility());
        ((EditText) dialog.findViewById(R.id.note_input)).setText("walk at seven ");
        click(dialog, R.id.ok_button);
        NoteItem stored = db.getItemNote(DOG);
        // The trailing space typed above is trimmed before saving.
        assertEquals("walk at seven", stored.getNote());
        // With the type choice left at its default, the note is stored on top, which the event
        // prints as "@0".
        assertEquals(NoteItem.POSITION_ON_TOP, stored.getPosition());
        assertEquals("[added 20 walk at seven @0]", told.toString());
        assertEquals(stored.getId(), reported.getId());
        // The reported and stored creation dates may differ slightly, so a difference below 5 is
        // accepted.
        assertTrue(Math.abs(stored.getCreatedDate() - reported.getCreatedDate()) < 5);

        dialog = show(notes(DOG), "note_manager");
        EditText input = dialog.findViewById(R.id.note_input);
        assertEquals("walk at seven", input.getText().toString());
        input.setText("walk at eight");
        ((RadioButton) dialog.findViewById(R.id.note_type_second)).setChecked(true);
        click(dialog, R.id.ok_button);
        assertEquals("walk at eight", db.getItemNote(DOG).getNote());
        assertEquals(NoteItem.POSITION_ON_BOTTOM, db.getItemNote(DOG).getPosition());
        assertEquals("updated " + stored.getId() + " walk at eight @1", told.get(1));
        // An update keeps the note's original creation date.
        assertEquals(stored.getCreatedDate(), reported.getCreatedDate());

        dialog = show(notes(DOG), "note_manager");
        // Reopening restores the saved type choice.
        assertTrue(((RadioButton) dialog.findViewById(R.id.note_type_second)).isChecked());
        click(dialog, R.id.delete_button);
        confirm();
        assertNull(db.getItemNote(DOG));
        // Deleting the note also clears the entry's hasNote flag.
        assertFalse(db.getItem(DOG, false, false).hasNote);
        assertEquals("removed " + stored.getId(), told.get(2));
    }

    @Test
    public void blankOrUnchangedNoteIsNotStored() {
        Dialog dialog = show(notes(DOG), "note_manager");
        ((EditText) dialog.findViewById(R.id.note_input)).setText("   ");
        click(dialog, R.id.ok_button);
        assertNotNull(((EditText) dialog.findViewById(R.id.note_input)).getError());
        assertNull(db.getItemNote(DOG));

        // A note added directly, then saved without change: the dialog closes, but no listener is
        // called.
        db.addNote(new NoteItem(DOG, "walk"));
        dialog = show(notes(DOG), "note_manager");
        click(dialog, R.id.ok_button);
        assertFalse(dialog.isShowing());
        assertTrue(told.isEmpty());
    }

    @Test
    public void savedSourcesOfTheWordGeneratorDriveNextAndPrevious() {
        // BANANA and DOG are passed to updateFavorite. The asserts below expect the favourites
        // source to step between just these two.
        db.updateFavorite(BANANA, false);
        db.updateFavorite(DOG, false);
        Dialog dialog = show(WordGeneratorManager.newInstance(BANANA, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT), "word_generator_manager");
        // A new generator dialog starts with the "all" source checked.
        CheckBox all = dialog.findViewById(R.id.all_checkbox);
        assertTrue(all.isChecked());
        // Tapping the favourites row selects that source and unchecks "all".
        click(dialog, R.id.favorite_layout);
        assertFalse(all.isChecked());
        click(dialog, R.id.button2);

        // Next from BANANA gives DOG, and next from DOG wraps back to BANANA; previous from DOG
        // also gives BANANA, as there are only two.
        assertEquals(DOG, WordGenerator.get(main, BANANA, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT));
        assertEquals(BANANA, WordGenerator.get(main, DOG, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT));
        assertEquals(BANANA, WordGenerator.get(main, DOG, WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS));

        // reopened, it shows the saved choice; with nothing chosen it refuses to save
        dialog = show(WordGeneratorManager.newInstance(DOG, WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS), "word_generator_manager");
        assertTrue(((CheckBox) dialog.findViewById(R.id.favorite_checkbox)).isChecked());
        // Unselecting the only chosen source leaves none, so save is refused with a toast and the
        // dialog stays open.
        click(dialog, R.id.favorite_layout);
        click(dialog, R.id.button2);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.at_least_should_have_one_the_selected), ShadowToast.getTextOfLatestToast());
        // The refused save left the earlier choice in force, so next still steps through the
        // favourites.
        assertEquals(DOG, WordGenerator.get(main, BANANA, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT));
    }
}
