package com.google.firebase.storage;

/** Stand-in for a Firebase Cloud Storage upload (see StorageTask: it has failed already). */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Exception exception) {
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
