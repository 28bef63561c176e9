/*
 * Lets the user add, edit or delete the single note tied to an item id, in a full-screen dialog.
 * onCreate looks the note up and picks ADD when none exists, otherwise UPDATE; onCreateDialog then
 * prefills the text and type, or hides delete. Save and delete write through DatabaseHelper and,
 * on success, report the change to the Listener, which must be set with setListener beforehand
 * because it is called without a null check. Every exit path goes through the overridden dismiss,
 * which hides the keyboard.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ActivityConnection;
import com.bravolor.mainmodel.helper.NoteItem;

import res.ArrayIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class NoteManager extends DialogFragment implements View.OnClickListener {
    public static String itemKey = "item_key_id";
    DatabaseHelper noteHelper;
    int noteId;
    NoteItem note;
    EditText textInput;
    Button saveButton;
    Button deleteButton;
    RadioGroup typeGroup;
    RadioButton firstTypeRadio;
    RadioButton secondTypeRadio;
    ActivityConnection host;
    EditMode mode;
    private Listener listener;

    /**
     * The same int, the entry's id, finds the entry's note and, in ADD mode, is the new note's
     * entry id.
     */
    public static NoteManager newInstance(int i) {
        NoteManager introDialog = new NoteManager();
        Bundle bundle = new Bundle();
        bundle.putInt(itemKey, i);
        introDialog.setArguments(bundle);
        return introDialog;
    }

    /**
     * Maps the radio pair to a type of 0 or 1; when neither button is checked,
     * getCheckedRadioButtonId returns -1 and the result is 1.
     */
    private int selectedType() {
        return firstTypeRadio.getId() == typeGroup.getCheckedRadioButtonId()
                ? 0
                : 1;
    }

    private void confirmDelete() {
        // The callback deletes by the note's row id; on success it shows a short toast, notifies
        // the listener, logs and closes, while on failure only a toast is shown and the dialog
        // stays open.
        Helper
                .promptConfirmationDialog(StringIds.deleteNoteConfirm,
                        0, getContext(), true, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (noteHelper.deleteNote(note.getId())) {
                                    Toast
                                            .makeText(getContext(), StringIds.noteDeleted, 0)
                                            .show();
                                    listener.noteRemoved(note);
                                    AnalyticHelper
                                            .logEvent(AnalyticHelper
                                                            .CATEGORY.NOTE_MANAGER,
                                                    AnalyticHelper
                                                            .ACTION.REMOVE, getContext());
                                    dismiss();
                                } else Toast.makeText(getContext(), StringIds.operationFailed, 0).show();
                            }
                        });
    }

    private void save() {
        // Holds Unix seconds, not milliseconds: 1,700,000,000,000 ms becomes 1,700,000,000, which
        // fits an int.
        int currentTimeMillis;
        // Blank or whitespace-only text is rejected with an error on the field, and nothing is
        // written.
        if (textInput.getText().toString().trim().isEmpty()) {
            textInput.setError(getString(StringIds.emptyFieldError));
            return;
        }
        // The two mode checks are separate ifs, but mode holds one value, so at most one branch
        // runs.
        if (mode == EditMode.UPDATE) {
            if (note == null) return;
            // If the trimmed text and the type both match the stored note, the dialog just closes
            // without a database write or listener call.
            if (note.getNote().equals(textInput.getText().toString().trim())
                    && note.getPosition() == selectedType()) {
                dismiss();
                return;
            }
            currentTimeMillis = (int) (System.currentTimeMillis() / 1000);
            NoteItem item = new NoteItem();
            // The row id, item id and created date are carried over, so only the text, type and
            // update date change.
            item.setId(note.getId());
            item.setItemId(note.getItemId());
            item.setNote(textInput.getText().toString().trim());
            item.setPosition(selectedType());
            item.setUpdateDate(currentTimeMillis);
            item.setCreatedDate(note.getCreatedDate());
            if (noteHelper.updateNote(item)) {
                Toast.makeText(getContext(), StringIds.noteSaved, 0).show();
                listener.noteUpdated(item);
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.NOTE_MANAGER, AnalyticHelper.ACTION.UPDATE, getContext());
                dismiss();
            } else Toast.makeText(getContext(), StringIds.operationFailed, 0).show();
        }
        if (mode == EditMode.ADD) {
            currentTimeMillis = (int) (System.currentTimeMillis() / 1000);
            NoteItem item2 = new NoteItem();
            item2.setItemId(noteId);
            item2.setNote(textInput.getText().toString().trim());
            item2.setPosition(selectedType());
            item2.setUpdateDate(currentTimeMillis);
            // A new note starts with its created and updated dates equal.
            item2.setCreatedDate(currentTimeMillis);
            if (noteHelper.addNote(item2)) {
                Toast.makeText(getContext(), StringIds.noteSaved, 0).show();
                listener.noteAdded(item2);
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.NOTE_MANAGER, AnalyticHelper.ACTION.ADD, getContext());
                dismiss();
                return;
            }
            Toast.makeText(getContext(), StringIds.operationFailed, 0).show();
        }
    }

    /**
     * Hides the keyboard before closing; it reads textInput, so it relies on onCreateDialog having
     * run.
     */
    @Override
    public void dismiss() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.cancelButton) {
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.NOTE_MANAGER, AnalyticHelper.ACTION.CANCEL, getContext());
            dismiss();
        } else {
            // Save and delete are matched by the buttons' own ids, and cancel by its resource id.
            if (view.getId() == saveButton.getId()) save();
            else if (view.getId() == deleteButton.getId()) confirmDelete();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        noteHelper = DatabaseHelper.newInstance(getActivity(), null);
        if (getArguments() != null) noteId = getArguments().getInt(itemKey);
        // The lookup runs on the main thread, and mode must be set here because onCreateDialog,
        // which the framework calls after onCreate, reads it.
        note = noteHelper.getItemNote(noteId);
        mode = note == null ? EditMode.ADD : EditMode.UPDATE;
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.NOTE_MANAGER, AnalyticHelper.ACTION.LAUNCH, getContext());
        super.onCreate(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View inflate = getActivity().getLayoutInflater().inflate(LayoutIds.noteDialog, null);
        host = (ActivityConnection) getActivity();
        textInput = inflate.findViewById(ViewIds.noteInput);
        saveButton = inflate.findViewById(ViewIds.okButton);
        deleteButton = inflate.findViewById(ViewIds.deleteButton);
        typeGroup = inflate.findViewById(ViewIds.noteTypeGroup);
        firstTypeRadio = inflate.findViewById(ViewIds.noteTypeFirst);
        secondTypeRadio = inflate.findViewById(ViewIds.noteTypeSecond);
        inflate.findViewById(ViewIds.cancelButton).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        String[] stringArray = getResources().getStringArray(ArrayIds.noteTypes);
        // Labels come from the string array only when it has exactly two entries; otherwise the
        // layout's own radio text stays.
        if (stringArray.length == 2) {
            firstTypeRadio.setText(stringArray[0]);
            secondTypeRadio.setText(stringArray[1]);
        }
        // INVISIBLE rather than GONE keeps the delete button's space in the layout.
        if (mode == EditMode.ADD) deleteButton.setVisibility(View.INVISIBLE);
        else if (mode == EditMode.UPDATE && note != null) {
            firstTypeRadio.setChecked(note.getPosition() == 0);
            secondTypeRadio.setChecked(note.getPosition() == 1);
            textInput.setText(note.getNote());
            // Places the cursor after the prefilled text.
            textInput.setSelection(textInput.getText().length());
        }
        textInput.setVisibility(View.VISIBLE);
        // Focus goes to the input, and the soft keyboard is toggled to show for it right away.
        textInput.requestFocus();
        ((InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(2, 1);
        View view = inflate;
        Dialog dialog = new Dialog(getActivity());
        // No title bar, and the window fills the screen in both directions.
        dialog.requestWindowFeature(1);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(-1, -1);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * ADD when no note exists for the id, UPDATE otherwise; decided once in onCreate.
     */
    public enum EditMode {
        ADD,
        UPDATE
    }

    /**
     * Receives the note object that was written or deleted, only after the database call reports
     * success.
     */
    public interface Listener {
        void noteAdded(NoteItem noteItem);

        void noteUpdated(NoteItem noteItem);

        void noteRemoved(NoteItem noteItem);
    }
}
