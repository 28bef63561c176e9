package com.google.firebase.storage;

/** Stand-in for Firebase Cloud Storage's transfer progress listener (see FirebaseStorage). */
public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
