/*
 * Carries out a single-app cloud restore once downloadCloudFile has started. It shows download
 * progress in the progress dialog and imports the finished file into the default database through
 * the fragment's restoreFromFile. On failure it closes the dialog and explains why. It reads the
 * fragment's userCancelled flag and the static currentActivity, and it hands itself to
 * RestoreResultCallback so that class reaches the same fragment and dialog.
 */
package app.backup;

import android.app.Activity;
import android.view.View;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.storage.StorageException;

import java.io.File;

import dialogs.ProgressDialogFragment;

import com.bravolor.model.R;

class RestoreDownloadListener implements BackupDialogFragment.BackupSettingsFragment.DownloadListener {
    final BackupDialogFragment.BackupSettingsFragment fragment;
    final ProgressDialogFragment progressDialog;

    RestoreDownloadListener(BackupDialogFragment.BackupSettingsFragment fragment, ProgressDialogFragment progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }

    private void showDownloadProgress(ProgressDialogFragment progressDialog2, long progress, long max) {

        // For example, 512000 of 1024000 bytes gives 50.0, shown as "50%" beside both sizes
        // formatted.
        double percentage = (double) progress * 100 / (double) max;
        int percentage_i = (int) percentage;


        progressDialog2.setMessage(fragment.getString(R.string.downloading) + "..." + "\n" + Helper.formatFileSize(progress) + "/" + Helper.formatFileSize(max) + "\n" + percentage_i + "%");

    }

    @Override
    public void onProgress(long transferred, long total) {
        Activity activity = BackupDialogFragment.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                showDownloadProgress(progressDialog, transferred, total);
            });
        }
    }

    @Override
    public void onSuccess(File file) {

        // A cancel pressed during the download skips the import and only shows the canceled text.
        if (fragment.userCancelled) {
            BackupDialogFragment.BackupSettingsFragment.showMessage(fragment.getView(), fragment.getContext(), fragment.getString(R.string.canceled));
            return;
        }
        fragment.restoreFromFile(file, DatabaseHelper.newInstance(BackupDialogFragment.currentActivity, null), new RestoreResultCallback(this), new RestoreProgressListener(this));
    }

    @Override
    public void onFailure(Exception e) {


        ProgressDialogFragment.dismissSafely(progressDialog, BackupDialogFragment.currentActivity);
        // A missing backup object gets its own text. Any other error shows the no-backup text
        // followed by the error message.
        String why = e instanceof StorageException && ((StorageException) e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND
                ? fragment.getString(R.string.backups_failed)
                : BackupDialogFragment.currentActivity.getString(R.string.no_backup_found) + ": " + e.getLocalizedMessage();
        if (fragment.getView() != null) {
            Snackbar
                    .make(fragment.getView(), why, Snackbar.LENGTH_LONG)
                    .setAction(R.string.ok, view -> dismissSnackbar(view))
                    .show();
        }

    }

    private static void dismissSnackbar(View view) {
    }

}
