package com.google.firebase.storage;

/** Stand-in for a Firebase Cloud Storage download to a file (see StorageTask: it has failed already). */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Exception exception) {
        super(exception);
    }

    public static class TaskSnapshot {
        public long getBytesTransferred() {
            return 0;
        }

        public long getTotalByteCount() {
            return 0;
        }
    }
}
