// Stand-in for Firebase Storage's UploadTask (Firebase is not served): a Task of the upload that
// passes its listeners on to the task doing the work.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /**
     * Carries no data here, while Firebase's snapshot reports bytes transferred, total bytes and
     * metadata.
     */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }

    private final Task<TaskSnapshot> upload;

    UploadTask(Task<TaskSnapshot> upload) {
        this.upload = upload;
    }

    @Override
    public Task<TaskSnapshot> addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        upload.addOnCompleteListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        upload.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        upload.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        upload.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        upload.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        upload.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        upload.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return upload.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return upload.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return upload.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        return upload.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return upload.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return upload.isSuccessful();
    }
}
