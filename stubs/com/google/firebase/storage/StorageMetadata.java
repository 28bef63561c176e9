package com.google.firebase.storage;

import java.util.Properties;

/** Stand-in for Firebase Cloud Storage's file metadata (see StorageReference): size and custom keys. */
public class StorageMetadata {

    final Properties custom;
    private final long sizeBytes;

    StorageMetadata(long sizeBytes, Properties custom) {
        this.sizeBytes = sizeBytes;
        this.custom = custom;
    }

    public String getCustomMetadata(String key) {
        return custom.getProperty(key);
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    @Override
    public String toString() {
        return "StorageMetadata" + custom;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata(0, new Properties());

        public Builder setCustomMetadata(String key, String value) {
            metadata.custom.setProperty(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
