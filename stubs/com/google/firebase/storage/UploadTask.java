package com.google.firebase.storage;

/** Stand-in for a Firebase Cloud Storage upload (see StorageReference.putBytes). */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot extends StorageTask.Snapshot {
        TaskSnapshot(long bytes) {
            super(bytes);
        }
    }
}
