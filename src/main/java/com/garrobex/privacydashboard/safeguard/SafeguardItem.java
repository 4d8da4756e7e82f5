package com.garrobex.privacydashboard.safeguard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One security check of the device. A subclass reads the device's state in refresh, sets state,
 * the status and description texts and the button label, and scores that state. updateState runs
 * refresh and then check, which tells the listeners when what the item shows changed.
 */
public abstract class SafeguardItem {
    private static final String TAG = SafeguardItem.class.getSimpleName();

    /**
     * The order is the sort order of the lists: problems first, RED before YELLOW.
     */
    public enum SafeguardState {
        RED,
        YELLOW,
        FALSE_GREEN,
        GREEN,
        NOT_SUPPORTED,
        NOT_READY
    }

    public enum SafeguardCategory {
        SAFEGUARD,
        THREAT_DETECTION
    }

    /**
     * Told when an item's state changes. Calls always arrive on the main thread.
     */
    public interface ItemChangeListener {
        void onStateChanged(SafeguardItem item);
    }

    protected SafeguardState state;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<ItemChangeListener> listeners = new CopyOnWriteArrayList<>();
    private List<Object> reportedShown;
    private int statusTextRes;
    private int descriptionRes;
    private Integer buttonTextRes;
    private boolean buttonVisible = true;

    protected SafeguardItem(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Called once by the subclass's createInstance. It does not refresh: the first check runs
     * later, through updateState or the manager's first load.
     */
    void init(Context context) {
        if (state == null) {
            state = SafeguardState.NOT_READY;
        }
        reportedShown = shown();
    }

    public abstract int getTitleResId();

    public abstract String getId();

    public abstract float getScore();

    public abstract float getMaxScore();

    protected abstract void refresh(Context context);

    public abstract SafeguardCategory getCategory();

    public abstract void openSettings(Context context);

    public SafeguardState getState() {
        return state;
    }

    /**
     * Reads the device's state again and tells the listeners if the state changed.
     */
    public void updateState(Context context) {
        refresh(context);
        check(context);
    }

    /**
     * What a screen shows of the item: the state, the texts and the button.
     */
    private List<Object> shown() {
        return Arrays.asList(state, statusTextRes, descriptionRes, buttonTextRes, buttonVisible);
    }

    /**
     * The step after a refresh: when what the item shows differs from what was last reported, the
     * listeners are told, on the main thread.
     */
    public void check(Context context) {
        synchronized (this) {
            List<Object> shown = shown();
            if (shown.equals(reportedShown)) {
                return;
            }
            reportedShown = shown;
        }
        DtekUtils.logDebug(TAG, getId() + " state changed to " + state, Log.DEBUG);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListeners();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }
    }

    private void notifyListeners() {
        for (ItemChangeListener listener : listeners) {
            listener.onStateChanged(this);
        }
    }

    public boolean isSafe(Context context) {
        return state == SafeguardState.GREEN || state == SafeguardState.FALSE_GREEN;
    }

    /**
     * A listener added twice is kept once.
     */
    public void addListener(ItemChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ItemChangeListener listener) {
        listeners.remove(listener);
    }

    protected void setStatusTextRes(int statusTextRes) {
        this.statusTextRes = statusTextRes;
    }

    protected void setDescriptionRes(int descriptionRes) {
        this.descriptionRes = descriptionRes;
    }

    /**
     * The label of the action button, read back through getButtonResId and
     * getActionButtonTextRes.
     */
    protected void setButtonTextRes(int buttonTextRes) {
        this.buttonTextRes = buttonTextRes;
    }

    protected void setButtonVisible(boolean buttonVisible) {
        this.buttonVisible = buttonVisible;
    }

    /**
     * The shield for the state; 0 while the item has no result yet.
     */
    public int getStatusIconResId() {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case RED:
                return R.drawable.ic_shield_poor_36dp;
            case YELLOW:
                return R.drawable.ic_shield_moderate_36dp;
            case GREEN:
            case FALSE_GREEN:
                return R.drawable.ic_shield_excellent_36dp;
            case NOT_SUPPORTED:
                return R.drawable.ic_safeguard_advanced_36dp;
            default:
                return 0;
        }
    }

    public int getIconRes() {
        return getStatusIconResId();
    }

    public int getNameRes() {
        return getTitleResId();
    }

    public int getButtonResId() {
        return buttonTextRes != null ? buttonTextRes : 0;
    }

    public Integer getActionButtonTextRes() {
        return buttonTextRes;
    }

    public int getSecondButtonResId() {
        return 0;
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public boolean isSecondButtonVisible() {
        return false;
    }

    public int getStatusTextResId() {
        return statusTextRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public String getStatusText() {
        return statusTextRes > 0 ? appContext.getString(statusTextRes) : null;
    }

    public String getSecondStatusText() {
        return null;
    }

    /**
     * Null when no description is set, so a screen keeps its current text.
     */
    public String getDescription(Context context) {
        return descriptionRes > 0 ? context.getString(descriptionRes) : null;
    }

    public String getDescription() {
        return getDescription(appContext);
    }

    public String getSecondDescription(Context context) {
        return null;
    }

    public String getContextDescription(Context context) {
        return getDescription(context);
    }

    public String getSecondContextDescription(Context context) {
        return getSecondDescription(context);
    }

    public Comparable getPriority() {
        return getCategory().ordinal();
    }

    public Comparable getCategoryKey() {
        return getCategory();
    }

    public Comparable getSubKey() {
        return null;
    }
}
