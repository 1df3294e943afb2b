// Stand-in helper for the Firebase stand-ins (Firebase is not served): runs their work on the
// main looper, as the Firebase SDK delivers its results there.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class MainThread {

    private MainThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A Task that is completed on the main looper with the work's result or exception. */
    public static <T> Task<T> task(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // Unlike the Firebase SDK, which does its work off the main thread, the work itself runs
        // here on the main looper.
        post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
