package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

/**
 * Stand-in for a Firebase Cloud Storage path (see FirebaseStorage). Paths join like the real
 * ones; every request fails with a StorageException, since there is no storage service.
 */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = path.isEmpty() ? pathString : path + "/" + pathString;
        return new StorageReference(joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** The last part of the path. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    public Task<StorageMetadata> getMetadata() {
        return Tasks.forException(unavailable());
    }

    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        return Tasks.forException(unavailable());
    }

    public Task<ListResult> listAll() {
        return Tasks.forException(unavailable());
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(unavailable());
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(unavailable());
    }

    private static StorageException unavailable() {
        return new StorageException(StorageException.ERROR_UNKNOWN, "Cloud storage is not available in this app");
    }
}
