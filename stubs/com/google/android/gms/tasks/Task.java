// Stand-in for Google Play services' asynchronous task (com.google.android.gms.tasks.Task): a
// result that arrives later, handed to listeners on the main thread.
package com.google.android.gms.tasks;

/**
 * An asynchronous operation; made and completed through a TaskCompletionSource.
 */
public abstract class Task<TResult> {

    /**
     * Adds a listener told the result on the main thread once the task has succeeded (at once,
     * posted, when it already has); it is never told when the task fails.
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
