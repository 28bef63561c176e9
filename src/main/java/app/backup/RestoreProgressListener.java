package app.backup;

import android.app.Activity;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;

/**
 * Import step of the single-app cloud restore: shows how far the import is and stops it when the
 * user cancels.
 */
class RestoreProgressListener implements DatabaseHelper.ProgressListener {
    final RestoreDownloadListener downloadListener;

    RestoreProgressListener(RestoreDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onProgress(int progress, int max) {
        Activity activity = BackupDialogFragment.currentActivity;
        if (activity == null || max <= 0)
            return;
        String text = downloadListener.fragment.getString(R.string.restoring) + "...\n" + progress + "/" + max
                + "\n" + (progress * 100 / max) + "%";
        activity.runOnUiThread(() -> downloadListener.progressDialog.setMessage(text));
    }

    @Override
    public boolean isCancelled() {
        return downloadListener.fragment.userCancelled;
    }
}
