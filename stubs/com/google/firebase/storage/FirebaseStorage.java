package com.google.firebase.storage;

/**
 * Stand-in for Firebase Cloud Storage, which is not served and whose service this app cannot
 * reach. References can be made; every transfer, listing or metadata request fails (see
 * StorageReference). The app reaches none of them, as nobody can sign in.
 */
public class FirebaseStorage {

    private static final FirebaseStorage DEFAULT = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return DEFAULT;
    }

    /** The bucket of another project, e.g. "gs://name.appspot.com". */
    public static FirebaseStorage getInstance(String bucketUrl) {
        return DEFAULT;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }
}
