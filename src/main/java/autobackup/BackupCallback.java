package autobackup;

/**
 * Result of one backup, restore or upload step. onStart and onFinish come on the main thread;
 * code is one of the constants below.
 */
public abstract class BackupCallback {
    public static final int BACKUP_DONE = 0;
    /** The backup file could not be opened for writing. */
    public static final int WRITE_PERMISSION = 1;
    /** The data could not be exported, read or imported. */
    public static final int PREFERENCE_MISSING = 2;
    public static final int NO_INTERNET = 3;

    public abstract void onFinish(boolean success, int code);

    public void onStart() {
    }

    /** After an upload, once the cloud file's counts and time are written. */
    public void onMetadataUpdated() {
    }
}
