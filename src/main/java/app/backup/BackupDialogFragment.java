/*
 * Presents a full-screen dialog that hosts a preference screen for backing up and restoring app
 * data. Backups are stored either as gzip-compressed JSON files on device storage or in Firebase
 * Storage under the signed-in user's folder. The nested settings fragment sends each preference
 * click to a flow. Most flows let the user pick targets in a chooser dialog, then run chained
 * steps one at a time through BackupCallback, DownloadListener, FinishCallback and DoneCallback,
 * where each step starts the next from its completion. Long work runs in AsyncTask or Firebase
 * tasks and reports back on the main thread, while the static currentActivity and appContext and
 * the userCancelled flag are shared across these flows and with RestoreDownloadListener and
 * RestoreResultCallback.
 */
package app.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.Manager;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.LocaleObj;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import autobackup.BackupCallback;
import autobackup.BackupScheduler;
import dialogs.ProgressDialogFragment;
import filepicker.DirectoryPickListener;
import filepicker.FilePicker;
import app.model.LanguageManager;
import logging.Logger;
import com.bravolor.model.R;

/**
 * The outer dialog supplies only the card frame and the close button. All backup and restore logic
 * lives in the nested BackupSettingsFragment, which this dialog adds into R.id.flFrameP when its
 * view is built.
 */
public class BackupDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Shared host activity. The nested fragment and the restore helper classes use it to build
     * alert dialogs, check permissions, run progress updates on its UI thread and mark the app as
     * restored. Those paths need it to point at a live activity before they run.
     */
    public static AppCompatActivity currentActivity;
    /**
     * Stored statically so the nested fragment's static helpers can reach a context for analytics,
     * locale lookup and preferences. Within this screen it is set in onCreate, before onCreateView
     * adds the nested fragment. refreshBackupPathPreference still returns early if it is null.
     */
    private static Context appContext;
    private FirebaseAuth auth;
    private FirebaseStorage storage;
    private StorageReference storageRef;
    /**
     * Default database helper for this dialog. The backup and restore flows below open their own
     * helper for each app unit instead.
     */
    private DatabaseHelper backupStore;
    public String prefix = "";

    /**
     * Creates the dialog with an empty argument bundle. No argument is read back anywhere in this
     * class.
     */
    public static BackupDialogFragment newInstance() {
        BackupDialogFragment f = new BackupDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Only the close button is wired to this listener, in onCreateView.
        if (view.getId() == R.id.bClose) {
            dismissDialog();
        }

    }

    private void dismissDialog() {
        getDialog().dismiss();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Firebase handles are taken here, before onCreateView checks auth.
        auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        appContext = getContext();
        backupStore = DatabaseHelper.newInstance(appContext, null);

    }

    /**
     * Builds a plain Dialog rather than an AlertDialog so the card layout returned from
     * onCreateView fills the whole window.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater.inflate(R.layout.card_settings, null);
        Dialog d = new Dialog(getActivity());

        // Touching outside closes the dialog. The scale animation style runs on show and hide, and
        // the transparent background lets only the card's own shape show.
        d.setCanceledOnTouchOutside(true);
        d.getWindow().getAttributes().windowAnimations = R.style.scale_up_out_animation;
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.card_settings, container, false);

        View bClose = view.findViewById(R.id.bClose);
        bClose.setOnClickListener(this);

        // The settings list is added as a child fragment, so its lifecycle follows this dialog.
        // That includes its listener registration in onResume and its removal in onPause.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.flFrameP, new BackupSettingsFragment())
                .commit();


        // If no auth instance is available, a non-cancelable prompt appears with a single restart
        // button. That button closes the prompt and finishes the host activity.
        if (auth == null) {

            new AlertDialog.Builder(currentActivity)
                    .setTitle(R.string.restart)
                    .setMessage(R.string.restart_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.restart, (dialog, which) -> dismissAndFinish(dialog, which))
                    .create()
                    .show();


        }


        return view;


    }


    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();

        getActivity().finish();

    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the window fills the screen in both
        // directions. It is set in onResume, after DialogFragment has already shown the dialog in
        // onStart.
        window.setLayout(-1, -1);
        Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        anim.setStartOffset(400);
        anim.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
    }

    /**
     * Preference screen behind the dialog. A click on a backup, restore or path preference starts
     * one flow. The online and offline auto-backup switches are watched through the
     * shared-preferences listener while the screen is resumed. The class is static, so it holds no
     * reference to the outer dialog and reaches shared state only through the outer static fields.
     */
    public static class BackupSettingsFragment extends PreferenceFragmentCompat

            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The Firebase handles are taken in onCreatePreferences. Every flow checks auth and its
         * current user before using them.
         */
        private FirebaseAuth auth;
        private FirebaseStorage storage;
        private StorageReference storageRef;
        /**
         * Read when a local backup finishes, to show the canceled text instead of a result. It is
         * reset at the start of each folder pick.
         */
        private boolean cancelled = false;

        /**
         * Registered as a field initializer because the Activity Result API requires registration
         * before the fragment is created. Results go to onFileChosen.
         */
        ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onFileChosen(result));
        /**
         * Shared cancel flag for the restore flows. Each flow resets it at start, and the progress
         * dialog's cancel button sets it. It is package-private so RestoreDownloadListener and
         * RestoreResultCallback can read it, and the local import also receives it through
         * isCancelled.
         */
        boolean userCancelled = false;

        private static void onFileChosen(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Logger.log("ex1: " + result.getData().getData());
                Uri returnUri = result.getData().getData();

                Logger.log("data: " + returnUri);
                File file = new File(returnUri.toString());
                Logger.log("file1: " + file.getPath());
                Logger.log("file2: " + file.isFile());
                Logger.log("file3: " + file.getName());
                Logger.log("file4 exist: " + file.exists());


                File ff = new File(file, "az.txt");
                try {
                    ff.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * The order affects only display. The path preference and the offline summary are filled
         * synchronously, while the cloud summary is fetched asynchronously and fills its category
         * later.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.backup_preferences);

            auth = FirebaseAuth.getInstance();
            storage = FirebaseStorage.getInstance();
            storageRef = storage.getReference();

            refreshBackupPathPreference();

            updateOfflineBackupSummary();

            loadCloudBackupMetadata();

            Preference backupToCloud = findPreference("backup_to_cloud");
            Preference restoreFromCloud = findPreference("restore_from_cloud");
            Preference restoreFromCloudOldApps = findPreference("restore_from_cloud_for_old_apps");

            // Titles join two string resources with a slash. The old-apps entry also gets a
            // parenthesised suffix.
            if (backupToCloud != null)
                backupToCloud.setTitle(getString(R.string.upload_backup_to_cloud) + "/" + getString(R.string.sync));


            if (restoreFromCloud != null)
                restoreFromCloud.setTitle(getString(R.string.restore_from_cloud) + "/" + getString(R.string.restore));



            if (restoreFromCloudOldApps != null)
                restoreFromCloudOldApps.setTitle(getString(R.string.restore_from_cloud) + "/" + getString(R.string.restore) + " (" + getString(R.string.old_apps) + ")");


            // The old-apps cloud restore is offered only in Single layout mode. In any other mode
            // it is hidden.
            if (AppSettings.getAppType(getContext()) != AppSettings.LayoutMode.Single) {

                if (restoreFromCloudOldApps != null)
                    restoreFromCloudOldApps.setVisible(false);

            }

            // The account row shows the signed-in user's display name and email. It is left
            // unchanged when nobody is signed in.
            Preference p = findPreference("account_info");
            if (p != null && auth != null && auth.getCurrentUser() != null) {
                p.setTitle(auth.getCurrentUser().getDisplayName());
                p.setSummary(auth.getCurrentUser().getEmail());
            }

        }


        /**
         * Keys not listed here fall through to the superclass, which includes the auto-backup
         * switches. Their changes arrive through onSharedPreferenceChanged instead. The superclass
         * result is always returned, whatever flow ran.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            switch (preference.getKey()) {
                case "backup":
                    pickBackupFolder();
                    break;
                case "restore":
                    pickRestoreFile();
                    break;


                case "backup_to_cloud":
                    backupToCloudFlow();
                    break;
                case "restore_from_cloud":

                    restoreFromCloud();
                    break;

                case "restore_from_cloud_for_old_apps":
                    restoreCloudByEmail();
                    break;
                case "backup_path":
                    chooseBackupPath();
                    break;

                case "online_backup_manager":
                    openOnlineBackupManager();
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onPause() {
            // Removed here and added in onResume, so switch changes are handled only while this
            // screen is in front, and the listener does not outlive it.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);


            super.onPause();
        }

        /**
         * Request codes tie a permission answer back to the action that asked for it.
         * pickBackupFolder uses 1990 and chooseBackupPath uses 1992, and 1991 reruns
         * pickRestoreFile. Only the first result is checked, which matches the single permission
         * each request asks for.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults) {
            // A denial shows the rationale dialog while the system still allows asking again, and
            // otherwise a dialog that leads to app settings. Both paths return without retrying.
            // An empty result array skips this check and falls through to the retry below.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(
                        permissions[0])) {
                    showPermissionRationale(permissions[0], requestCode);
                    return;
                } else {
                    showPermissionDenied();
                    return;
                }
            }
            // On a grant the original action runs again. This time hasWritePermission passes and
            // the picker opens.
            switch (requestCode) {
                case 1990:
                    pickBackupFolder();
                    break;
                case 1991:
                    pickRestoreFile();
                    break;
                case 1992:
                    chooseBackupPath();
                    break;
            }
        }

        @Override
        public void onResume() {
            // Paired with the removal in onPause.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // The online switch schedules or cancels the periodic cloud backup from its new value.
            if (key.equals("online_auto_backup")) {
                scheduleOnlineAutoBackup();
            } else if (key.equals("offline_auto_backup")) {
                checkOfflineAutoBackup();
                refreshBackupPathPreference();
            }
        }

        private static void dismissSnackbar(View v) {


        }

        private void openOnlineBackupManager() {

        }

        /**
         * Starts a local backup. The user chooses a folder, then in Single mode chooses the apps,
         * and one file per chosen app is written into that folder.
         */
        private void pickBackupFolder() {

            File downloadFolder;

            // From API 30 the picker is confined to the public Downloads folder. Below that, no
            // root or start path is set.
            if (Build.VERSION.SDK_INT >= 30) {
                downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else {
                downloadFolder = null;
            }

            // Reset at the start of each run. startSelectedBackups reads it when it reports the
            // result.
            cancelled = false;
            if (getActivity() == null) {
                return;
            }
            // If the permission is missing, a request is made and this call stops.
            // onRequestPermissionsResult with code 1990 calls back into this method once the
            // permission is granted.
            if (!hasWritePermission(1990)) {
                return;
            }

            // Directory-only mode, so the listener receives a folder, and that folder becomes the
            // target for every backup file.
            FilePicker filePicker = FilePicker.Companion.create(getActivity());
            filePicker.setMode(FilePicker.PickerMode.DIRECTORY_ONLY);

            if (downloadFolder != null) {
                filePicker.setRootDirectory(downloadFolder);
                filePicker.setStartPath(downloadFolder.getAbsolutePath());
            }
            filePicker.setOnSelectedListener((file, s) -> showBackupAppPicker(file, s));


            filePicker.show();
        }

        /**
         * Builds the list of apps to back up into the chosen folder. The user's picks are
         * collected in selectedIndices, which holds positions in the sorted list, not unit ids.
         */
        private void showBackupAppPicker(File file, String s) {
            List<AppUnit> items = new ArrayList<>();
            Set<Integer> selectedIndices = new HashSet<>();
            AppUnit activeAppUnit;


            // In Single mode only units that are installed and available are listed. The active
            // unit gets orderId 0 and every other unit gets 1.
            if (AppSettings.getAppType(getContext()) == AppSettings.LayoutMode.Single) {
                activeAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());
                for (AppUnit unit : Manager.getInstance(getContext()).getAppUnitObjects()) {

                    if (AppUnitUtils.isInstalledAndAvailable(unit.uid, getContext())) {
                        unit.orderId = 1;
                        items.add(unit);
                        if (activeAppUnit != null && unit.getUid().equals(activeAppUnit.getUid())) {
                            // Position 0 is preselected because the sort below moves the active
                            // unit (orderId 0) ahead of the rest (orderId 1). For example,
                            // installed A, active B and installed C get orderIds 1, 0 and 1 and
                            // sort to B, A, C, so checkbox 0 marks B. With no active unit, nothing
                            // is preselected.
                            selectedIndices.add(0);
                            unit.orderId = 0;
                        }
                    }
                }
                // The comparator subtracts orderIds, which are only 0 or 1 here, so it cannot
                // overflow. Collections.sort is stable, so the other units keep the manager's
                // order.
                Collections.sort(items, (a, b) -> a.orderId - b.orderId);
            } else {
                // Outside Single mode the only target is this app's own package. It is built as a
                // bare unit carrying just the package id, and it is preselected.
                AppUnit mainUnit = new AppUnit();
                mainUnit.package_id = getContext().getPackageName();
                items.add(mainUnit);
                selectedIndices.add(0);
            }
            List<AppUnit> finalItems = items;
            // The same listener serves the dialog's positive button and the direct call below, so
            // both paths go through startSelectedBackups.
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> startSelectedBackups(selectedIndices, finalItems, file, dialog, which);

            if (AppSettings.getAppType(getContext()) == AppSettings.LayoutMode.Single) {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(R.string.available_codes);

                // Cancel only closes the chooser, and no backup starts.
                b.setNegativeButton(android.R.string.cancel, null);
                // Rows reuse the single-choice layout but behave as a multi-select. The checkbox
                // state is read from selectedIndices each time a row is bound, so recycled row
                // views never carry another row's check.
                ArrayAdapter<AppUnit> myAdapter = new ArrayAdapter<AppUnit>(getContext(), R.layout.c_app_unit_single_choice,
                        R.id.tvTitle, items.toArray(new AppUnit[0])) {

                    final Locale locale = LanguageManager.getLocale(appContext);

                    // On a Set, remove(position) boxes the int and removes that value. This
                    // differs from List.remove(int), which removes by index.
                    private static void toggleSelection(CheckBox checkBox, Set<Integer> selectedIndices, int position, View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                        if (checkBox.isChecked()) {
                            selectedIndices.add(position);
                        } else {
                            selectedIndices.remove(position);

                        }
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        AppUnit u = getItem(position);

                        TextView tvId = v.findViewById(R.id.tvId);
                        TextView tvTitle = v.findViewById(R.id.tvTitle);
                        TextView tvSubTitle = v.findViewById(R.id.tvSubTitle);
                        ImageView ivIcon = v.findViewById(R.id.ivIcon);
                        CheckBox checkBox = v.findViewById(R.id.checkbox);
                        TextView tvAppNotAvailable = v.findViewById(R.id.tvAppNotAvailable);

                        // Rows for apps that are not installed or not available are greyed out,
                        // show the not-available label and are not clickable, so they cannot be
                        // toggled.
                        boolean installedAndAvailable = AppUnitUtils.isInstalledAndAvailable(u.getUid(), getContext());

                        checkBox.setChecked(selectedIndices.contains(position));

                        tvAppNotAvailable.setVisibility(installedAndAvailable ? View.GONE : View.VISIBLE);
                        v.setEnabled(installedAndAvailable);
                        tvTitle.setEnabled(installedAndAvailable);
                        tvSubTitle.setEnabled(installedAndAvailable);
                        ivIcon.setEnabled(installedAndAvailable);
                        tvId.setEnabled(installedAndAvailable);
                        v.setClickable(installedAndAvailable);

                        checkBox.setEnabled(installedAndAvailable);
                        // The checkbox ignores its own taps. Selection changes only through the
                        // row's click listener below, which keeps the box and selectedIndices in
                        // step.
                        checkBox.setClickable(false);


                        // Numbering is 1-based for display, while selectedIndices stays 0-based.
                        tvId.setText(position + 1 + "");
                        tvTitle.setText(u.getTitle().getData(locale.getLanguage()));
                        tvSubTitle.setText("");

                        LocaleObj icon = u.icon;

                        if (icon != null) {
                            String iconPath = icon.getData(locale.getLanguage());
                            // An icon value that is not already a full http address is treated as
                            // a key. It is formatted together with the package id into a full icon
                            // address.
                            if (iconPath != null && !iconPath.startsWith("http")) {
                                iconPath = String.format("http://cdn.example/apps/icons/%s_%s.png", u.getPackageId(), iconPath);
                            }
                            // Picasso shows the launcher icon when loading fails. A unit with no
                            // icon gets the launcher icon directly.
                            Picasso.get().load(iconPath).error(R.drawable.widget_launcher_icon).into(ivIcon);
                        } else {
                            ivIcon.setImageResource(R.drawable.widget_launcher_icon);
                        }
                        v.setOnClickListener(v1 -> {
                            toggleSelection(checkBox, selectedIndices, position, v1);
                        });
                        return v;
                    }

                };
                // No item listener is set, so taps reach only each row's own click listener, and
                // the chooser stays open while the user selects.
                b.setAdapter(myAdapter, null);

                b.setPositiveButton(R.string.available_codes, onClickListener);
                AlertDialog dlg = b.create();
                dlg.show();
            } else {
                // Outside Single mode the chooser is skipped. The backup starts at once with the
                // preselected own-package unit, and the dialog argument is null.
                onClickListener.onClick(null, 0);


            }

        }

        /**
         * Turns the chosen positions into units and writes one backup file per unit into the
         * folder, one after another. The selection set is unordered, so the write order follows
         * the set's iteration, not the list order.
         */
        private void startSelectedBackups(Set<Integer> selectedIndices, List<AppUnit> items, File file, DialogInterface dialog, int which) {
            List<AppUnit> selectedItems = new ArrayList<>();
            for (Integer index : selectedIndices) {
                // Any position outside the list is dropped.
                if (index >= 0 && index < items.size()) {
                    selectedItems.add(items.get(index));
                }
            }

            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, R.string.initializing);
            progressDialog.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");


            // backupAllApps reports only the last unit's result. With nothing selected it finishes
            // at once with PREFERENCE_MISSING, so the user sees the missing-preferences text.
            backupAllApps(getContext(), file, selectedItems, 0, new BackupCallback() {
                @Override
                public void onFinish(boolean success, int code) {
                    Logger.log("finish code: " + code);

                    ProgressDialogFragment.dismissSafely(progressDialog, getActivity());
                    // Mapping of the result code to a message. WRITE_PERMISSION shows
                    // no_backup_files and PREFERENCE_MISSING shows the missing-preferences text.
                    // Any other code, and BACKUP_DONE, keeps the success text.
                    int msgBody = R.string.success;
                    if (cancelled) {
                        msgBody = R.string.canceled;

                    } else {
                        if (code != BACKUP_DONE) {
                            if (code == WRITE_PERMISSION) {
                                msgBody = R.string.no_backup_files;
                            } else if (code == PREFERENCE_MISSING) {
                                msgBody = R.string.backup_file_preferences_missing_noti;
                            }
                        }

                    }


                    showMessage(getView(), getContext(), getString(msgBody));
                }
            });


        }

        /**
         * Used by the cloud chooser's sort. The orderIds there are 0 or 1, so the subtraction is
         * safe.
         */
        private static int compareByOrder(AppUnit a, AppUnit b) {
            return a.orderId - b.orderId;
        }

        /**
         * Starts a local restore. The user picks a .backup file, the app it belongs to is found
         * from the name stored inside the file, and the file is imported into that app's database.
         */
        public void pickRestoreFile() {
            userCancelled = false;

            File downloadFolder;

            if (Build.VERSION.SDK_INT >= 30)
                downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            else
                downloadFolder = null;


            // The progress dialog is created here but shown only when the import starts, in the
            // BackupCallback.onStart of onBackupFileVerified.
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, -1);
            // Cancel sets userCancelled. The import receives it through isCancelled, and the
            // finish handler reports canceled.
            progressDialog.setOnCancelClickListener((dialog, which) -> onRestoreLocalCancel(dialog, which));


            FilePicker filePicker = FilePicker.Companion.create(appContext);

            // The picker lists only files with this extension. onRestoreFileChosen checks the
            // chosen name again.
            filePicker.setExtension("backup");

            if (downloadFolder != null) {
                filePicker.setRootDirectory(downloadFolder);
                filePicker.setStartPath(downloadFolder.getAbsolutePath());
            }

            filePicker.setMode(FilePicker.PickerMode.CUSTOM_EXTENSION);
            filePicker.setOnSelectedListener((file, s) -> onRestoreFileChosen(filePicker, progressDialog, file, s));
            filePicker.show();
        }

        private void onRestoreFileChosen(FilePicker filePicker, ProgressDialogFragment progressDialog, File file, String s) {

            // A selection is accepted only if it is a regular file whose name has a dot after the
            // first character and whose text after the last dot occurs within "backup". For
            // example, "notes.backup" has its dot at index 5 and the extension "backup", so it
            // passes, while ".backup" fails because its dot is at index 0. A rejected pick leaves
            // the picker open.
            if (file.isFile() && ((s.lastIndexOf(".") > 0) &&
                    ("backup").contains(s.subSequence(s.lastIndexOf(".") + 1, s.length())))) {
                filePicker.dismiss();
                // The name is read on a background thread before anything is imported, so a wrong
                // or broken file is refused without touching any database.
                readBackupName(file, (success, name) -> onBackupFileVerified(file, progressDialog, success, name));
            }
        }

        private void onRestoreLocalCancel(DialogInterface dialog, int which) {
            userCancelled = true;

        }

        private void onBackupFileVerified(File file, ProgressDialogFragment progressDialog, boolean success, String name) {

            // success is false when the file could not be read as gzip JSON or had no name field.
            if (!success) {
                showMessage(null, getContext(), getString(R.string.backup_file_not_perfect));
                return;
            }
            DatabaseHelper backupStore;
            // In Separated mode the file must carry this app's own package name, and it is
            // imported into the default database.
            if (AppSettings.getAppType(getContext()) == AppSettings.LayoutMode.Separated) {
                if (name != null && !name.equals(Helper.getAppPackageName(getContext())))
                {
                    showMessage(null, getContext(), getString(R.string.backup_file_not_perfect));
                    return;
                }
                backupStore = DatabaseHelper.newInstance(currentActivity, null);
            } else {
                // Other modes look up the unit whose package id matches the name. The unit must
                // exist and be installed and available.
                AppUnit appUnit = DictionaryConfiguration.findAppUnitByPackageId(name, getContext());
                if (appUnit == null) {

                    showMessage(getView(), getContext(), getString(R.string.app_not_installed));
                    return;
                }
                if (!AppUnitUtils.isInstalledAndAvailable(appUnit.getUid(), getContext())) {

                    showMessage(getView(), getContext(), getString(R.string.app_not_installed));
                    return;
                }
                // Per-unit database file. For example, uid d7 gives "d7.db".
                backupStore = DatabaseHelper.forDatabase(getContext(), appUnit.getUid() + ".db");
            }


            this.restoreFromFile(file, backupStore, new BackupCallback() {
                @Override
                public void onFinish(boolean success, int code) {
                    // The progress dialog is dismissed through currentActivity. A message is shown
                    // only while this fragment still has a view.
                    ProgressDialogFragment.dismissSafely(progressDialog, currentActivity);

                    // userCancelled takes priority over the result code.
                    if (getView() != null) {
                        int msgBody = R.string.restore_complete;
                        if (userCancelled) {
                            msgBody = R.string.canceled;

                        } else {
                            // On success, both the non-cancelable restart prompt and the
                            // restore_complete message are shown. PREFERENCE_MISSING switches the
                            // message to the not-perfect text. Any other code keeps
                            // restore_complete as the text.
                            if (code == BACKUP_DONE) {

                                AlertDialog dlg = new AlertDialog.Builder(currentActivity)
                                        .setTitle(msgBody)
                                        .setMessage(R.string.restart_required)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> openMainAfterRestore(dialog, which))
                                        .create();
                                dlg.show();


                            } else if (code == PREFERENCE_MISSING) {
                                msgBody = R.string.backup_file_not_perfect;
                            }
                        }


                        BackupSettingsFragment.showMessage(getView(), getContext(), getString(msgBody));
                    }
                }

                // The restart_required prompt leads here. It relaunches MainActivity in a cleared
                // task (CLEAR_TASK needs NEW_TASK), so the old screens finish and drop their pages.
                private void openMainAfterRestore(DialogInterface dialog, int which) {
                    Intent mStartActivity = new Intent(getContext(), MainActivity.class);
                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    BackupSettingsFragment.this.startActivity(mStartActivity);
                }

                @Override
                public void onStart() {

                    // onStart is called from onPreExecute on the main thread, so this Handler
                    // binds to the main looper. Posting the call delays showing the dialog until
                    // the current message has been handled.
                    Handler handler = new Handler();
                    handler.post(() -> showRestoreProgress(progressDialog));


                }

                private void showRestoreProgress(ProgressDialogFragment progressDialog) {
                    progressDialog.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
                }
            }, new DatabaseHelper.ProgressListener() {

                @Override
                public void onProgress(int progress, int max) {
                    // Progress may arrive from the import's worker thread, so the dialog is
                    // updated on the activity's UI thread. With no activity, the update is
                    // dropped.
                    Activity activity = currentActivity;
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            updateProgress(progressDialog, progress, max);
                        });
                    }

                }

                @Override
                public boolean isCancelled() {
                    // Lets the import see a cancel pressed on the progress dialog.
                    return userCancelled;
                }

                private void updateProgress(ProgressDialogFragment progressDialog, int progress, int max) {

                    // For example, progress 37 and max 200 give 18.5, which is truncated to 18 and
                    // shown as "37/200" and "18%". With max 0 the division yields NaN or Infinity,
                    // which the cast turns into 0 or Integer.MAX_VALUE rather than throwing.
                    double percentage = (double) progress * 100 / (double) max;
                    int percentage_i = (int) percentage;


                    progressDialog.setMessage(getString(R.string.restoring) + "..." + "\n" + progress + "/" + max + "\n" + percentage_i + "%");

                }
            });


        }

        /**
         * Imports one gzip backup file into the given database off the main thread. It is
         * package-private so RestoreDownloadListener can reuse it. onStart and onFinish run on the
         * main thread before and after the work. The plain AsyncTask execute runs tasks one at a
         * time, so restores queued back to back never overlap.
         */
        final void restoreFromFile(File filename, DatabaseHelper backupStore, BackupCallback callback, DatabaseHelper.ProgressListener progressListener) {

            new AsyncTask<String, String, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showChanges();
                }

                private void showChanges() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // success is true only for BACKUP_DONE. The code itself is passed along so
                    // callers can choose the message.
                    if (callback != null)
                        callback.onFinish(result == BackupCallback.BACKUP_DONE, result);
                }


                @Override
                protected Integer doInBackground(final String... params) {

                    try {
                        // A fixed half-second delay before reading. An interrupt is ignored and
                        // the read goes ahead.
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    int ret;
                    try {
                        // Only the first line is read. writeBackupFile stores the whole export as
                        // the output of JSONObject.toString(), which escapes line breaks and adds
                        // none, so the first line holds the entire backup.
                        BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(filename)))));
                        String json_v2 = br.readLine();
                        br.close();
                        JSONObject backupJSON = new JSONObject(json_v2);
                        // A false result from importData and any read or parse error all map to
                        // PREFERENCE_MISSING. Only a successful import marks the app as restored.
                        // Exceptions of other types are not caught here.
                        if (backupStore.importData(backupJSON, progressListener)) {
                            AppSettings.setAppRestored(currentActivity, true);
                            ret = BackupCallback.BACKUP_DONE;
                        } else
                            ret = BackupCallback.PREFERENCE_MISSING;

                    } catch (IOException | JSONException e) {
                        ret = BackupCallback.PREFERENCE_MISSING;

                    }


                    return ret;
                }
            }.execute("");

        }

        /**
         * Completion signal for the chained cloud download and restore steps. It is called once,
         * after the last item.
         */
        interface FinishCallback {
            void onComplete();
        }

        /**
         * Fills the online backup category summary from the custom metadata that
         * uploadBackupToCloud attaches to this app's cloud backup. When online, it fetches the
         * metadata, builds an HTML summary, caches it in Configuration and shows it. When offline,
         * it shows the cached text instead. A failed fetch only logs and leaves the summary as it
         * was.
         */
        private void loadCloudBackupMetadata() {
            if (getActivity() == null || auth == null || auth.getCurrentUser() == null) {
                return;
            }
            PreferenceCategory backupPrefs = findPreference("online_backup_category");
            if (backupPrefs == null)
                return;

            if (Helper.isOnline(getActivity())) {
                // This is the same path that uploadBackupToCloud writes and restoreCloudBackup
                // reads: the user's uid, then apps, then the package, then data.backup.
                String fullPath = String.format("%s/apps/%s/data.backup", auth.getCurrentUser().getUid(), Helper.getAppPackageName(appContext));
                storageRef.child(fullPath).getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata metadata) {
                        // The page may have closed while the request ran.
                        if (!isAdded())
                            return;
                        Log.v("sam", "sam: " + "loadCloudBackupMetadata: " + metadata.toString());
                        String timeStamp = metadata.getCustomMetadata("time");
                        String deviceName = metadata.getCustomMetadata("device");
                        String favorites = metadata.getCustomMetadata("favorite");
                        String bookmarks = metadata.getCustomMetadata("bookmark");
                        String bookmarkItems = metadata.getCustomMetadata("bookmarkitem");
                        String history = metadata.getCustomMetadata("history");
                        String notes = metadata.getCustomMetadata("note");
                        String items = metadata.getCustomMetadata("added");
                        String edits = metadata.getCustomMetadata("edited");


                        String niceSummary = "";

                        if (getActivity() != null) {

                            // A stored upload error comes first, in red. onUploadFailure writes
                            // it, and a successful upload clears it to empty.
                            String error = Configuration.getString(getActivity(), "backup_online_last_exception", "");
                            if (!error.isEmpty()) {
                                niceSummary = niceSummary + "<font color='red'>" + error + "</font><br>";
                            }
                        }

                        if (timeStamp != null) {
                            // The time value is the uploader's System.currentTimeMillis() stored
                            // as text. It is parsed back to a long for formatting, and the device
                            // name follows after a slash when present.
                            niceSummary = niceSummary + getString(R.string.last_sync) + " " + Helper.formatDate(Long.parseLong(timeStamp), getActivity());

                            if (deviceName != null)
                                niceSummary = niceSummary + " / " + deviceName;
                            niceSummary = niceSummary + "<br>";

                        }

                        // Each count line appears only when its backup item is enabled and the
                        // metadata carries that value. Both bookmark lines are gated by the same
                        // item. For example: "<last sync> <time> / Tab-A<br><favorites>:
                        // 12<br><history>: 40<br>".
                        if (AppSettings.isBackupItemEnabled(getActivity(), 3)) {
                            if (favorites != null)
                                niceSummary = niceSummary + getString(R.string.cloud_favorites) + ": " + favorites + "<br>";
                        }

                        if (AppSettings.isBackupItemEnabled(getActivity(), 5)) {
                            if (bookmarks != null)
                                niceSummary = niceSummary + getString(R.string.cloud_bookmarks) + ": " + bookmarks + "<br>";
                        }

                        if (AppSettings.isBackupItemEnabled(getActivity(), 5)) {
                            if (bookmarkItems != null)
                                niceSummary = niceSummary + getString(R.string.cloud_bookmark_items) + ": " + bookmarkItems + "<br>";
                        }
                        if (AppSettings.isBackupItemEnabled(getActivity(), 2)) {
                            if (history != null)
                                niceSummary = niceSummary + getString(R.string.cloud_history) + ": " + history + "<br>";
                        }
                        if (AppSettings.isBackupItemEnabled(getActivity(), 8)) {
                            if (notes != null)
                                niceSummary = niceSummary + getString(R.string.cloud_notes) + ": " + notes + "<br>";
                        }
                        // The added and edited lines depend on whether the app supports adding and
                        // editing words. The edited line comes last and gets no trailing break.
                        if (AppSettings.isAddWordSupported(getActivity())) {
                            if (items != null)
                                niceSummary = niceSummary + getString(R.string.added_items) + ": " + items + "<br>";
                        }

                        if (AppSettings.isEditWordSupported(getActivity())) {
                            if (edits != null)
                                niceSummary = niceSummary + getString(R.string.edited_items) + ": " + edits;
                        }
                        // The cached copy is what the offline branch shows the next time.
                        Configuration.putString(getActivity(), "online_backup_metadata_summary", niceSummary);
                        backupPrefs.setSummary(Html.fromHtml(niceSummary));
                        Log.v("sam", "sam: loadCloudBackupMetadata 4 : " + niceSummary);


                    }
                }).addOnFailureListener(new OnFailureListener() {


                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.v("sam", "sam: " + exception.getMessage());
                    }
                });

            } else {
                // Offline, the last fetched summary is shown, or an empty summary if none was ever
                // stored.
                backupPrefs.setSummary(Html.fromHtml(Configuration.getString(getActivity(), "online_backup_metadata_summary", "")));

            }
        }


        /**
         * Lets the user pick the folder for offline auto backups. A granted permission request
         * with code 1992 comes back to this method.
         */
        private void chooseBackupPath() {
            if (getActivity() == null)
                return;

            if (!hasWritePermission(1992))
                return;

            FilePicker backupDirectoryPicker = FilePicker.Companion.create(getActivity());
            backupDirectoryPicker.setMode(FilePicker.PickerMode.DIRECTORY_ONLY);

            // The same Downloads confinement from API 30 as the backup folder picker.
            if (Build.VERSION.SDK_INT >= 30) {
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                backupDirectoryPicker.setRootDirectory(downloadFolder);
                backupDirectoryPicker.setStartPath(downloadFolder.getAbsolutePath());
            }

            String currentPath = Configuration.getString(getActivity(), "backup_path", "");


            backupDirectoryPicker.setOnSelectedListener(new DirectoryPickListener() {
                @Override
                public void onSelected(File file, String name) {
                    // The stored value is a file path, not the folder: the app's package name plus
                    // ".backup" is appended. For example, picking /storage/Download in package a.b
                    // stores /storage/Download/a.b.backup.
                    String backupPath1 = file.getAbsolutePath() + "/" + getActivity().getPackageName() + ".backup";
                    Configuration.putString(getContext(), "backup_path", backupPath1);
                    // A new path clears the stored last offline result, so an old error stops
                    // showing.
                    Configuration.remove(appContext, "last_offline_backup_result");
                    refreshBackupPathPreference();

                }
            });

            backupDirectoryPicker.show();


        }

        /**
         * Prefers a long Snackbar on the given view. With no view it falls back to a Toast, and
         * with neither a view nor a context nothing is shown.
         */
        static void showMessage(View v, Context context, String msg) {

            if (v != null) {
                // The OK action's handler is empty because a Snackbar already dismisses itself
                // when its action is tapped.
                Snackbar.make(v, msg, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, view -> dismissSnackbar(view)).show();

            } else if (context != null) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }

        }


        /**
         * Retry asks for the same permission with the same request code, so the answer returns to
         * onRequestPermissionsResult and can resume the original action. Not now simply closes the
         * dialog.
         */
        private void showPermissionRationale(String permission, int requestCode) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(currentActivity);
            alertBuilder.setTitle(R.string.permission_required)
                    .setMessage(R.string.storage_permission_is_needed)
                    .setPositiveButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{permission}, requestCode);
                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }

        /**
         * Used once the system no longer shows the permission request. OK opens this app's details
         * page in system settings.
         */
        private void showPermissionDenied() {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(currentActivity);
            alertBuilder.setTitle(R.string.permission_denied)
                    .setMessage(R.string.permission_required_storage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent appSettingsIntent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + currentActivity.getPackageName()));
                            startActivity(appSettingsIntent);

                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }

        /**
         * Exports a database to one gzip-compressed UTF-8 JSON file on the serial AsyncTask
         * executor. The result code tells callers what went wrong. WRITE_PERMISSION means the file
         * could not be opened, PREFERENCE_MISSING covers any other failure, and BACKUP_DONE means
         * success.
         */
        public static void writeBackupFile(File file, AppUnit unit, DatabaseHelper backupStore, BackupCallback callback) {
            new AsyncTask<String, String, Integer>() {
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (callback != null)
                        callback.onFinish(result == BackupCallback.BACKUP_DONE, result);
                }

                @Override
                protected Integer doInBackground(String... params) {
                    try {
                        // A fixed half-second delay before exporting. An interrupt is logged and
                        // the export goes ahead.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject backupJSON = backupStore.exportData(true);
                        // the backup is tagged with the package of the app it belongs to
                        if (backupJSON.has("name")) {
                            // Retagging happens only when the export already has a name field. An
                            // export without one stays untagged, and its file is later refused by
                            // onBackupFileVerified because readBackupName returns null for it.
                            backupJSON.remove("name");
                            try {
                                backupJSON.put("name", unit.getPackageId());
                            } catch (JSONException e) {
                            }
                        }
                        // The gzip stream wraps the file stream, so closing it writes the gzip
                        // trailer as well. A file that is not closed would not read back through
                        // GZIPInputStream.
                        OutputStream out = new GZIPOutputStream(new FileOutputStream(file));
                        out.write(backupJSON.toString().getBytes(Charset.forName("UTF-8")));
                        out.close();
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_SUCCESS, appContext);
                        return BackupCallback.BACKUP_DONE;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return BackupCallback.WRITE_PERMISSION;
                    } catch (IOException e) {
                        e.printStackTrace();
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SETTINGS, AnalyticHelper.ACTION.BACKUP_FAIL, appContext);
                        // Only I/O failures log the failure analytics event. Any other exception
                        // returns the same code without an event.
                        return BackupCallback.PREFERENCE_MISSING;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return BackupCallback.PREFERENCE_MISSING;
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (callback != null)
                        callback.onStart();
                }
            }.execute("");
        }

        /**
         * Writes one backup per unit starting at index, one after another, by calling itself from
         * the previous write's callback. Only the last unit's success and code reach the caller,
         * so earlier failures are not reported. An empty list reports PREFERENCE_MISSING at once.
         */
        public static void backupAllApps(Context context, File folder, List<AppUnit> units, int index, BackupCallback callback) {
            if (index <= units.size() && units.size() != 0) {
                AppUnit unit = units.get(index);
                // A unit with an empty uid stands for the default database. Any other unit's data
                // comes from "<uid>.db".
                DatabaseHelper backupStore = unit.getUid().isEmpty() ? DatabaseHelper.newInstance(context, null)
                        : DatabaseHelper.forDatabase(context, unit.getUid() + ".db");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The pattern follows the 12-hour or 24-hour setting. Lowercasing turns the AM/PM
                // marker into am or pm, so the 12-hour form reads dd.MM.yyyy-hh.mm am before the
                // spaces are replaced below.
                String date = new SimpleDateFormat(AppSettings.is24HourFormat(context) ? "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a")
                        .format(calendar.getTime()).toLowerCase();
                // The name is the id, the date and the device joined by underscores, with every
                // space replaced by a dash. For example, uid d7 on device "Tab A" gives
                // d7_<date>_Tab-A.backup. A unit with an empty uid uses its package id instead.
                String fileName = new StringBuilder().append(unit.getUid().isEmpty() ? unit.getPackageId() : unit.getUid())
                        .append("_").append(date).append("_").append(Helper.getDeviceName()).append(".backup").toString()
                        .replace(" ", "-");
                writeBackupFile(new File(folder, fileName), unit, backupStore, new BackupCallback() {
                    @Override
                    public void onFinish(boolean success, int code) {
                        // index + 1 < size decides between continuing the chain and finishing.
                        // This unit's result is passed on only when it is the last unit.
                        if (index + 1 < units.size()) {
                            backupAllApps(context, folder, units, index + 1, callback);
                        } else if (callback != null) {
                            callback.onFinish(success, code);
                        }
                    }
                });
                return;
            }
            if (callback != null) {
                callback.onFinish(false, BackupCallback.PREFERENCE_MISSING);
            }
        }

        /**
         * Exports a database, counts its records, compresses it in memory and uploads it to the
         * signed-in user's folder, then attaches the counts as custom metadata. It runs on the
         * thread-pool executor, so it does not wait behind the serial AsyncTask queue used by the
         * local file backups and restores.
         */
        public static void uploadBackupToCloud(Context context, DatabaseHelper backupStore, AppUnit unit, BackupCallback callback) {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            StorageReference rootRef = FirebaseStorage.getInstance().getReference();
            // With no signed-in user nothing runs and the callback is never called.
            if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null) {
                new AsyncTask<String, String, String>() {
                    // Stores the error text for the settings summary, which shows it in red. It
                    // reports PREFERENCE_MISSING whatever the failure was.
                    private static void onUploadFailure(Context context, BackupCallback callback, Exception e) {
                        Log.v("sam", "sam: fail: 1");
                        e.printStackTrace();
                        Log.v("sam", "sam: fail: 2");
                        if (context != null) {
                            Configuration.putString(context, "backup_online_last_exception", e.getMessage());
                        }
                        if (callback != null) {
                            callback.onFinish(false, BackupCallback.PREFERENCE_MISSING);
                        }
                        Log.v("sam", "sam: fail: 3 : " + (callback != null));
                    }

                    // Only logs the upload percentage. The progress dialog is not updated from
                    // here.
                    private static void logUploadProgress(UploadTask.TaskSnapshot snapshot) {
                        Log.v("sam", "sam: upload: Upload is "
                                + snapshot.getBytesTransferred() * 100.0 / snapshot.getTotalByteCount() + "% done");
                    }

                    // Signals that the counts are now on the server, so the settings screen can
                    // reload its summary.
                    private static void onMetadataUpdated(BackupCallback callback, StorageMetadata metadata) {
                        if (callback != null) {
                            callback.onMetadataUpdated();
                        }
                    }

                    // Clears the stored error and reports success before the metadata write has
                    // finished. onFinish therefore comes before the new counts can be read, and
                    // callers that need fresh counts wait for onMetadataUpdated.
                    private static void onUploadSuccess(Context context, BackupCallback callback, int favorites, int bookmarks,
                                                        int bookmarkItems, int notes, int history, int edited, int added,
                                                        StorageReference reference, UploadTask.TaskSnapshot snapshot) {
                        if (context != null) {
                            Configuration.putString(context, "backup_online_last_exception", "");
                        }
                        if (callback != null) {
                            callback.onFinish(true, BackupCallback.BACKUP_DONE);
                        }
                        // The keys written here are the ones loadCloudBackupMetadata reads back.
                        // Values are stored as text, and time is milliseconds since the epoch.
                        reference.updateMetadata(new StorageMetadata.Builder().setCustomMetadata("device", Helper.getDeviceName())
                                .setCustomMetadata("time", "" + System.currentTimeMillis())
                                .setCustomMetadata("favorite", "" + favorites).setCustomMetadata("bookmark", "" + bookmarks)
                                .setCustomMetadata("bookmarkitem", "" + bookmarkItems).setCustomMetadata("note", "" + notes)
                                .setCustomMetadata("history", "" + history).setCustomMetadata("edited", "" + edited)
                                .setCustomMetadata("added", "" + added).build())
                                .addOnSuccessListener(metadata -> onMetadataUpdated(callback, metadata));
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // This is the same per-user, per-package path that the cloud summary and
                        // the single-app cloud restore read.
                        String fullPath = firebaseAuth.getCurrentUser().getUid() + "/apps/" + unit.getPackageId() + "/data.backup";
                        try {
                            JSONObject backupJSON = backupStore.exportData(true);
                            // Each count is the length of a top-level array in the export. A
                            // missing array throws JSONException, and the upload ends with
                            // PREFERENCE_MISSING before anything is sent.
                            int favorites = backupJSON.getJSONArray("favority").length();
                            int bookmarks = backupJSON.getJSONArray("bookmark").length();
                            int notes = backupJSON.getJSONArray("note").length();
                            int history = backupJSON.getJSONArray("history").length();
                            int edited = backupJSON.getJSONArray("edit").length();
                            int added = backupJSON.getJSONArray("items").length();
                            JSONArray bookmarkArray = backupJSON.getJSONArray("bookmark");
                            // bookmarkItems sums the items arrays inside each bookmark. For
                            // example, bookmarks [{items:[a,b]},{items:[c]}] give bookmarks 2 and
                            // bookmarkItems 3.
                            int bookmarkItems = 0;
                            for (int i = 0; i < bookmarkArray.length(); i++) {
                                bookmarkItems += ((JSONObject) bookmarkArray.get(i)).getJSONArray("items").length();
                            }
                            // The compressed bytes are built fully in memory and sent with
                            // putBytes, so no temporary file is written.
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            OutputStream gzip = new GZIPOutputStream(bytes);
                            gzip.write(backupJSON.toString().getBytes(Charset.forName("UTF-8")));
                            gzip.close();
                            StorageReference reference = rootRef.child(fullPath);
                            // This copy is needed because bookmarkItems is reassigned in the loop,
                            // and a lambda may capture only effectively final locals.
                            int bookmarkItemCount = bookmarkItems;
                            // Listeners registered without an executor run on the main thread,
                            // even though putBytes is called here on a worker thread.
                            reference.putBytes(bytes.toByteArray()).addOnFailureListener(e -> onUploadFailure(context, callback, e))
                                    .addOnProgressListener(snapshot -> logUploadProgress(snapshot))
                                    .addOnSuccessListener(snapshot -> onUploadSuccess(context, callback, favorites, bookmarks,
                                            bookmarkItemCount, notes, history, edited, added, reference, snapshot));
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                // doInBackground runs off the main thread, so failures are posted
                                // to the main looper. The callback then runs on the same thread as
                                // the upload listeners.
                                new Handler(Looper.getMainLooper()).post(() -> callback.onFinish(false, BackupCallback.PREFERENCE_MISSING));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                new Handler(Looper.getMainLooper()).post(() -> callback.onFinish(false, BackupCallback.PREFERENCE_MISSING));
                            }
                        }
                        // There is no onPostExecute. The result arrives only through the upload
                        // listeners or the posted failure.
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }

        /**
         * Uploads one unit after another by recursing from each upload's onFinish. Only the last
         * unit's result reaches the caller, while every unit's metadata update is passed on. An
         * empty list reports PREFERENCE_MISSING at once.
         */
        public static void uploadAllToCloud(Context context, List<AppUnit> units, int index, BackupCallback callback) {
            if (index <= units.size() && units.size() != 0) {
                AppUnit unit = units.get(index);
                // A unit whose uid is null passes null as the database name.
                uploadBackupToCloud(context, DatabaseHelper.forDatabase(context, unit.uid != null ? unit.uid + ".db" : null), unit, new BackupCallback() {
                    @Override
                    public void onMetadataUpdated() {
                        if (callback != null)
                            callback.onMetadataUpdated();
                    }

                    @Override
                    public void onFinish(boolean success, int code) {
                        // The chain only moves on after onFinish. For a signed-out user,
                        // uploadBackupToCloud never calls back, so the chain stops there.
                        if (index + 1 < units.size()) {
                            uploadAllToCloud(context, units, index + 1, callback);
                        } else if (callback != null) {
                            callback.onFinish(success, code);
                        }
                    }
                });
                return;
            }
            if (callback != null) {
                callback.onFinish(false, BackupCallback.PREFERENCE_MISSING);
            }
        }

        /**
         * Syncs the backup path row with settings. The row is enabled only while offline auto
         * backup is on, and its summary shows the stored path or, when none is stored, the
         * no_backup_files text.
         */
        private void refreshBackupPathPreference() {

            if (appContext == null)
                return;

            SharedPreferences sp = PreferenceStore.getPreferences(appContext);

            // Reads the switch from the shared preference store, while the path lives in
            // Configuration. The two are stored separately.
            boolean autoBackup = sp.getBoolean("offline_auto_backup", false);


            Preference backupPath = findPreference("backup_path");
            String backupPathValue = Configuration.getString(getContext(), "backup_path", "");

            if (backupPath != null) {
                backupPath.setEnabled(autoBackup);

                // An empty path and a missing path both show the no-files text.
                if (backupPathValue.isEmpty()) {
                    backupPath.setSummary(getString(R.string.no_backup_files));
                } else {
                    backupPath.setSummary(getString(R.string.current_path) + ": " + backupPathValue);

                }
            }

            // Once a path is set, the summary shows the last offline result.
            if (backupPathValue != null && !backupPathValue.trim().isEmpty()) {
                updateOfflineBackupSummary();
            }
        }

        /**
         * Shows the offline auto-backup row's summary with either the last failure or the last
         * successful time appended.
         */
        private void updateOfflineBackupSummary() {
            Preference preference = findPreference("offline_auto_backup");
            if (preference == null)
                return;

            // The defaults are no backup time (0) and BACKUP_DONE, so a fresh install shows the
            // plain summary.
            long lastBackupTime = AppSettings.getLong(getContext(), "last_offline_backup_time", 0L).longValue();
            int lastBackupResult = AppSettings.getInt(getContext(), "last_offline_backup_result", BackupCallback.BACKUP_DONE).intValue();
            // A stored failure takes priority over the time. WRITE_PERMISSION adds the storage
            // error in red, PREFERENCE_MISSING adds the failure text, and any other code adds
            // nothing. chooseBackupPath removes the stored result, which brings back the
            // BACKUP_DONE default.
            if (lastBackupResult != BackupCallback.BACKUP_DONE) {
                String error = lastBackupResult == BackupCallback.WRITE_PERMISSION
                        ? "<br><i><font color=\"red\">" + getString(R.string.offline_backup_storage_error) + "</font></i>"
                        : lastBackupResult == BackupCallback.PREFERENCE_MISSING
                        ? "<br><i><font color=\"red\">" + getString(R.string.offline_backup_failed) + "</font></i>" : "";
                preference.setSummary(Html.fromHtml(getString(R.string.offline_auto_backup_summary) + error));
            } else if (lastBackupTime > 0L) {
                // Success with a known time appends a colored last-sync line.
                String time = Helper.formatDate(lastBackupTime, getActivity());
                preference.setSummary(Html.fromHtml(getString(R.string.offline_auto_backup_summary) + "<br><i><font color=\"#009688\">"
                        + getString(R.string.last_sync) + " " + time + "</font></i>"));
            } else {
                preference.setSummary(R.string.offline_auto_backup_summary);
            }
        }

        /**
         * onListed arrives once with the folder list. onDataChanged may follow for each folder
         * whose metadata loads later.
         */
        private interface BackupListCallback {
            void onDataChanged();

            void onListed(boolean success, List<BackupEntry> entries);
        }

        /**
         * Starts a cloud upload. It requires an attached activity, a signed-in user and a
         * connection. Separated mode uploads this app's own data directly, and other modes first
         * let the user choose which installed apps to upload.
         */
        private void backupToCloudFlow() {
            if (getActivity() == null || auth == null || auth.getCurrentUser() == null) {
                return;
            }
            if (!Helper.isOnline(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet));
                return;
            }

            // Separated mode builds a single bare unit carrying only this app's package id, so no
            // chooser is shown.
            if (AppSettings.getAppType(getContext()) == AppSettings.LayoutMode.Separated) {
                AppUnit appUnit = new AppUnit();
                appUnit.package_id = getContext().getPackageName();
                List<AppUnit> appUnits = new ArrayList<>();
                appUnits.add(appUnit);

                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, R.string.initializing);
                progressDialog.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");

                uploadAllToCloud(getContext(), appUnits, 0, new BackupCallback() {

                            @Override
                            public void onMetadataUpdated() {
                                // Reloads the settings summary once the new counts are written,
                                // which happens after onFinish.
                                loadCloudBackupMetadata();
                            }

                            @Override
                            public void onFinish(boolean success, int code) {


                                ProgressDialogFragment.dismissSafely(progressDialog, getActivity());
                                int msgBody = R.string.success;

                                // Besides the local-backup codes, NO_INTERNET is mapped to its own
                                // text here. An unrecognized code keeps the success text.
                                if (code != BACKUP_DONE) {
                                    if (code == WRITE_PERMISSION) {
                                        msgBody = R.string.permission;
                                    } else if (code == PREFERENCE_MISSING) {
                                        msgBody = R.string.backup_file_preferences_missing_noti;
                                    } else if (code == NO_INTERNET) {
                                        msgBody = R.string.no_internet;
                                    }
                                }
                                showMessage(getView(), getContext(), getString(msgBody));
                            }
                        }

                );
            } else {
                // Other modes list only installed and available units, with the active one sorted
                // first, the same way as the local backup chooser.
                AppUnit activeAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());
                List<AppUnit> items = Manager.getInstance(getContext()).getAppUnitObjects();

                List<AppUnit> informationItems = new ArrayList<>();
                Set<Integer> selectedIndices = new HashSet<>();
                // Position 0 is preselected before the loop, whether or not there is an active
                // unit. After the sort it is the active unit when there is one, and otherwise the
                // first installed unit. For an empty list, the bounds check in backupSelectedApps
                // drops it.
                selectedIndices.add(0);
                for (AppUnit unit : items) {

                    if (AppUnitUtils.isInstalledAndAvailable(unit.uid, getContext())) {
                        unit.orderId = 1;
                        informationItems.add(unit);
                        if (activeAppUnit != null && unit.getUid().equals(activeAppUnit.getUid())) {
                            unit.orderId = 0;
                        }
                    }
                }
                // The sort is stable, so units with equal orderId keep the manager's order.
                Collections.sort(informationItems, (a, b) -> compareByOrder(a, b));

                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(R.string.available_codes);
                b.setNegativeButton(android.R.string.cancel, null);
                // This adapter behaves the same as the local backup chooser's: the check state
                // comes from selectedIndices, rows for unavailable apps are disabled, and tapping
                // a row toggles its box.
                ArrayAdapter<AppUnit> myAdapter = new ArrayAdapter<AppUnit>(getContext(), R.layout.c_app_unit_single_choice,
                        R.id.tvTitle, informationItems.toArray(new AppUnit[0])) {

                    final Locale locale = LanguageManager.getLocale(appContext);

                    private static void toggleSelection(CheckBox checkBox, Set<Integer> selectedIndices, int position, View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                        if (checkBox.isChecked()) {
                            selectedIndices.add(position);
                        } else {
                            selectedIndices.remove(position);

                        }
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        AppUnit u = getItem(position);

                        TextView tvId = v.findViewById(R.id.tvId);
                        TextView tvTitle = v.findViewById(R.id.tvTitle);
                        TextView tvSubTitle = v.findViewById(R.id.tvSubTitle);
                        ImageView ivIcon = v.findViewById(R.id.ivIcon);
                        CheckBox checkBox = v.findViewById(R.id.checkbox);
                        TextView tvAppNotAvailable = v.findViewById(R.id.tvAppNotAvailable);

                        boolean installedAndAvailable = AppUnitUtils.isInstalledAndAvailable(u.getUid(), getContext());

                        checkBox.setChecked(selectedIndices.contains(position));

                        tvAppNotAvailable.setVisibility(installedAndAvailable ? View.GONE : View.VISIBLE);
                        v.setEnabled(installedAndAvailable);
                        tvTitle.setEnabled(installedAndAvailable);
                        tvSubTitle.setEnabled(installedAndAvailable);
                        ivIcon.setEnabled(installedAndAvailable);
                        tvId.setEnabled(installedAndAvailable);
                        v.setClickable(installedAndAvailable);

                        checkBox.setEnabled(installedAndAvailable);
                        checkBox.setClickable(false);


                        tvId.setText(position + 1 + "");
                        tvTitle.setText(u.getTitle().getData(locale.getLanguage()));
                        tvSubTitle.setText("");

                        LocaleObj icon = u.icon;

                        if (icon != null) {
                            String iconPath = icon.getData(locale.getLanguage());
                            if (iconPath != null && !iconPath.startsWith("http")) {
                                iconPath = String.format("http://cdn.example/apps/icons/%s_%s.png", u.getPackageId(), iconPath);
                            }
                            Picasso.get().load(iconPath).error(R.drawable.widget_launcher_icon).into(ivIcon);
                        } else {
                            ivIcon.setImageResource(R.drawable.widget_launcher_icon);
                        }
                        v.setOnClickListener(v1 -> {
                            toggleSelection(checkBox, selectedIndices, position, v1);
                        });
                        return v;
                    }

                };
                b.setAdapter(myAdapter, null);

                // Confirming hands the chosen positions to backupSelectedApps. Cancel uploads
                // nothing.
                b.setPositiveButton(R.string.available_codes, (dialog, which) ->

                        backupSelectedApps(selectedIndices, informationItems, dialog, which)

                );
                AlertDialog dlg = b.create();
                dlg.show();
            }
        }

        /**
         * Maps the positions to units, dropping any out of range, and uploads them one by one.
         * With nothing selected, uploadAllToCloud finishes at once with PREFERENCE_MISSING.
         */
        private void backupSelectedApps(Set<Integer> selectedIndices, List<AppUnit> items, DialogInterface dialog, int which) {
            List<AppUnit> selectedItems = new ArrayList<>();
            for (Integer index : selectedIndices) {
                if (index >= 0 && index < items.size()) {
                    selectedItems.add(items.get(index));
                }
            }

            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, R.string.initializing);
            progressDialog.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");


            // Only onFinish is overridden here, so the category summary is not reloaded after
            // these uploads.
            uploadAllToCloud(getContext(), selectedItems, 0, new BackupCallback() {
                @Override
                public void onFinish(boolean success, int code) {


                    Log.v("sam", "sam: finished 1 : " + success + " : " + code);
                    ProgressDialogFragment.dismissSafely(progressDialog, getActivity());
                    int msgBody = R.string.success;
                    if (code != BACKUP_DONE) {
                        if (code == WRITE_PERMISSION) {
                            msgBody = R.string.permission;
                        } else if (code == PREFERENCE_MISSING) {
                            msgBody = R.string.backup_file_preferences_missing_noti;
                        } else if (code == NO_INTERNET) {
                            msgBody = R.string.no_internet;
                        }
                    }
                    showMessage(getView(), getContext(), getString(msgBody));

                }
            });


        }

        interface DoneCallback {
            void onComplete();
        }

        /**
         * Single mode restores from a list of per-app cloud folders. Other modes restore this
         * app's own backup directly.
         */
        private void restoreFromCloud() {
            if (AppSettings.getAppType(getContext()) == AppSettings.LayoutMode.Single) {
                restoreCloudAppsList();
            } else {
                restoreCloudBackup();
            }
        }

        /**
         * Restores this app's own cloud backup into the default database. It requires an attached
         * activity, a signed-in user and a connection, and the progress dialog is shown before the
         * download starts.
         */
        private void restoreCloudBackup() {
            userCancelled = false;
            if (getActivity() == null || auth == null || auth.getCurrentUser() == null)
                return;

            if (!Helper.isOnline(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet));
                return;
            }
            // -1 is passed as the message resource, and the message is later set from the download
            // progress.
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, -1);
            progressDialog.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialog.setOnCancelClickListener((dialog, which) -> onRestoreCancel(dialog, which));

            String appCode = getContext().getPackageName();
            String fullPath = auth.getCurrentUser().getUid() + "/apps/" + appCode + "/data.backup";
            // An empty bucket string selects the default storage bucket in downloadCloudFile.
            // RestoreDownloadListener then shows progress and imports the downloaded file.
            downloadCloudFile("", fullPath, new RestoreDownloadListener(this, progressDialog));

        }

        private void onRestoreCancel(DialogInterface dialog, int which) {

            userCancelled = true;
        }

        private void onCloudListCancel(DialogInterface dialog, int which) {

            userCancelled = true;
        }

        /**
         * Lists the signed-in user's per-app cloud folders, lets the user choose which ones to
         * restore, then downloads and imports each chosen backup into its app's database.
         */
        private void restoreCloudAppsList() {
            userCancelled = false;
            if (getActivity() == null || auth == null || auth.getCurrentUser() == null)
                return;

            if (!Helper.isOnline(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet));
                return;
            }
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, -1);
            progressDialog.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialog.setOnCancelClickListener((dialog, which) -> onCloudListCancel(dialog, which));

            // myAdapter and alertDialog stay null until the chooser is built. Metadata that loads
            // before then is only stored on its entry and appears when the rows are first drawn.
            listCloudApps(new BackupListCallback() {
                              ArrayAdapter myAdapter;
                              AlertDialog alertDialog;

                              @Override
                              public void onDataChanged() {

                                  // Metadata arriving after the chooser opens redraws the rows, so
                                  // the size and time subtitles fill in.
                                  if (alertDialog != null && alertDialog.isShowing()) {
                                      if (myAdapter != null)
                                          myAdapter.notifyDataSetChanged();


                                  }
                              }

                              @Override
                              public void onListed(boolean success, List<BackupEntry> items) {

                                  // The progress dialog closes as soon as the folder list arrives,
                                  // before any metadata.
                                  ProgressDialogFragment.dismissSafely(progressDialog, getActivity());

                                  if (success == false) {
                                      showMessage(getView(), getContext(), getString(R.string.no_backup_found));
                                      return;
                                  }
                                  // On success the list is never null. An empty list means the
                                  // user has no app folders.
                                  if (items.size() == 0) {
                                      showMessage(getView(), getContext(), getString(R.string.no_backup_files));
                                  } else {
                                      Set<Integer> selectedIndices = new HashSet<>();
                                      List<BackupEntry> items_1 = new ArrayList<>();
                                      AppUnit activeAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());

                                      for (BackupEntry entry : items) {


                                          // Folders whose name does not match a known app unit are
                                          // dropped.
                                          AppUnit unit = DictionaryConfiguration.findAppUnitByPackageId(entry.name, getContext());
                                          if (unit != null) {
                                              entry.appUnit = unit;
                                              // The order value ranks entries: 1 for the active
                                              // app, 2 for other installed and available apps, and
                                              // 3 for the rest. For example, folders for X (not
                                              // installed), Y (active) and Z (installed) sort to
                                              // Y, Z, X, with Y preselected at position 0.
                                              entry.order = 3;
                                              // The current user's uid with no project makes
                                              // downloadBackupsSequentially use the default
                                              // bucket.
                                              entry.user = new UserRecord(auth.getCurrentUser().getUid(), null, null);
                                              if (activeAppUnit != null && unit.getUid().equals(activeAppUnit.getUid())) {
                                                  entry.order = 1;
                                                  selectedIndices.add(0);
                                              } else if (AppUnitUtils.isInstalledAndAvailable(unit.getUid(), getContext())) {
                                                  entry.order = 2;
                                              }
                                              items_1.add(entry);
                                          }

                                      }
                                      // Order values are only 1 to 3, so the subtraction cannot
                                      // overflow, and the stable sort keeps the listing order
                                      // within each rank.
                                      Collections.sort(items_1, (a, b) -> a.order - b.order);


                                      AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                                      b.setTitle(R.string.restoring);

                                      b.setNegativeButton(android.R.string.cancel, null);
                                      myAdapter = new ArrayAdapter<BackupEntry>(getContext(), R.layout.c_app_unit_single_choice,
                                              R.id.tvTitle, items_1.toArray(new BackupEntry[0])) {

                                          final Locale locale = LanguageManager.getLocale(appContext);

                                          private static void toggleSelection(CheckBox checkBox, Set<Integer> selectedIndices, int position, View v) {
                                              checkBox.setChecked(!checkBox.isChecked());
                                              if (checkBox.isChecked()) {
                                                  selectedIndices.add(position);
                                              } else {
                                                  selectedIndices.remove(position);

                                              }
                                          }

                                          @Override
                                          public View getView(int position, View convertView, ViewGroup parent) {
                                              View v = super.getView(position, convertView, parent);
                                              BackupEntry u = getItem(position);

                                              TextView tvId = v.findViewById(R.id.tvId);
                                              TextView tvTitle = v.findViewById(R.id.tvTitle);
                                              TextView tvSubTitle = v.findViewById(R.id.tvSubTitle);
                                              ImageView ivIcon = v.findViewById(R.id.ivIcon);
                                              CheckBox checkBox = v.findViewById(R.id.checkbox);
                                              TextView tvAppNotAvailable = v.findViewById(R.id.tvAppNotAvailable);

                                              boolean installedAndAvailable = AppUnitUtils.isInstalledAndAvailable(u.appUnit.uid, getContext());

                                              checkBox.setChecked(selectedIndices.contains(position));

                                              tvAppNotAvailable.setVisibility(installedAndAvailable ? View.GONE : View.VISIBLE);
                                              v.setEnabled(installedAndAvailable);
                                              tvTitle.setEnabled(installedAndAvailable);
                                              tvSubTitle.setEnabled(installedAndAvailable);
                                              ivIcon.setEnabled(installedAndAvailable);
                                              tvId.setEnabled(installedAndAvailable);
                                              v.setClickable(installedAndAvailable);

                                              checkBox.setEnabled(installedAndAvailable);
                                              checkBox.setClickable(false);


                                              tvId.setText(position + 1 + "");

                                              String subTitle;
                                              tvTitle.setText(u.appUnit.getTitle().getData(locale.getLanguage()));
                                              // The subtitle shows the file size, plus the
                                              // formatted upload time when the metadata has one.
                                              // Without metadata it stays empty.
                                              if (u.metadata != null) {
                                                  subTitle = Helper.formatFileSize(u.metadata.getSizeBytes());
                                                  if (u.metadata.getCustomMetadata("time") != null)
                                                      subTitle += ",   " + Helper.formatDate(Long.parseLong(u.metadata.getCustomMetadata("time")), getContext());
                                              } else
                                                  subTitle = "";
                                              tvSubTitle.setText(subTitle);

                                              LocaleObj icon = u.appUnit.icon;

                                              if (icon != null) {

                                                  String iconPath = icon.getData(locale.getLanguage());
                                                  if (iconPath != null && !iconPath.startsWith("http")) {
                                                      iconPath = String.format(getString(R.string.aws_base_url_appicons), u.appUnit.getPackageId(), iconPath);
                                                  }
                                                  Picasso.get().load(iconPath).error(R.drawable.widget_launcher_icon).into(ivIcon);
                                              } else {
                                                  ivIcon.setImageResource(R.drawable.widget_launcher_icon);
                                              }
                                              v.setOnClickListener(v1 -> {
                                                  toggleSelection(checkBox, selectedIndices, position, v1);
                                              });
                                              return v;
                                          }

                                      };
                                      b.setAdapter(myAdapter, null);

                                      b.setPositiveButton(R.string.restore, (dialog, which) -> onEntriesChosen(selectedIndices, items_1, dialog, which));
                                      alertDialog = b.create();
                                      alertDialog.show();
                                  }

                              }

                              // Maps the chosen positions to entries, dropping any out of range.
                              // restoreSelectedCloud does nothing when the result is empty.
                              private void onEntriesChosen(Set<Integer> selectedIndices, List<BackupEntry> items_1, DialogInterface dialog, int which) {
                                  List<BackupEntry> selectedItems = new ArrayList<>();
                                  for (Integer index : selectedIndices) {
                                      if (index >= 0 && index < items_1.size()) {
                                          selectedItems.add(items_1.get(index));
                                      }
                                  }

                                  restoreSelectedCloud(selectedItems);
                              }
                          }

            );

        }

        /**
         * Assumes a signed-in user, which every caller checks first. It lists the user's apps
         * folder, where each sub-folder holds one app's backup and is named by its package id.
         */
        private void listCloudApps(BackupListCallback callback) {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            StorageReference storageRef;

            storageRef = FirebaseStorage.getInstance().getReference().child(firebaseAuth.getCurrentUser().getUid() + "/apps/");

            // Both listeners are registered, and the complete listener also runs when the listing
            // fails.
            storageRef.listAll()
                    .addOnFailureListener(e -> failListing(callback, e))
                    .addOnCompleteListener(task -> onListResult(callback, task));
        }

        private static int compareEntries(BackupEntry entry1, BackupEntry entry2) {
            return entry1.order - entry2.order;
        }

        /**
         * A missing or failed result reports onListed(false, null).
         */
        private static void onListResult(BackupListCallback callback, Task<ListResult> task) {
            if (task.isSuccessful() && (task.getResult() != null)) {

                ListResult listResult = task.getResult();

                List<BackupEntry> pendingItems = new ArrayList<>();


                // Only sub-folders count, and plain files at this level are ignored. Each folder's
                // metadata is requested without waiting, so entries can still lack metadata when
                // they are first shown.
                for (StorageReference prefix : listResult.getPrefixes()) {
                    String appName = prefix.getName();
                    BackupEntry item = new BackupEntry(appName, null);

                    pendingItems.add(item);

                    Log.v("sam", "sam path: " + appName);


                    prefix.child("data.backup").getMetadata()
                            .addOnSuccessListener(metadata -> onMetadataLoaded(item, callback, prefix, metadata))
                            .addOnFailureListener(e -> logMetadataError(e));


                }
                // The list is handed over right away. Metadata then arrives later through
                // onMetadataLoaded, which triggers onDataChanged.
                callback.onListed(true, pendingItems);

            } else {
                callback.onListed(false, null);
            }
        }

        /**
         * Stores the metadata on its entry and asks the open chooser, if any, to redraw.
         */
        private static void onMetadataLoaded(BackupEntry item, BackupListCallback callback, StorageReference prefix, StorageMetadata metadata) {
            item.metadata = metadata;

            callback.onDataChanged();


            Log.v("sam", "sam: getMetadata: " + prefix.child("data.backup").getPath());
        }

        private static void logMetadataError(Exception e) {
            Log.v("sam", "sam: getMetadata: error:" + e.getMessage());
        }

        private static void failListing(BackupListCallback callback, Exception e) {
            callback.onListed(false, null);
        }

        /**
         * Downloads every selected file into a temp file first, then imports them one by one.
         * Downloads that fail are left out of pendingFiles. With nothing selected nothing starts.
         */
        private void restoreSelectedCloud(List<BackupEntry> selectedItems) {
            if (selectedItems.isEmpty())
                return;
            // One progress dialog covers both the downloads and the imports. Its cancel only sets
            // userCancelled.
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, -1);
            progressDialog.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialog.setOnCancelClickListener((dialog, which) -> onCloudRestoreAllCancel(dialog, which));

            List<PendingDownload> pendingFiles = new ArrayList<>();
            downloadBackupsSequentially(selectedItems, 0, pendingFiles,
                    () -> restoreAllCloud(pendingFiles, progressDialog));
        }

        private void onCloudRestoreAllCancel(DialogInterface dialog, int which) {

            userCancelled = true;
        }

        /**
         * If no file was downloaded, nothing is restored. Otherwise every file is imported in
         * turn, and the restart prompt follows the last import whatever the individual results
         * were.
         */
        private void restoreAllCloud(List<PendingDownload> pendingFiles, ProgressDialogFragment progressDialog) {
            if (pendingFiles.size() == 0) {
                ProgressDialogFragment.dismissSafely(progressDialog, currentActivity);
                showMessage(getView(), getContext(), currentActivity.getString(R.string.no_backup_found));
            } else {
                // restoreEachFile needs a non-empty list, which the size check above guarantees.
                restoreEachFile(pendingFiles, 0, () -> {

                            ProgressDialogFragment.dismissSafely(progressDialog, currentActivity);


                            AlertDialog dlg = new AlertDialog.Builder(currentActivity)
                                    .setMessage(R.string.restart_required)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> openMainActivity(dialog, which))
                                    .create();
                            dlg.show();


                        }

                );
            }
        }

        /**
         * The relaunch used after multi-app cloud restores. It has the same effect as the relaunch
         * after a local restore.
         */
        private void openMainActivity(DialogInterface dialog, int which) {

            Intent mStartActivity = new Intent(getContext(), MainActivity.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
        }

        /**
         * Finds every user record in the realtime database whose email equals the signed-in user's
         * email, then lists the app folders under each record's uid in that record's bucket. This
         * lets backups stored under other uids with the same email be restored. It requires a
         * signed-in user with an email.
         */
        private void restoreCloudByEmail() {
            userCancelled = false;
            if (getActivity() == null || auth == null || auth.getCurrentUser() == null || auth.getCurrentUser().getEmail() == null)
                return;

            if (!Helper.isOnline(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet));
                return;
            }
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.backingUp, -1);
            progressDialog.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialog.setOnCancelClickListener((dialog, which) -> onCloudRestoreCancel(dialog, which));

            progressDialog.setMessage(getString(R.string.retrieving_apps_list));

            // The query matches the email field exactly. Each child's key is taken as that
            // record's uid, and its project field names the storage bucket.
            FirebaseDatabase.getInstance().getReference().child("users")
                    .orderByChild("email")
                    .equalTo(auth.getCurrentUser().getEmail())
                    .get().addOnCompleteListener(task -> {
                        onCloudUserListed(progressDialog, task);
                    });
        }

        private void onCloudRestoreCancel(DialogInterface dialog, int which) {

            userCancelled = true;
        }

        /**
         * Handles the user query. An error shows its message, no matching record shows the
         * no-files text, and otherwise the user records are built and their folders are listed.
         */
        private void onCloudUserListed(ProgressDialogFragment progressDialog, Task<DataSnapshot> task) {
            if (!task.isSuccessful()) {
                Log.e("sam", "sam: Error getting data" + task.getException().getMessage());

                showMessage(getView(), getContext(), currentActivity.getString(R.string.no_backup_found) + ": " + task.getException().getMessage());
                ProgressDialogFragment.dismissSafely(progressDialog, currentActivity);

            } else if (task.getResult() == null || task.getResult().getChildrenCount() == 0) {

                // An empty result dismisses the progress dialog, and the chooser is never built.
                showMessage(getView(), appContext, currentActivity.getString(R.string.no_backup_files));
                ProgressDialogFragment.dismissSafely(progressDialog, currentActivity);
            } else {


                List<UserRecord> users = new ArrayList<>();
                List<BackupEntry> entries = new ArrayList<>();

                for (DataSnapshot userSnap : task.getResult().getChildren()) {
                    users.add(new UserRecord(userSnap.getKey(),
                            (String) userSnap.child("email").getValue(),
                            (String) userSnap.child("project").getValue()
                    ));
                }
                progressDialog.setMessage(getString(R.string.retrieving_apps_list));
                // A cancel pressed while the query ran stops here, before any folder is listed.
                if (userCancelled) {
                    Snackbar snackbar = Snackbar
                            .make(getView(), getString(R.string.canceled), Snackbar.LENGTH_LONG)
                            .setAction(R.string.ok, null);
                    snackbar.show();
                } else {

                    // The callback runs once, after the last user record is listed or at the first
                    // listing failure.
                    listUserFolders(users, 0, entries, new DoneCallback() {
                        ArrayAdapter myAdapter;
                        AlertDialog alertDialog;

                        @Override
                        public void onComplete() {
                            ProgressDialogFragment.dismissSafely(progressDialog, currentActivity);
                            // A cancel pressed during listing skips the chooser. The progress
                            // dialog has already been dismissed.
                            if (userCancelled)
                                return;

                            Set<Integer> selectedIndices = new HashSet<>();
                            List<BackupEntry> items_1 = new ArrayList<>();
                            AppUnit activeAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());

                            for (BackupEntry entry : entries) {
                                AppUnit unit = DictionaryConfiguration.findAppUnitByPackageId(entry.name, getContext());
                                if (unit != null) {
                                    entry.appUnit = unit;
                                    items_1.add(entry);
                                    // The same 1, 2, 3 ranking as the single-user list. The
                                    // continue statements give each entry exactly one order value.
                                    if (activeAppUnit != null && entry.appUnit.getUid().equals(activeAppUnit.uid)) {
                                        entry.order = 1;
                                        selectedIndices.add(0);
                                        continue;
                                    }
                                    if (AppUnitUtils.isInstalledAndAvailable(entry.appUnit.uid, getContext())) {
                                        entry.order = 2;
                                        continue;
                                    }

                                    entry.order = 3;

                                }

                            }

                            // The stable sort keeps the listing order within each rank.
                            Collections.sort(items_1, (a, b) -> compareEntries(a, b));


                            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                            b.setTitle(R.string.restoring);
                            b.setNegativeButton(android.R.string.cancel, null);
                            myAdapter = new ArrayAdapter<BackupEntry>(getContext(), R.layout.c_app_unit_single_choice,
                                    R.id.tvTitle, items_1.toArray(new BackupEntry[0])) {

                                final Locale locale = LanguageManager.getLocale(appContext);

                                private static void toggleSelection(CheckBox checkBox, Set<Integer> selectedIndices, int position, View v) {
                                    checkBox.setChecked(!checkBox.isChecked());
                                    if (checkBox.isChecked()) {
                                        selectedIndices.add(position);
                                    } else {
                                        selectedIndices.remove(position);

                                    }
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    BackupEntry u = getItem(position);

                                    TextView tvId = v.findViewById(R.id.tvId);
                                    TextView tvTitle = v.findViewById(R.id.tvTitle);
                                    TextView tvSubTitle = v.findViewById(R.id.tvSubTitle);
                                    ImageView ivIcon = v.findViewById(R.id.ivIcon);
                                    CheckBox checkBox = v.findViewById(R.id.checkbox);
                                    TextView tvAppNotAvailable = v.findViewById(R.id.tvAppNotAvailable);

                                    boolean installedAndAvailable = AppUnitUtils.isInstalledAndAvailable(u.appUnit.uid, getContext());

                                    checkBox.setChecked(selectedIndices.contains(position));

                                    tvAppNotAvailable.setVisibility(installedAndAvailable ? View.GONE : View.VISIBLE);
                                    v.setEnabled(installedAndAvailable);
                                    tvTitle.setEnabled(installedAndAvailable);
                                    tvSubTitle.setEnabled(installedAndAvailable);
                                    ivIcon.setEnabled(installedAndAvailable);
                                    tvId.setEnabled(installedAndAvailable);
                                    v.setClickable(installedAndAvailable);

                                    checkBox.setEnabled(installedAndAvailable);
                                    checkBox.setClickable(false);


                                    String subTitle = "";
                                    tvId.setText(position + 1 + "");
                                    tvTitle.setText(u.appUnit.getTitle().getData(locale.getLanguage()));
                                    // onFolderMetadata stores metadata without notifying the
                                    // adapter. Size and time appear only for entries whose
                                    // metadata had loaded when the row was bound.
                                    if (u.metadata != null) {
                                        subTitle = Helper.formatFileSize(u.metadata.getSizeBytes());
                                        if (u.metadata.getCustomMetadata("time") != null)
                                            subTitle += ",   " + Helper.formatDate(Long.parseLong(u.metadata.getCustomMetadata("time")), getContext());
                                    }
                                    tvSubTitle.setText(subTitle);

                                    LocaleObj icon = u.appUnit.icon;

                                    if (icon != null) {

                                        String iconPath = icon.getData(locale.getLanguage());
                                        if (iconPath != null && !iconPath.startsWith("http")) {
                                            iconPath = String.format("http://cdn.example/apps/icons/%s_%s.png", u.appUnit.getPackageId(), iconPath);
                                        }
                                        Picasso.get().load(iconPath).error(R.drawable.widget_launcher_icon).into(ivIcon);
                                    } else {
                                        ivIcon.setImageResource(R.drawable.widget_launcher_icon);
                                    }
                                    v.setOnClickListener(v1 -> {
                                        toggleSelection(checkBox, selectedIndices, position, v1);
                                    });
                                    return v;
                                }

                            };
                            b.setAdapter(myAdapter, null);

                            b.setPositiveButton(R.string.restore, (dialog, which) -> onEntriesChosen(selectedIndices, items_1, dialog, which));
                            alertDialog = b.create();
                            alertDialog.show();

                        }

                        private void onEntriesChosen(Set<Integer> selectedIndices, List<BackupEntry> items_1, DialogInterface dialog, int which) {
                            List<BackupEntry> selectedItems = new ArrayList<>();
                            for (Integer index : selectedIndices) {
                                if (index >= 0 && index < items_1.size()) {
                                    selectedItems.add(items_1.get(index));
                                }
                            }

                            restoreSelectedCloud(selectedItems);
                        }

                    });

                }

            }

        }

        /**
         * Visits the user records one at a time. For each it lists the uid's apps folder in the
         * record's bucket, adds an entry per sub-folder, then moves to the next record. users must
         * not be empty, and onCloudUserListed calls this only with at least one record. A listing
         * failure ends the walk at once, skipping the remaining records.
         */
        private void listUserFolders(List<UserRecord> users, int index, List<BackupEntry> entries, DoneCallback callback) {
            UserRecord user = users.get(index);
            // The bucket address is built from the project name. It is used only when a project is
            // set.
            String bucketUrl = "gs://" + user.project + ".appspot.com";
            // A record without a project uses the default bucket, as downloadBackupsSequentially does.
            FirebaseStorage storage = user.project == null || user.project.isEmpty() ? FirebaseStorage.getInstance() : FirebaseStorage.getInstance(bucketUrl);
            // The folder layout is the same as under the default bucket: the uid, then apps.
            StorageReference appsRef = storage.getReference(user.uid + "/apps");
            appsRef.listAll()
                    .addOnSuccessListener(listResult ->
                            onUserFolders(user, entries, index, users, callback, listResult))
                    .addOnFailureListener(e -> onUserListFailure(callback, e));
        }

        /**
         * Adds one entry per sub-folder, tagged with the record it came from so the download later
         * uses that uid and bucket.
         */
        private void onUserFolders(UserRecord user, List<BackupEntry> entries, int index, List<UserRecord> users, DoneCallback callback, ListResult listResult) {
            for (StorageReference prefix : listResult.getPrefixes()) {
                BackupEntry entry = new BackupEntry(prefix.getName(), user);
                entries.add(entry);
                Log.v("sam", "samfb: 1 prefix: " + prefix.getPath() + " : " + prefix.getName()
                );

                // Metadata is requested without waiting. A failure here leaves the entry with no
                // metadata, and the entry stays in the list.
                prefix.child("data.backup").getMetadata().addOnSuccessListener(metadata ->
                        onFolderMetadata(entry, prefix, metadata));
            }
            // The next record is listed only after this one's folder listing returns, so the
            // entries accumulate in record order.
            if (index + 1 < users.size()) {
                listUserFolders(users, index + 1, entries, callback);
            } else {
                callback.onComplete();
            }
        }

        /**
         * Only stores the metadata on its entry. No list is redrawn.
         */
        private static void onFolderMetadata(BackupEntry entry, StorageReference prefix, StorageMetadata metadata1) {
            entry.metadata = metadata1;
            Log.v("sam", "sam fb: " + prefix.getName());
        }

        /**
         * Finishes the walk on any listing failure, with whatever entries were collected so far.
         */
        private static void onUserListFailure(DoneCallback callback, Exception e) {
            Log.v("sam", "samfb: error: " + e.getMessage());

            callback.onComplete();
        }

        /**
         * Imports the downloaded files one after another, each into the "<uid>.db" of its entry's
         * app unit, and moves on whatever each import returns. The list must not be empty, which
         * restoreAllCloud checks.
         */
        private void restoreEachFile(List<PendingDownload> selectedItems, int index, FinishCallback callback) {
            PendingDownload pendingDownload = selectedItems.get(index);
            DatabaseHelper backupStore = DatabaseHelper.forDatabase(this.getContext(), pendingDownload.entry.appUnit.uid + ".db");
            restoreFromFile(pendingDownload.file, backupStore, new BackupCallback() {
                @Override
                public void onFinish(boolean success, int code) {
                    // The next file is imported only after the previous import's onFinish.
                    if (index + 1 < selectedItems.size()) {
                        restoreEachFile(selectedItems, index + 1, callback);
                    } else {
                        callback.onComplete();
                    }
                }
            }, new DatabaseHelper.ProgressListener() {
                @Override
                public void onProgress(int progress, int max) {

                }

                @Override
                public boolean isCancelled() {
                    // This listener never reports a cancel and ignores progress, so the dialog
                    // shows no import progress for these files.
                    return false;
                }
            });
        }

        /**
         * Pairs a downloaded temp file with the entry it came from, so the import can find the
         * target app unit.
         */
        static class PendingDownload {
            public File file;
            public BackupEntry entry;

            public PendingDownload(File file, BackupEntry entry) {
                this.file = file;
                this.entry = entry;

            }
        }

        /**
         * Downloads the selected backups one at a time, each from the bucket of its entry's user
         * record. Successes are added to pendingFiles and failures are skipped, then the callback
         * runs once after the last entry. For example, with three selected and the second failing,
         * pendingFiles ends with two files. selectedItems must not be empty.
         */
        private void downloadBackupsSequentially(List<BackupEntry> selectedItems, int index, List<PendingDownload> pendingFiles, FinishCallback callback) {
            BackupEntry item = selectedItems.get(index);
            String fullPath = item.user.uid + "/apps/" + item.name + "/data.backup";
            String bucketUrl;
            // An empty bucket string means the default bucket in downloadCloudFile.
            if (item.user.project == null || item.user.project.isEmpty())
                bucketUrl = "";
            else
                bucketUrl = "gs://" + item.user.project + ".appspot.com";
            Log.v("sam", "sam: " + fullPath + " :" + bucketUrl + ":");
            downloadCloudFile(bucketUrl, fullPath, new DownloadListener() {
                @Override
                public void onSuccess(File file) {

                    // pendingFiles keeps selection order, since each download starts only after
                    // the previous one ends.
                    pendingFiles.add(new PendingDownload(file, item));
                    if (index + 1 < selectedItems.size()) {
                        downloadBackupsSequentially(selectedItems, index + 1, pendingFiles, callback);
                    } else {
                        callback.onComplete();
                    }

                }

                @Override
                public void onFailure(Exception e) {
                    // A failed download is only skipped, so the chain still reaches the callback.
                    if (index + 1 < selectedItems.size()) {
                        downloadBackupsSequentially(selectedItems, index + 1, pendingFiles, callback);
                    } else {
                        callback.onComplete();
                    }
                }

                @Override
                public void onProgress(long transferred, long total) {
                }

            });
        }

        /**
         * Downloads one storage object into a new temp file. If the temp file cannot be made,
         * onFailure is called synchronously before any download starts. Otherwise the download
         * listeners report on the main thread.
         */
        private void downloadCloudFile(String bucketUrl, String fullPath, DownloadListener callback) {
            Log.v("sam", "sam: getFileFromFirebaseStorage:" + bucketUrl + ": " + fullPath);
            FirebaseStorage storage;
            StorageReference backupRef;
            if (bucketUrl == null || bucketUrl.isEmpty()) storage = FirebaseStorage.getInstance();
            else storage = FirebaseStorage.getInstance(bucketUrl);


            backupRef = storage.getReference(fullPath);
            File localFile;

            try {
                // Each call creates a new uniquely named temp file with a .backup suffix, so
                // parallel or repeated downloads never share a file.
                localFile = File.createTempFile("temp", ".backup");
            } catch (IOException e) {
                callback.onFailure(e);
                return;
            }


            // The same file object is handed to onSuccess once the download completes.
            backupRef.getFile(localFile)
                    .addOnSuccessListener(taskSnapshot -> onDownloadSuccess(callback, localFile, taskSnapshot))
                    .addOnFailureListener(e -> onDownloadFailure(callback, e))
                    .addOnProgressListener(snapshot -> onDownloadProgress(callback, snapshot));
        }

        private static void onDownloadSuccess(DownloadListener callback, File localFile, FileDownloadTask.TaskSnapshot taskSnapshot) {
            callback.onSuccess(localFile);
        }

        private static void onDownloadFailure(DownloadListener callback, Exception e) {
            callback.onFailure(e);
        }

        private static void onDownloadProgress(DownloadListener callback, FileDownloadTask.TaskSnapshot snapshot) {
            callback.onProgress(snapshot.getBytesTransferred(), snapshot.getTotalByteCount());
        }

        /**
         * Returns whether storage writes may proceed now. When it returns false a request is
         * already pending, and the caller must stop and wait for onRequestPermissionsResult with
         * the same code.
         */
        private boolean hasWritePermission(int requestCode) {
            // Below API 23 storage permission is granted at install, so the check is skipped and
            // true is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(currentActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    return false;
                }
            }
            return true;
        }

        /**
         * Schedules or cancels the periodic cloud backup to match the switch. It does nothing
         * while the fragment is detached.
         */
        private void scheduleOnlineAutoBackup() {
            if (getActivity() == null)
                return;

            SharedPreferences sp = PreferenceStore.getPreferences(getActivity());
            boolean autoBackup = sp.getBoolean("online_auto_backup", false);
            if (autoBackup)
                BackupScheduler.scheduleOnlineBackup(getActivity());
            else
                BackupScheduler.cancelOnlineBackup(getActivity());
        }

        /**
         * Keeps the offline schedule in line with the switch, but only once a backup path exists.
         */
        private void checkOfflineAutoBackup() {
            SharedPreferences sp = PreferenceStore.getPreferences(appContext);
            boolean autoBackup = sp.getBoolean("offline_auto_backup", false);
            String backupPath = Configuration.getString(getContext(), "backup_path", "");
            // Turning offline backup on without a path shows a short hint asking for one.
            if (autoBackup && backupPath.isEmpty() && getView() != null) {
                Snackbar snackbar = Snackbar
                        .make(getView(), "Please, set backup path, to continue.", Snackbar.LENGTH_SHORT)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                snackbar.show();
            }
            // With no path the schedule is left untouched either way, so switching off with an
            // empty path cancels nothing.
            if (backupPath.isEmpty() || getActivity() == null) {
                return;
            }
            if (autoBackup)
                BackupScheduler.scheduleOfflineBackup(getActivity());
            else
                BackupScheduler.cancelOfflineBackup(getActivity());
        }

        /**
         * Reads the backup's first line, which holds the whole JSON as written by writeBackupFile,
         * and returns its name field. It returns null when the file is unreadable, not JSON, or
         * has no name.
         */
        private static void readBackupName(File file, NameCallback callback) {
            new AsyncTask<String, String, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if (callback != null)
                        callback.onResult(s != null, s);
                }


                @Override
                protected String doInBackground(final String... params) {

                    String result = null;
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)))));
                        // A file with no lines gives a null line here, and that ends with a null
                        // result like any other unreadable file.
                        String json_v2 = br.readLine();
                        br.close();
                        JSONObject backupJSON = new JSONObject(json_v2);
                        if (backupJSON.has("name"))
                            result = backupJSON.getString("name");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    return result;
                }
            }.execute("");
        }

        /**
         * One cloud backup folder as shown in a restore chooser. It is created from the folder
         * listing and completed as metadata and the app unit match arrive.
         */
        static class BackupEntry {
            /**
             * 1 for the active app, 2 for another installed and available app, 3 for the rest. It
             * is set only when the chooser is built.
             */
            public int order;
            /**
             * Filled asynchronously from the folder's data.backup. It may stay null if the fetch
             * fails.
             */
            public StorageMetadata metadata;
            /**
             * Set only for folders that match a known app unit. Unmatched folders never reach a
             * chooser.
             */
            public AppUnit appUnit;
            /**
             * The folder name under apps, matched as a package id.
             */
            public String name;
            /**
             * Decides whose folder and which bucket the download uses.
             */
            public UserRecord user;

            public BackupEntry(String name, UserRecord user) {
                this.name = name;
                this.user = user;

            }
        }

        /**
         * One record from the realtime database user query, or the current user with no project.
         */
        static class UserRecord {
            public String uid;
            public String email;
            /**
             * A null or empty project means the default storage bucket. Any other value is turned
             * into that project's bucket address.
             */
            public String project;

            public UserRecord(String uid, String email, String project) {
                this.uid = uid;
                this.email = email;
                this.project = project;
            }
        }

        /**
         * Listener for downloadCloudFile. onProgress may be called many times, followed by exactly
         * one of onSuccess or onFailure.
         */
        interface DownloadListener {
            void onProgress(long bytesTransferred, long totalByteCount);

            void onSuccess(File file);

            void onFailure(Exception e);
        }

        /**
         * success is true exactly when name is non-null.
         */
        private interface NameCallback {
            void onResult(boolean success, String name);
        }
    }
}
