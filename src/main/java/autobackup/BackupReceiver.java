package autobackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;

import java.io.File;

import app.backup.BackupDialogFragment;

/**
 * Runs a scheduled backup. The offline one writes the app's data to the "backup_path" file and
 * keeps the time and result that the backup screen shows; the online one uploads it for the
 * signed-in user (nothing happens when no one is signed in).
 */
public class BackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        AppUnit unit = new AppUnit();
        unit.package_id = appContext.getPackageName();
        DatabaseHelper store = DatabaseHelper.newInstance(appContext, null);

        if (BackupScheduler.ACTION_OFFLINE_BACKUP.equals(intent.getAction())) {
            String path = Configuration.getString(appContext, "backup_path", "");
            if (path.isEmpty())
                return;
            final PendingResult result = goAsync();
            BackupDialogFragment.BackupSettingsFragment.writeBackupFile(new File(path), unit, store, new BackupCallback() {
                @Override
                public void onFinish(boolean success, int code) {
                    PreferenceStore.getDefaultPreferences(appContext).edit()
                            .putLong("last_offline_backup_time", System.currentTimeMillis())
                            .putInt("last_offline_backup_result", code)
                            .apply();
                    result.finish();
                }
            });
        } else if (BackupScheduler.ACTION_ONLINE_BACKUP.equals(intent.getAction())) {
            BackupDialogFragment.BackupSettingsFragment.uploadBackupToCloud(appContext, store, unit, null);
        }
    }
}
