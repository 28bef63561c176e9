package com.google.firebase.storage;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Cloud Storage, whose service this app cannot reach. Each bucket is a
 * folder on this machine, under the folder that the system property "firebase.dir" names (by
 * default "firebase" in the temporary folder): storage/<bucket>/<path>. Files are written, read,
 * listed and given metadata there for real, off the main thread; listeners hear on the main thread.
 */
public class FirebaseStorage {

    static final Executor IO = Executors.newSingleThreadExecutor();

    private final File bucket;

    private FirebaseStorage(String bucketName) {
        bucket = new File(new File(FirebaseInitProvider.folder(), "storage"), bucketName);
    }

    /** The app's own bucket. */
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage("default");
    }

    /** The bucket of another project, e.g. "gs://name.appspot.com". */
    public static FirebaseStorage getInstance(String bucketUrl) {
        return new FirebaseStorage(bucketUrl.replaceFirst("^gs://", "").replace("/", ""));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }
}
