/*
 * Holds the editor's widgets and context and, once the dialog is shown, attaches SaveClickListener
 * to the positive button. The button can only be fetched after show, and a plain click listener
 * keeps the dialog open when validation fails.
 */
package app.alarm.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bravolor.mainmodel.helper.BackupStore;

import app.model.ActionDispatcher;
import app.model.TimedItem;

class EditorShowListener implements DialogInterface.OnShowListener {
        final AlertDialog dialog;
        final EditText text;
        final Activity activity;
        final int mode;
        final BackupStore dataManager;
        final ActionDispatcher dispatcher;
        final TimedItem item;

        EditorShowListener(AlertDialog dialog, EditText text, Activity activity, int mode, BackupStore dataManager, ActionDispatcher dispatcher, TimedItem item) {
            this.dialog = dialog;
            this.text = text;
            this.activity = activity;
            this.mode = mode;
            this.dataManager = dataManager;
            this.dispatcher = dispatcher;
            this.item = item;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // getButton returns the button created by setButton; it does not exist until the
            // dialog has been shown.
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new SaveClickListener(this, dialogInterface));
        }
    }
