package com.google.firebase.storage;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a Firebase Cloud Storage folder listing (see StorageReference.listAll). */
public class ListResult {

    private final List<StorageReference> prefixes = new ArrayList<>();

    /** The sub-folders listed. */
    public List<StorageReference> getPrefixes() {
        return prefixes;
    }
}
