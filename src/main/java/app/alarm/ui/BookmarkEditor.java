/*
 * Shows a dialog for creating or editing a titled, colored item: a text field, a color swatch that
 * opens a color picker, and a positive button labeled create or save. The chosen color lives in
 * the static selectedColor field. The picker writes that field and SaveClickListener reads it when
 * saving, so two open editors would share it. Saving is wired through EditorShowListener, which
 * attaches SaveClickListener once the dialog is shown.
 */
package app.alarm.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import colorpicker.ColorSelectionListener;

import com.bravolor.mainmodel.helper.BackupStore;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import app.model.ActionDispatcher;
import app.model.TimedItem;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class BookmarkEditor {
    /**
     * Shared with SaveClickListener and reset on each showEditDialog call, so the most recently
     * opened editor's color wins.
     */
    static int selectedColor;

    // mode 0 creates a new item, mode 1 edits the given one
    public static void showEditDialog(Activity activity, int mode, TimedItem item){
        // The activity must be an ActionDispatcher; otherwise the cast throws ClassCastException.
        ActionDispatcher dispatcher = (ActionDispatcher) activity;
        BackupStore database = BackupStore.getInstance(activity,null);


        selectedColor = BookmarkDialog.getDefaultColor();


        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(LayoutIds.bookmark_editor_dialog, null);
        alert.setView(layout);

        ImageView colorPreview = layout.findViewById(ViewIds.color_preview);
        EditText text = layout.findViewById(ViewIds.title_input);

        if(mode == 1 && item != null) {
            text.setText(item.title);
            selectedColor = item.color;
        }
        colorPreview.setColorFilter(selectedColor);
        colorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    ColorPickerDialog d = ColorPickerDialog.newBuilder()
                            .i(false)
                            .d(selectedColor)
                            .create();

                    d.setColorPickerDialogListener(new ColorSelectionListener() {
                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            // Writing the static field is what carries the pick into the save
                            // step; the swatch tint is refreshed to match.
                            selectedColor = color;
                            colorPreview.setColorFilter(selectedColor);

                        }

                        @Override
                        public void onDialogDismissed(int dialogId) {

                        }
                    });

                    d.show(((ActionDispatcher)activity).getSupportFragmentManager(), "color-picker-dialog");
                }
                catch (Exception e){
                    // Picker failures are reported to Crashlytics and swallowed, which leaves the
                    // editor open with the old color.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        AlertDialog listDialog = alert.create();
        listDialog.setTitle(StringIds.edit_bookmark_title);
        // The null listener only creates the button. Its real handler is attached after show,
        // replacing the default behavior that dismisses the dialog on every click.
        listDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(mode == 0 ? StringIds.create : StringIds.save), (DialogInterface.OnClickListener) null);

        listDialog.setOnShowListener(new EditorShowListener(listDialog, text, activity, mode, database, dispatcher, item));
        listDialog.show();
    }
}
