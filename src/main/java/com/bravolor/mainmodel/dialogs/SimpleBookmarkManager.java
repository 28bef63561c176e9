/*
 * Shows an AlertDialog for adding a bookmark folder or renaming and recoloring one. On success it
 * writes the folder through DatabaseHelper and tells both the open bookmark manager and the host
 * ComponentBox. The chosen color lives in the static selectedColor, shared by show and the color
 * picker's callback, so it is set afresh at the start of every show. The positive button gets its
 * real click handler only in onShow, which keeps the dialog open after a validation error.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.IntDef;
import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.text.MessageFormat;

public class SimpleBookmarkManager {

    /**
     * Limits the type argument of show to TYPE_NEW or TYPE_EDIT.
     */
    @IntDef({TYPE_NEW, TYPE_EDIT})
    public @interface DialogType {}
    public static final int TYPE_NEW = 0;
    public static final int TYPE_EDIT = 1;
    /**
     * Static, so it is shared by every dialog shown through this class; show assigns it on each
     * call.
     */
    static int selectedColor;

    /**
     * activity must be a ComponentBox, since it is cast both here and when the color picker opens.
     * For TYPE_EDIT, bookmark is the object that is modified and saved.
     */
    public static void show(final Activity activity, @DialogType final int type, final Bookmark bookmark) {
        final ComponentBox componentBox = (ComponentBox) activity;
        final DatabaseHelper helper = DatabaseHelper.newInstance(activity, null);
        selectedColor = BookmarkManager.getRandomColor();

        // Building Alert Dialog (Bookmark Manager Dialog)
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View bookmarkManagerView = activity.getLayoutInflater().inflate(R.layout.simple_bookmark_manager, null);
        alertDialogBuilder.setView(bookmarkManagerView);

        final ImageView colorBox = bookmarkManagerView.findViewById(R.id.colorbox);
        final EditText bookmarkName = bookmarkManagerView.findViewById(R.id.bookmark_name);
        // In edit mode the name and color start from the bookmark; a new folder keeps the random
        // color from BookmarkManager.
        if (type == TYPE_EDIT && bookmark != null) {
            bookmarkName.setText(bookmark.title);
            selectedColor = bookmark.color;
        }
        colorBox.setColorFilter(selectedColor);
        colorBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The picker hides the alpha slider and opens at the current color. A picked
                    // color updates both the static field and the preview tint.
                    ColorPickerDialog dialog = ColorPickerDialog.newBuilder().setShowAlphaSlider(false).setColor(selectedColor).create();
                    dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onColorSelected(int dialogId, @ColorInt int color) {
                            selectedColor = color;
                            colorBox.setColorFilter(selectedColor);
                        }

                        @Override
                        public void onDialogDismissed(int dialogId) {

                        }
                    });
                    dialog.show(((ComponentBox)activity).getSupportFragmentManager(), "color-picker-dialog");
                } catch (Exception exception) {
                    Crashlytics.logException(exception);
                }
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(R.string.add_bookmark);
        // The button is declared here without a handler. onShow replaces its click listener,
        // because the dialog's own button handling would dismiss it on every press.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(type == TYPE_NEW ? R.string.add : R.string.action_update), (DialogInterface.OnClickListener)null);
        DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton is called in onShow because the button exists only once the dialog has
                // been shown.
                final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.BOOKMARK_MANAGER, AnalyticHelper.ACTION.SAVE, activity);
                        Bookmark newBookmark = null;
                        // In edit mode the passed bookmark is changed in place, so callers holding
                        // it see the new title and color.
                        if (type == TYPE_NEW) newBookmark = new Bookmark();
                        else newBookmark = bookmark;
                        // A blank or whitespace-only name is rejected, but the title saved below
                        // is the text as typed, not trimmed.
                        if (bookmarkName.getText().toString().trim().equals("")) {
                            new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.bookmark_name_cannot_be_empty).setPositiveButton(R.string.ok, null).show();

                        } else if ((type == TYPE_NEW && helper.bookmarkAlreadyExists(bookmarkName.getText().toString(), 0)) || (type == TYPE_EDIT && helper.bookmarkAlreadyExists(bookmarkName.getText().toString(), bookmark.id))) {
                            //bookmark already added, cant add again
                            if (type == TYPE_NEW) {
                                // On a name clash, the existence check receives 0 for a new folder
                                // and the edited folder's own id otherwise, and each mode shows
                                // its own message.
                                new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.bookmark_name_already_exists).setPositiveButton(R.string.ok, null).show();
                            } else {
                                new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.save_failed_bookmark_name_exists).setPositiveButton(R.string.ok, null).show();
                            }

                        } else {
                            newBookmark.title = bookmarkName.getText().toString();
                            newBookmark.color = selectedColor;
                            if (type == TYPE_NEW) {
                                // The long row id from addBookmark is narrowed to int and set on
                                // the object before it is passed to the manager and the pages.
                                int newBookmarkId = (int) helper.addBookmark(newBookmark);
                                Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.new_bookmark_added), bookmarkName.getText().toString()), Toast.LENGTH_LONG).show();
                                newBookmark.id = newBookmarkId;
                                // Created now, as the stored b_created_date; the folder list shows this date.
                                newBookmark.createDate = (int) (System.currentTimeMillis() / 1000);
                            } else {
                                helper.updateBookmark(newBookmark);
                                Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.edited_bookmark), bookmarkName.getText().toString()), Toast.LENGTH_LONG).show();
                            }

                            // The bookmark manager view is updated only when it is visible, while
                            // the page notification below happens either way.
                            if (componentBox.isBookmarkManagerVisible()) {
                                BookmarkManager bookmarkManager = (BookmarkManager) componentBox.getBookmarkManagerView();
                                if (type == TYPE_NEW) bookmarkManager.onNewBookmarkAdded(newBookmark);
                                else bookmarkManager.updateBookmarkInfo(newBookmark);
                            }
                            // The pages (PageBookmark's folder list) hear of it as from the bookmark dialog.
                            if (type == TYPE_NEW) componentBox.addBookmark(6, newBookmark);
                            else componentBox.updateBookmark(6, newBookmark);

                            // After an error alert the dialog stays open, so the name can be corrected.
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        };
        alertDialog.setOnShowListener(showListener);
        alertDialog.show();

    }

    /**
     * Cancel and save callbacks, both without arguments.
     */
    public interface Listener {
        void onCancel();

        void onSave();
    }

}
