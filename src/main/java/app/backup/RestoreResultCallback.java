/*
 * Completes a single-app cloud restore. It closes the progress dialog and, while the fragment's
 * view still exists, either reports canceled, offers a restart after a successful import, or
 * explains a broken file. It reaches the fragment, its userCancelled flag and the dialog through
 * the RestoreDownloadListener it was created with.
 */
package app.backup;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.bravolor.mainmodel.MainActivity;

import autobackup.BackupCallback;

import dialogs.ProgressDialogFragment;

import com.bravolor.model.R;

class RestoreResultCallback extends BackupCallback {
    final RestoreDownloadListener downloadListener;

    RestoreResultCallback(final RestoreDownloadListener restoreDownloadListener) {
        this.downloadListener = restoreDownloadListener;
    }

    /**
     * Relaunches MainActivity as the root of a new, cleared task.
     */
    private void restartApp(DialogInterface dialog, int which) {
        Intent mStartActivity = new Intent(downloadListener.fragment.getContext(), MainActivity.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        downloadListener.fragment.startActivity(mStartActivity);


    }

    @Override
    public void onFinish(boolean success, int code) {

        ProgressDialogFragment.dismissSafely(downloadListener.progressDialog, BackupDialogFragment.currentActivity);
        if (downloadListener.fragment.getView() != null) {
            int msgBody = R.string.restore_complete;
            if (downloadListener.fragment.userCancelled) {
                msgBody = R.string.canceled;

            } else {
                // Success shows both the non-cancelable restart prompt and the restore_complete
                // message. Any code other than BACKUP_DONE or PREFERENCE_MISSING keeps
                // restore_complete as the text.
                if (code == BACKUP_DONE) {
                    AlertDialog dlg = new AlertDialog.Builder(BackupDialogFragment.currentActivity)
                            .setTitle(msgBody)
                            .setMessage(R.string.restart_required)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> restartApp(dialog, which))
                            .create();
                    dlg.show();
                } else if (code == PREFERENCE_MISSING) {
                    msgBody = R.string.backup_file_not_perfect;
                }
            }
            BackupDialogFragment.BackupSettingsFragment.showMessage(downloadListener.fragment.getView(), downloadListener.fragment.getContext(), downloadListener.fragment.getString(msgBody));
        }
    }


}
