package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;

/**
 * Stand-in for Firebase's start-up provider: the system creates it when the app starts, and it
 * hands the app's context to the FirebaseAuth stand-in. It serves no data. It also names the
 * folder on this machine that the storage and database stand-ins keep their data in.
 */
public class FirebaseInitProvider extends ContentProvider {

    /** The folder that the system property "firebase.dir" names, by default "firebase" in the temporary folder. */
    public static File folder() {
        return new File(System.getProperty("firebase.dir", new File(System.getProperty("java.io.tmpdir"), "firebase").getPath()));
    }

    @Override
    public boolean onCreate() {
        FirebaseAuth.initialize(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
