package com.google.firebase.storage;

/** Stand-in for a Firebase Cloud Storage download to a file (see StorageReference.getFile). */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot extends StorageTask.Snapshot {
        TaskSnapshot(long bytes) {
            super(bytes);
        }
    }
}
