package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase Cloud Storage's file metadata (see FirebaseStorage): size and custom keys. */
public class StorageMetadata {

    private final Map<String, String> custom = new HashMap<>();
    private long sizeBytes;

    public String getCustomMetadata(String key) {
        return custom.get(key);
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    @Override
    public String toString() {
        return "StorageMetadata" + custom;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setCustomMetadata(String key, String value) {
            metadata.custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
