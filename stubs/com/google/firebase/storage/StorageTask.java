package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Stand-in for a Firebase Cloud Storage transfer (see FirebaseStorage). There is no service, so
 * a transfer has already failed when it is made: failure listeners are told at once, success and
 * progress listeners never.
 */
public abstract class StorageTask<T> extends Task<T> {

    private final Exception exception;

    StorageTask(Exception exception) {
        this.exception = exception;
    }

    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        return this;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public T getResult() {
        throw new RuntimeExecutionException(exception);
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(exception))
            throw type.cast(exception);
        throw new RuntimeExecutionException(exception);
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        listener.onFailure(exception);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        executor.execute(() -> listener.onFailure(exception));
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
