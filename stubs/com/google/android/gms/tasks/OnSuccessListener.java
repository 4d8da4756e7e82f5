// Stand-in for Google Play services' task success listener (com.google.android.gms.tasks).
package com.google.android.gms.tasks;

/**
 * Told the result of a task that completed successfully.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
