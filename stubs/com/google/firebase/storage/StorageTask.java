package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for a Firebase Cloud Storage transfer (see StorageReference). The transfer runs off
 * the main thread; when it ends, progress listeners hear the whole size, then success or failure
 * listeners are told, all on the main thread.
 */
public abstract class StorageTask<T> extends Task<T> {

    /** What an upload or download reports when it ends: the whole size, all of it transferred. */
    public static class Snapshot {
        private final long bytes;

        Snapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }

    private final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final Task<T> task = source.getTask();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnProgressListener<? super T>> progressListeners = new ArrayList<>();
    private T done;

    public synchronized StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        if (done != null)
            main.post(() -> listener.onProgress(done));
        else
            progressListeners.add(listener);
        return this;
    }

    /**
     * Progress listeners hear just once, with the whole size, when the transfer has ended, unlike
     * Firebase, which reports progress as the bytes move.
     */
    synchronized void succeed(T snapshot) {
        done = snapshot;
        for (OnProgressListener<? super T> listener : progressListeners)
            main.post(() -> listener.onProgress(snapshot));
        main.post(() -> source.setResult(snapshot));
    }

    void fail(Exception e) {
        main.post(() -> source.setException(e));
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public T getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }
}
