/*
 * Exports the dictionary items whose ids arrive in the arguments, either as plain text handed to
 * Helper.share or as a .txt file shared through a FileProvider. Both paths load the items with
 * databaseHelper inside a background GetItemsAsysn and build the same text: titles only, or each
 * title with a divider and its raw description when the export checkbox is set. The isSharing flag
 * is set before a task starts and cleared in onPostExecute, so taps during a running task are
 * dropped. The file path may first ask for write permission and resume in
 * onRequestPermissionsResult. saveToFile fills the fileName and filePath fields that the share
 * intent then reads.
 */
package com.bravolor.mainmodel.pages;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DialogExport extends DialogFragment implements View.OnClickListener {
    interface Listener {
        void onAcceptedEvent();
    }

    private Listener listener;
    public static String KEY_ACTION_TYPE = "action_type";
    public static String KEY_ID = "item_key_id";
    /**
     * Read from the arguments in onCreate; onCreateDialog reads its length, so the dialog must be
     * created with an id array.
     */
    int[] itemIds;
    ImageView closeButton;
    TextView descriptionView;
    CheckBox exportCheckBox;
    CheckBox includeNotesCheckBox;
    ProgressBar progressBar;
    public String text = "";
    DatabaseHelper databaseHelper;
    /**
     * True from the start of a share task until its onPostExecute, and blocks a second task from
     * starting.
     */
    boolean isSharing = false;
    /**
     * Set by saveToFile and joined directly as filePath + fileName, so filePath always ends with a
     * slash.
     */
    String fileName, filePath;

    private void closeDialog() {
        getDialog().dismiss();
    }

    public static DialogExport newInstance(int[] ids) {
        DialogExport addItem = new DialogExport();
        Bundle bundle = new Bundle();
        bundle.putIntArray(KEY_ID, ids);
        addItem.setArguments(bundle);
        return addItem;
    }

    /**
     * From Android M to P, write permission is checked at runtime. When it is missing, a request
     * goes out and the file share waits for onRequestPermissionsResult.
     */
    private void shareFile() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request code 1990 must match the check in onRequestPermissionsResult, which
                // is where the share resumes once permission is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1990);
            } else {
                shareFileProcess();
            }
        } else shareFileProcess();
    }

    private void shareFileProcess() {
        if (isSharing) return;
        isSharing = true;
        final boolean withDescription = exportCheckBox.isChecked();
        // Notes are only included alongside descriptions; the checkbox listener in onCreateDialog
        // keeps the notes box unchecked and disabled whenever export is off.
        final boolean includeNotes = withDescription && includeNotesCheckBox.isChecked();
        // Captured on the main thread because the background step needs it for strings, the
        // package name and the FileProvider URI.
        final Activity activity = getActivity();
        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            List<DictItem> items;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... strings) {
                String text = "";
                items = databaseHelper.getItems(itemIds, withDescription, includeNotes);
                for (DictItem item : items) {
                    // Without descriptions, items "a" and "b" give "a\nb\n"; with descriptions,
                    // each item becomes its title, a dashed line, its raw description and three
                    // newlines.
                    if (!withDescription) text += item.title + "\n";
                    else {
                        text += item.title + "\n----------\n" + item.rawDescription + "\n\n\n";
                    }
                }
                // With no items the text stays empty, so nothing is written and null comes back,
                // which means no toast.
                if (!text.isEmpty()) {
                    text += "\n\n" + activity.getString(R.string.app_name) +
                            "\n" + "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                    String result = saveToFile(text, activity);
                    // saveToFile returns "" on success and the exception message on failure; a
                    // failure message is returned so onPostExecute can show it as a toast.
                    if (result.isEmpty()) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        // getUriForFile needs a FileProvider registered under the authority
                        // package name + ".export" that covers this path.
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".export", new File(filePath + fileName)));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // If the chooser cannot start, the exception is swallowed and null is
                            // still returned, so no toast is shown.
                            startActivity(Intent.createChooser(share, ""));
                        } catch (Exception ignored) {
                        }
                    } else {
                        return result;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                isSharing = false;
                if (s != null) Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
            }
        };
        getItemsAsysn.execute("");

        // Logged when the task is started, not when it finishes.
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EXPORT_DIALOG, AnalyticHelper.ACTION.SHARE_FILE, getContext());
    }

    private void shareText() {
        if (isSharing) return;
        isSharing = true;
        final boolean withDescription = exportCheckBox.isChecked();
        final boolean includeNotes = withDescription && includeNotesCheckBox.isChecked();
        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            List<DictItem> items;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... strings) {
                String text = "";
                items = databaseHelper.getItems(itemIds, withDescription, includeNotes);
                for (DictItem item : items) {
                    if (!withDescription) text += item.title + "\n";
                    else {
                        text += item.title + "\n----------\n" + item.rawDescription + "\n\n\n";
                    }
                }
                if (!text.isEmpty()) {
                    // Unlike the file path, no app name or store link footer is added here.
                    Helper.share(text, getActivity());
                    // SHARE is logged only when there was text to share, while SHARE_TEXT below is
                    // logged on every start.
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EXPORT_DIALOG, AnalyticHelper.ACTION.SHARE, getContext());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                isSharing = false;
            }
        };
        getItemsAsysn.execute("");
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EXPORT_DIALOG, AnalyticHelper.ACTION.SHARE_TEXT, getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id; any other view is ignored.
        if (view.getId() == R.id.close_btn) closeDialog();
        else if (view.getId() == R.id.export_dialog_button_share_file) {
            shareFile();
        } else if (view.getId() == R.id.export_dialog_button_share_text) {
            shareText();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(KEY_ID);
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EXPORT_DIALOG, AnalyticHelper.ACTION.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.export_dialog, null);
        dialogView.findViewById(R.id.export_dialog_button_share_file).setOnClickListener(this);
        dialogView.findViewById(R.id.export_dialog_button_share_text).setOnClickListener(this);
        // The file button is hidden when Configuration reports the write permission as not added,
        // which leaves only text sharing.
        if (!Configuration.isAddedWriteExternalStoragePermission(getContext()))
            dialogView.findViewById(R.id.export_dialog_button_share_file).setVisibility(View.GONE);
        closeButton = dialogView.findViewById(R.id.close_btn);
        descriptionView = dialogView.findViewById(R.id.export_dialog_description);
        exportCheckBox = dialogView.findViewById(R.id.export_dialog_checkbox);
        includeNotesCheckBox = dialogView.findViewById(R.id.export_dialog_include_notes_checkbox);
        progressBar = dialogView.findViewById(R.id.progressBar);

        descriptionView.setText(String.format(getString(R.string.export_dialog_selected_items), String.valueOf(itemIds.length)));
        // Unchecking export also unchecks and disables the notes box, which keeps includeNotes
        // false whenever descriptions are off.
        exportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    includeNotesCheckBox.setEnabled(true);
                } else {
                    includeNotesCheckBox.setChecked(false);
                    includeNotesCheckBox.setEnabled(false);
                }
            }
        });

        closeButton.setOnClickListener(this);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        // windowAnimations is set on the window attributes before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // A transparent window background lets the layout's own shape show as the dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial does nothing, and because isSharing is only set inside shareFileProcess, the
        // user can tap again.
        if (requestCode == 1990 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareFileProcess();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Animation animation;
        // Scales the close button from 0 to full size around its centre, taking 200 ms after a 400
        // ms delay, with an overshoot at the end.
        animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(200);
        animation.setStartOffset(400);
        animation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if (closeButton != null) closeButton.startAnimation(animation);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Uses the attached activity, so it must be called while the fragment is attached.
     */
    public String saveToFile(String text) {
        return saveToFile(text, getActivity());
    }

    private String saveToFile(String text, Activity activity) {
        String saveFormat;
        // The 12-hour pattern adds an AM/PM marker, so morning and evening exports at the same
        // clock time get different names.
        if (DateFormat.is24HourFormat(activity)) {
            saveFormat = "dd-MM-yyyy HH-mm-ss";
        } else {
            saveFormat = "dd-MM-yyyy hh-mm-ss a";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(saveFormat);
        fileName = "export_data_" + sdf.format(new Date()) + ".txt";
        // Below Android Q the file goes to the storage root under the package name, and from Q on
        // to the app's external files directory; both end in "/temp/".
        filePath = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getPackageName() : String.valueOf(activity.getExternalFilesDir(null))) + "/temp/";
        try {
            File dir = new File(filePath);
            // The result of mkdirs is ignored; if the directory is missing, FileOutputStream
            // throws FileNotFoundException and its message is returned.
            dir.mkdirs();
            File file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // The stream opens in append mode, so a second export within the same second adds to
            // the existing file.
            FileOutputStream fOut = new FileOutputStream(file, true);
            try {
                // getBytes uses the platform default charset.
                fOut.write(text.getBytes());
            } finally {
                // The finally block closes the stream even when the write throws; that exception
                // is still caught below and turned into a message.
                fOut.close();
            }
            return "";
        } catch (FileNotFoundException e) {
            return e.getMessage();
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
