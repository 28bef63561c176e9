package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for a Firebase Cloud Storage path (see FirebaseStorage): a file in the bucket's
 * folder, its custom metadata beside it in "<name>.metadata".
 */
public class StorageReference {

    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = path.isEmpty() ? pathString : path + "/" + pathString;
        return new StorageReference(bucket, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** The last part of the path. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(bucket, path);
    }

    private File metadataFile() {
        // Custom keys are kept in a sibling file, so an object stored at "x.metadata" overwrites
        // the custom metadata of "x", which Cloud Storage keeps apart.
        return new File(bucket, path + ".metadata");
    }

    private File existing() throws StorageException {
        if (!file().isFile())
            throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location " + getPath());
        return file();
    }

    public Task<StorageMetadata> getMetadata() {
        return Tasks.call(FirebaseStorage.IO, () -> new StorageMetadata(existing().length(), readCustom()));
    }

    /** Adds the given custom keys to those stored. */
    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        return Tasks.call(FirebaseStorage.IO, () -> {
            long size = existing().length();
            Properties custom = readCustom();
            custom.putAll(metadata.custom);
            try (OutputStream out = new FileOutputStream(metadataFile())) {
                custom.store(out, null);
            }
            return new StorageMetadata(size, custom);
        });
    }

    /** The folders directly under this path, by name. */
    public Task<ListResult> listAll() {
        return Tasks.call(FirebaseStorage.IO, () -> {
            ListResult result = new ListResult();
            // Only folders are listed, empty ones too, and no files, unlike Firebase, whose
            // listing also gives the objects as items and has a prefix only where an object lies
            // under it.
            File[] folders = file().listFiles(File::isDirectory);
            if (folders != null) {
                Arrays.sort(folders);
                for (File folder : folders)
                    result.getPrefixes().add(child(folder.getName()));
            }
            return result;
        });
    }

    /** Stores the bytes here, replacing the file; its old metadata goes with it. */
    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        FirebaseStorage.IO.execute(() -> {
            try {
                file().getParentFile().mkdirs();
                Files.write(file().toPath(), bytes);
                metadataFile().delete();
                task.succeed(new UploadTask.TaskSnapshot(bytes.length));
            } catch (IOException e) {
                task.fail(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
            }
        });
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        FirebaseStorage.IO.execute(() -> {
            try {
                Files.copy(existing().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                task.succeed(new FileDownloadTask.TaskSnapshot(destination.length()));
            } catch (StorageException e) {
                task.fail(e);
            } catch (IOException e) {
                task.fail(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
            }
        });
        return task;
    }

    private Properties readCustom() throws IOException {
        Properties custom = new Properties();
        if (metadataFile().isFile()) {
            try (InputStream in = new FileInputStream(metadataFile())) {
                custom.load(in);
            }
        }
        return custom;
    }
}
