// Stand-in for Google Play services' task producer (com.google.android.gms.tasks.TaskCompletionSource):
// the side of a Task that sets its result or its failure.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a Task and completes it once, with a result or a failure.
 */
public class TaskCompletionSource<TResult> {
    private final TaskImpl task = new TaskImpl();

    public Task<TResult> getTask() {
        return task;
    }

    /**
     * Completes the task successfully; its success listeners are told on the main thread.
     */
    public void setResult(TResult result) {
        task.complete(true, result);
    }

    /**
     * Completes the task with a failure; no success listener is told.
     */
    public void setException(Exception exception) {
        // The exception is dropped here, unlike Play services, where the failed task keeps it for
        // getException and failure listeners.
        task.complete(false, null);
    }

    private class TaskImpl extends Task<TResult> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<OnSuccessListener<? super TResult>> listeners = new ArrayList<>();
        private boolean complete;
        private boolean successful;
        private TResult result;

        @Override
        public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            if (!complete) {
                listeners.add(listener);
            } else if (successful) {
                post(listener, result);
            }
            return this;
        }

        synchronized void complete(boolean successful, TResult result) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.successful = successful;
            this.result = result;
            if (successful) {
                for (OnSuccessListener<? super TResult> listener : listeners) {
                    post(listener, result);
                }
            }
            listeners.clear();
        }

        private void post(final OnSuccessListener<? super TResult> listener, final TResult value) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(value);
                }
            });
        }
    }
}
