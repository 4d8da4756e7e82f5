/*
 * Runs a safeguard scan as a chain of AsyncTasks. doInBackground only waits, and onPostExecute
 * decides what the fragment shows and builds the next link. In a manual scan each safeguard takes
 * two links: a retry pass that updates the carousel, then a pass that adds its score. While a
 * safeguard reports NOT_READY on a retry pass, the same index runs again. After the last
 * safeguard, one link hides the carousel and the next records the finish time and shows
 * recommendations.
 */
package com.garrobex.privacydashboard.content;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SafeguardActivity;
import com.garrobex.privacydashboard.SafeguardListFragment;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each task is one step of a safeguard scan. It completes and then schedules the next task,
 * carrying index, score and retry forward.
 */
public class SafeguardScanTask extends AsyncTask<Void, Void, Boolean> {
    private final ArrayList<SafeguardItem> safeguards;
    private final SafeguardActivity activity;
    private final Context context;
    private final SafeguardListFragment fragment;
    private final boolean automatic;
    private int index;
    private float score;
    private boolean retry;

    public SafeguardScanTask(Context context, SafeguardListFragment fragment, boolean automatic, float score, int index, boolean retry) {
        this.context = context;
        this.fragment = fragment;
        this.score = score;
        this.index = index;
        this.automatic = automatic;
        this.retry = retry;
        // The fragment must be attached to a SafeguardActivity at this point, because the cast and
        // the later setScanTask calls depend on it.
        this.activity = (SafeguardActivity) this.fragment.getActivity();
        // Each link fetches the list again and indexes into it, so the list has to keep its order
        // for the whole scan.
        this.safeguards = SafeguardManager.getInstance(this.context).getSafeguards();
    }

    protected Boolean runCheckStep(Void... unused) {

        // Delay between scan steps
        try {
            // A manual scan waits 300 ms on a retry pass, on an unsafe safeguard, and at index
            // equal to the list size. A safe safeguard on its score pass gets no wait. Automatic
            // scans and the final link wait 30 ms.
            if (!automatic && (index < safeguards.size() + 1)) {
                if (automatic || retry || (!automatic && (retry || (index < safeguards.size() ? !safeguards.get(index).isSafe(context) : true))))
                    Thread.sleep(300);
            } else {
                Thread.sleep(30);
            }
        } catch (InterruptedException e) {
        }

        return true;
    }

    protected void handleResult(Boolean status) {
        super.onPostExecute(status);
        SafeguardScanTask nextTask;
        if (isCancelled()) {
            fragment.onScanStopped(true);

            // The full score is summed afresh, so the part already counted is dropped first.
            score = 0;
            for (int i = 0; i < safeguards.size(); i++) {
                SafeguardItem safeguard = safeguards.get(i);

                if (safeguard.getState() != SafeguardItem.SafeguardState.NOT_READY) {
                    score += safeguard.getScore();
                }
            }

            fragment.setScore(score, true);
            fragment.refreshList();
            fragment.showRecommendations(false);
            return;
        } else if (index < safeguards.size()) {
            SafeguardItem safeguard = safeguards.get(index);
            // Runs the same index again with retry still true, polling after each delay until the
            // state leaves NOT_READY.
            if (retry && safeguard.getState() == SafeguardItem.SafeguardState.NOT_READY) {
                nextTask = new SafeguardScanTask(context, fragment, automatic, score, index, true);
                activity.setScanTask(nextTask);
                nextTask.execute();
                return;
            }

            if (index == 0) {
                fragment.setScanning("", true);
                if (retry) {
                    fragment.hideAll();
                    if (!automatic)
                        fragment.collapseToCarousel();
                }

                if (!automatic && retry)
                    fragment.initCarouselArrays();

            }

            if (!automatic && retry)
                fragment.updateCarousel(safeguards, index, false);

            // Adds the score only on a pass with retry false. The last index tells setScore that
            // the total is final.
            if (!retry) {
                score += safeguard.getScore();

                if (index == safeguards.size() - 1) {
                    fragment.setScore(score, true);
                } else {
                    fragment.setScore(score, false);
                }
            }

            if (!automatic && !retry)
                fragment.updateCarousel(safeguards, index, true);

            // On the manual first pass, the scan stays on this index with retry false so the next
            // link adds the score. Every other case moves to the next index with retry true.
            if (!automatic && retry) {
                if (automatic || !retry) {
                    return;
                }
                nextTask = new SafeguardScanTask(context, fragment, automatic, score, index, false);
            } else {
                index++;
                nextTask = new SafeguardScanTask(context, fragment, automatic, score, index, true);
            }
            activity.setScanTask(nextTask);
            nextTask.execute();
            return;

        } else if (index != safeguards.size()) {
            fragment.refreshList();

            // Record the last scanned timestamp
            activity.setLastScanTime(new Date().getTime());
            String timeStamp = DateUtils.formatDateTime(context, new Date().getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
            if (automatic) {
                fragment.setScanning(context.getResources().getString(R.string.safeguard_scan_last_scanned_automatic) + " " + timeStamp, false);
            } else {
                fragment.setScanning(context.getResources().getString(R.string.safeguard_scan_last_scanned_manual) + " " + timeStamp, false);
            }

            if (automatic) {
                fragment.showRecommendations(false);
            } else {
                fragment.showRecommendations(true);
            }

            return;
        } else {
            if (!automatic) {
                fragment.hideCarousel();
            }

            index++;
            nextTask = new SafeguardScanTask(context, fragment, automatic, score, index, true);
            activity.setScanTask(nextTask);
            nextTask.execute();
            return;
        }
    }

    public boolean isAutomatic() {
        return automatic;
    }


    @Override
    protected Boolean doInBackground(Void... unused) {
        return runCheckStep(unused);
    }


    @Override
    protected void onPostExecute(Boolean status) {
        handleResult(status);
    }

    /**
     * A cancelled link gets no onPostExecute, so the cancel branch of handleResult runs from
     * here, while the fragment is still on screen.
     */
    @Override
    protected void onCancelled(Boolean status) {
        if (fragment.isAdded()) {
            handleResult(status);
        }
    }
}
