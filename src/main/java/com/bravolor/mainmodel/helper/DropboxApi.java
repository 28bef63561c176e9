/*
 * Backs up a local file to the app's Dropbox folder and restores one from it, using a token kept
 * in shared preferences and one shared client held by DropboxClient. init(action) stores the
 * action, then either starts OAuth (and onResume later saves the token and calls start) or calls
 * start directly. start builds the client, then either asks for a backup name and runs UploadTask,
 * or runs ListTask, whose chooser starts DownloadTask. Each task shows a progress dialog under one
 * shared tag before the work and closes it afterwards. Any task that gets
 * InvalidAccessTokenException drops the token and client and restarts OAuth.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import dialogs.ProgressDialogFragment;
import com.bravolor.model.R;
import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DropboxApi {

    private static final String DROPBOX_PREFERENCES = "dropbox_api";
    private static final String ACCESS_TOKEN = "access-token1";
    /**
     * Shared by every instance and task for dialogs, toasts, preferences and the fragment manager,
     * so it must be set before any method here runs, tokenExists included.
     */
    public static AppCompatActivity activity;
    /**
     * Called only after a download succeeds, so it must be set before a RESTORE can finish.
     */
    public static Callback mCallback;
    /**
     * Set by init and read by start to pick the upload or restore path; it is kept across a
     * re-authentication, so start repeats the same action.
     */
    private ACTION action;
    /**
     * Raised just before OAuth is launched so that the next onResume knows to collect the token
     * and call start; onResume lowers it again.
     */
    public boolean mOAuth2AuthenticationStarting = false;
    /**
     * The local file that a BACKUP uploads; setFile must be called before init(BACKUP), because
     * the rename dialog reads its path.
     */
    private File file;

    private void showFileList() {
        // DropboxClient.getClient throws if init has not run, so this is only reached from start,
        // after the client is built.
        new ListTask(DropboxClient.getClient()).execute();
    }

    private void showMessage(String text) {
    }

    /**
     * Asks for the backup's base name, prefilled with the current date and time, and uploads the
     * file under that name.
     */
    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.preference_backup_name_prompt_dialog_title);

        final EditText input = new EditText(activity);
        int space = 10;
        builder.setView(input, space, space, space, space);

        // The pattern follows the device's 24-hour setting, and the 12-hour form adds an AM/PM
        // marker.
        String format = DateFormat.is24HourFormat(activity) ?
                "dd-MM-yyyy HH-mm-ss" : "dd-MM-yyyy hh-mm-ss a";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        input.setText(sdf.format(new Date()));

        // The null listener is replaced in onShow, because a listener given here would close the
        // dialog on every click, even when the field is empty.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to appear as soon as the dialog shows, since the dialog opens
        // on a text field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why the
                // listener is attached here.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String text = input.getText().toString();

                        // Only a zero-length name is refused; a name made only of spaces passes
                        // and is used as it is.
                        if (text.isEmpty()) {
                            input.setError(activity.getString(R.string.action_empty_field_error));
                            return;
                        }

                        // upload
                        File file = new File(DropboxApi.this.file.getAbsolutePath());

                        // The entered text becomes the base of the remote name, which UploadTask
                        // builds as /Backup/<text> (<device>).backup.
                        new UploadTask(DropboxClient.getClient(), file, text).execute();
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Builds the client from the stored token and then runs the chosen action; if no token is
     * stored, for example when OAuth gave none back, it shows a toast and stops.
     */
    private void start() {
        if (!tokenExists()) {
            Toast.makeText(activity, R.string.preference_backup_dropbox_invalid_username_or_token, Toast.LENGTH_LONG).show();
            return;
        }

        // Create Dropbox client
        DropboxClient.init(getToken());

        // Only BACKUP uploads; any other action, so RESTORE, lists the backups for a restore.
        if (action == ACTION.BACKUP)
            showRenameDialog();
        else
            showFileList();
    }

    /**
     * The token lives in the preferences file named by ACCESS_TOKEN, under the key
     * DROPBOX_PREFERENCES.
     */
    public static boolean tokenExists() {
        return activity.getSharedPreferences(ACCESS_TOKEN, Context.MODE_PRIVATE).getString(DROPBOX_PREFERENCES, null) != null;
    }

    public void getAccessToken() {
        // Auth.getOAuth2Token gives the token from the last finished authorization, or null if the
        // user did not finish it; on null nothing is written, and any earlier value stays.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            SharedPreferences prefs = activity.getSharedPreferences(ACCESS_TOKEN, Context.MODE_PRIVATE);
            prefs.edit().putString(DROPBOX_PREFERENCES, accessToken).apply();
        }
    }

    public String getToken() {
        return activity.getSharedPreferences(ACCESS_TOKEN, Context.MODE_PRIVATE).getString(DROPBOX_PREFERENCES, null);
    }

    /**
     * Without a stored token, this launches OAuth and leaves the action pending until onResume;
     * with one, it runs the action at once.
     */
    public void init(ACTION action) {
        this.action = action;
        if (!tokenExists()) {

            Toast t = Toast.makeText(activity, R.string.preference_backup_dropbox_please_link, Toast.LENGTH_LONG);
            t.show();
            mOAuth2AuthenticationStarting = true;
            startOAuth2Authentication();
        } else {
            start();
        }
    }

    /**
     * Meant to be called from the host activity's onResume; it acts only once per OAuth launch,
     * because it clears the flag before it saves the token and restarts.
     */
    public void onResume() {
        if (mOAuth2AuthenticationStarting) {
            mOAuth2AuthenticationStarting = false;
            getAccessToken();
            start();
        }
    }

    public void removeToken() {
        SharedPreferences prefs = activity.getSharedPreferences(ACCESS_TOKEN, Context.MODE_PRIVATE);
        prefs.edit().remove(DROPBOX_PREFERENCES).apply();
    }

    /**
     * Forgets the token on the device and drops the cached client, so the next init starts linking
     * again; no request is sent to Dropbox here.
     */
    public void revokeToken() {
        removeToken();
        DropboxClient.reset();
        Toast.makeText(activity, R.string.preference_dropbox_linking_result, Toast.LENGTH_LONG).show();
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void startOAuth2Authentication() {
        try {
            // Any failure while launching the authorization screen is logged and shown as a toast,
            // and mOAuth2AuthenticationStarting stays raised.
            Auth.startOAuth2Authentication(activity, activity.getString(R.string.DROPBOX_APP_KEY));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public interface Callback {
        void onDownloadComplete(File file);
    }

    /**
     * Holds one DbxClientV2 for the whole process, which every task receives at the time it is
     * created.
     */
    public static class DropboxClient {
        private static DbxClientV2 sDbxClient = null;

        public static DbxClientV2 getClient() {
            if (sDbxClient == null) {
                throw new IllegalStateException("Client not initialized.");
            }
            return sDbxClient;
        }

        /**
         * A client that already exists is kept and the new token is ignored, so reset must run
         * after a token changes, as each invalid-token path does.
         */
        public static void init(String accessToken) {
            if (sDbxClient == null) {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("backup")
                        .withHttpRequestor(new com.dropbox.core.http.StandardHttpRequestor(com.dropbox.core.http.StandardHttpRequestor.Config.DEFAULT_INSTANCE))
                        .build();

                sDbxClient = new DbxClientV2(config, accessToken);
            }
        }

        public static void reset() {
            sDbxClient = null;
        }
    }

    /**
     * Downloads one remote backup into the public Downloads folder and hands the local file to
     * mCallback.
     */
    public class DownloadTask extends AsyncTask {
        private DbxClientV2 dbxClient;
        private FileMetadata metadata;
        private File file;
        /**
         * Empty means success; onPostExecute reads this field, because doInBackground always
         * returns null.
         */
        String errorMessage = "";
        boolean invalidToken;

        DownloadTask(DbxClientV2 dbxClient, FileMetadata metadata) {
            this.dbxClient = dbxClient;
            this.metadata = metadata;
            this.invalidToken = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                // The local name is the remote name, so a file of the same name in Downloads is
                // replaced, since FileOutputStream truncates it.
                File outPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                file = new File(outPath, metadata.getName());

                // A missing folder is created; a path that exists but is not a directory is
                // refused, and nothing is downloaded.
                if (!outPath.exists()) {
                    if (!outPath.mkdirs()) {
                        errorMessage = "Unable to create directory: " + outPath;
                        return null;
                    }
                } else if (!outPath.isDirectory()) {
                    errorMessage = "Download path is not a directory: " + outPath;
                    return null;
                }

                // output stream to local download file
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    // download file in dropbox
                    dbxClient.files().download(metadata.getPathLower(), metadata.getRev()).download(outputStream);
                }

            } catch (InvalidAccessTokenException e) {
                // Marks the token as invalid so that onPostExecute starts linking again after it
                // shows this message.
                errorMessage = activity.getString(R.string.preference_backup_invalid_access_token) + " \n" + e.getMessage();
                invalidToken = true;
            } catch (DbxException | IOException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Closes the progress dialog by the tag that all three tasks share; dismiss can throw
            // once the activity's state is saved, so the fragment is removed with
            // commitAllowingStateLoss instead.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment");
            if (fragment != null) {
                try {
                    ((DialogFragment) fragment).dismiss();
                } catch (Exception e) {
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(fragment)
                            .commitAllowingStateLoss();
                }
            }

            if (!errorMessage.isEmpty())
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(activity, R.string.preference_backup_dropbox_download_success, Toast.LENGTH_LONG).show();
                // mCallback is used without a null check here, so it must be set before a restore.
                mCallback.onDownloadComplete(file);
            }

            // Clears the token and client and relaunches OAuth; after onResume, start runs the
            // same action again.
            if (invalidToken) {
                removeToken();
                DropboxClient.reset();
                mOAuth2AuthenticationStarting = true;
                startOAuth2Authentication();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait,
                    R.string.preference_backup_downloading_backup_from_dropbox);
            // This tag is the one that onPostExecute searches for to close the dialog.
            progressDialogFragment.show(activity.getSupportFragmentManager(), "dropbox_upload_dialog_fragment");
        }
    }

    /**
     * Lists /Backup and offers the files ending in .backup for the user to pick and download.
     */
    public class ListTask extends AsyncTask {
        private DbxClientV2 dbxClient;
        /**
         * Set by the list's item click and read by OK; it stays null until an item is picked.
         */
        FileMetadata selectedFile;
        List<Metadata> metadataEntries;
        boolean invalidToken;

        ListTask(DbxClientV2 dbxClient) {
            this.dbxClient = dbxClient;
            this.invalidToken = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String errorMessage;

            try {
                // Lists only the direct entries of /Backup; a missing folder raises
                // ListFolderErrorException, which is reported as "not found".
                ListFolderResult result = dbxClient.files().listFolder("/Backup");

                metadataEntries = result.getEntries();

                // Reversed in place, so the chooser shows the entries in the opposite order to the
                // one the server returned them in.
                if (metadataEntries != null)
                    Collections.reverse(metadataEntries);

                if (metadataEntries == null || metadataEntries.isEmpty()) {
                    errorMessage = activity.getString(R.string.preference_backup_dropbox_404);
                } else errorMessage = "";

            } catch (InvalidAccessTokenException e) {
                errorMessage = activity.getString(R.string.preference_backup_invalid_access_token) + " \n" + e.getMessage();
                invalidToken = true;

            } catch (ListFolderErrorException e) {
                errorMessage = activity.getString(R.string.preference_backup_dropbox_404) + " \n" + e.getMessage();

            } catch (BadRequestException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();

            } catch (DbxException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            // The result is the error text, or an empty string when entries were found, and
            // onPostExecute casts it back to String.
            return errorMessage;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            String errorMessage = (String) o;

            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment");
            if (fragment != null) {
                try {
                    ((DialogFragment) fragment).dismiss();
                } catch (Exception e) {
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(fragment)
                            .commitAllowingStateLoss();
                }
            }

            // A non-empty message means failure; re-linking is offered only when the token was the
            // cause.
            if (!errorMessage.isEmpty()) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                if (invalidToken) {
                    removeToken();
                    DropboxClient.reset();
                    mOAuth2AuthenticationStarting = true;
                    startOAuth2Authentication();
                }
            } else {
                // Numbers the labels from 1, so the first backup is shown as "1) name".
                int i = 1;
                List<CharSequence> backups = new ArrayList<>();
                final List<FileMetadata> backupFiles = new ArrayList<>();
                String extension, fileName;

                if (metadataEntries != null) {
                    for (Metadata metadata : metadataEntries)
                        if (metadata instanceof FileMetadata) {
                            // A name with no dot has no extension and is skipped; for other names
                            // the text after the last dot decides, so "a.b (phone).backup" gives
                            // the extension "backup" and the label "a.b (phone)", while
                            // "x.backup.zip" is skipped.
                            if (metadata.getName().lastIndexOf(".") < 0)
                                continue;
                            extension = metadata.getName().substring(metadata.getName().lastIndexOf(".") + 1);
                            fileName = metadata.getName().substring(0, metadata.getName().lastIndexOf("."));
                            if (extension.equals("backup")) {
                                backups.add(i++ + ") " + fileName);
                                // backups and backupFiles grow together, so a list index picks the
                                // matching FileMetadata.
                                backupFiles.add((FileMetadata) metadata);
                            }
                        }
                }

                // This happens when the folder holds only folders or files that do not end in
                // .backup.
                if (backups.size() == 0 || metadataEntries == null) {
                    Toast.makeText(activity, activity.getString(R.string.preference_backup_dropbox_404), Toast.LENGTH_LONG).show();
                } else {
                    // show files to user
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.preference_restore_dialog_title);
                    CharSequence[] items = new CharSequence[backups.size()];
                    backups.toArray(items);

                    // -1 means no item is preselected, and which is the row index into
                    // backupFiles.
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectedFile = backupFiles.get(which);
                        }
                    });

                    // With nothing picked, OK just closes the dialog and nothing is downloaded.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing chosen yet
                            if (selectedFile == null)
                                return;
                            new DownloadTask(DropboxClient.getClient(), selectedFile).execute();
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.create().show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait,
                    R.string.preference_backup_checking_backup_from_dropbox);
            progressDialogFragment.show(activity.getSupportFragmentManager(), "dropbox_upload_dialog_fragment");
        }
    }

    /**
     * Uploads the chosen local file to /Backup under the name the user entered plus the device
     * name.
     */
    public class UploadTask extends AsyncTask {
        private DbxClientV2 dbxClient;
        private File file;
        private String fileName;
        boolean invalidToken;

        UploadTask(DbxClientV2 dbxClient, File file, String fileName) {
            this.dbxClient = dbxClient;
            this.file = file;
            this.fileName = fileName;
            this.invalidToken = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String errorMessage = "";

            // wait half a second before uploading
            try {
                // If the wait is interrupted, the exception is only logged and the upload goes
                // ahead.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A missing or unreadable local file raises an IOException, whose message becomes the
            // error toast.
            try (InputStream inputStream = new FileInputStream(file)) {

                // strip characters that are not allowed in file names
                String deviceName = Helper.getDeviceName()
                        .trim()
                        .replace("\\", "")
                        .replace("/", "")
                        .replace(":", "")
                        .replace("?", "")
                        .replace("*", "")
                        .replace("\"", "")
                        .replace("|", "");

                // For the name "x" on a device named "Phone A", the path is /Backup/x (Phone
                // A).backup; OVERWRITE replaces a backup of the same name, and ListTask later
                // shows it as "x (Phone A)".
                dbxClient.files()
                        .uploadBuilder("/Backup/" + fileName + " (" + deviceName + ")" + ".backup")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);

            } catch (InvalidAccessTokenException e) {
                errorMessage = activity.getString(R.string.preference_backup_invalid_access_token) + " \n" + e.getMessage();
                invalidToken = true;
            } catch (BadRequestException e) {
                errorMessage = e.getMessage();
            } catch (DbxException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            String errorMessage = (String) o;

            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment");
            if (fragment != null) {
                try {
                    ((DialogFragment) fragment).dismiss();
                } catch (Exception e) {
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(fragment)
                            .commitAllowingStateLoss();
                }
            }

            if (!errorMessage.isEmpty())
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(activity, R.string.preference_backup_dropbox_upload_success, Toast.LENGTH_LONG).show();
            }

            // Re-linking follows the error toast, in the same way as in DownloadTask.
            if (invalidToken) {
                removeToken();
                DropboxClient.reset();
                mOAuth2AuthenticationStarting = true;
                startOAuth2Authentication();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait,
                    R.string.preference_backup_uploading_backup_to_dropbox);
            progressDialogFragment.show(activity.getSupportFragmentManager(), "dropbox_upload_dialog_fragment");
        }
    }

    /**
     * BACKUP leads start to the rename dialog and the upload; RESTORE leads it to the list and the
     * download.
     */
    public enum ACTION {
        BACKUP,
        RESTORE
    }

}
