/*
 * This class extends Exception directly, not FirebaseException as Firebase's StorageException
 * does.
 */
package com.google.firebase.storage;

/** Stand-in for Firebase Cloud Storage's failure (see FirebaseStorage). */
public class StorageException extends Exception {

    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    private final int errorCode;

    StorageException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
