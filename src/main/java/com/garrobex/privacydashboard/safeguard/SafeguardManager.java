/*
 * Builds one shared registry of eleven safeguard items and keeps a list per result category for
 * the screens. At construction it registers itself as listener on every item, so each item's state
 * change runs onStateChanged. That call refills the category lists first and then forwards the
 * change to the manager's own listeners. getInstance must create the manager before it asks the
 * items to check themselves, so the first results already flow through these callbacks. Scores and
 * readiness are always worked out again from the items' current states and are never cached.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds every safeguard item in scan order, keeps one list per category and sums the scores. It
 * listens to all items and passes each change on to its own listeners, on the main thread.
 */
public class SafeguardManager implements SafeguardItem.ItemChangeListener {
    /**
     * GOOD holds GREEN and FALSE_GREEN items, PROBLEMATIC RED and YELLOW, NOT_SUPPORTED the
     * unsupported ones. INVALID is no filter and always empty.
     */
    public enum ListCategory {
        INVALID,
        GOOD,
        PROBLEMATIC,
        NOT_SUPPORTED
    }

    /**
     * Set once inside the synchronized getInstance and never cleared, so every caller after the
     * first gets the same manager.
     */
    private static SafeguardManager instance;

    /**
     * Filled only in the constructor. getSafeguards and getAllItems return this list itself, so a
     * caller that changes it also changes what the manager scores and scans.
     */
    private final ArrayList<SafeguardItem> safeguards = new ArrayList<>();
    /**
     * One list per category. The same instances are handed out and refilled in place, because the
     * adapters sort them and clicks are resolved by position in them.
     */
    private final EnumMap<ListCategory, ArrayList<SafeguardItem>> categoryLists = new EnumMap<>(ListCategory.class);
    /**
     * A copy-on-write list lets a listener remove itself during onStateChanged without breaking
     * the loop that is forwarding the change.
     */
    private final CopyOnWriteArrayList<SafeguardItem.ItemChangeListener> listeners = new CopyOnWriteArrayList<>();

    private SafeguardManager(Context context) {
        safeguards.add(PasswordSafeguard.getInstance(context));
        safeguards.add(DeviceEncryptionSafeguard.getInstance(context));
        safeguards.add(AntiTheftSafeguard.getInstance(context));
        safeguards.add(DevOptionsSafeguard.getInstance(context));
        safeguards.add(UnknownSourcesSafeguard.getInstance(context));
        safeguards.add(SecurityPatchSafeguard.getInstance(context));
        safeguards.add(UnusedPermissionSafeguard.getInstance(context));
        safeguards.add(BlackBerryHwSafeguard.getInstance(context));
        safeguards.add(BlackBerryOsSafeguard.getInstance(context));
        safeguards.add(BlackBerryOsIntegritySafeguard.getInstance(context));
        // The combined threat item comes last, so refreshItems updates it after the three platform
        // items whose states it reads.
        safeguards.add(SafeguardRegistry.getInstance(context));

        // Every category gets a list, INVALID included, so categoryLists.get never returns null in
        // updateLists, getItems or openItem.
        for (ListCategory category : ListCategory.values()) {
            categoryLists.put(category, new ArrayList<SafeguardItem>());
        }
        for (SafeguardItem item : safeguards) {
            item.addListener(this);
        }
        // Items whose state is still null or NOT_READY at this point go into no list until a later
        // change refills the lists.
        updateLists();
    }

    /**
     * The first call builds the items and checks them at once, so the category lists are filled
     * before any screen reads them.
     */
    public static synchronized SafeguardManager getInstance(Context context) {
        if (instance == null) {
            // Keeping only the application context stops the shared manager from holding an
            // Activity alive.
            final Context appContext = context.getApplicationContext();
            instance = new SafeguardManager(appContext);
            // The refresh runs after instance is set. A listener that calls getInstance during it
            // gets this manager instead of building a second one, because the lock is reentrant on
            // the same thread.
            instance.refreshItems(appContext);
        }
        return instance;
    }

    /**
     * NOT_READY has no case, so it falls to default and gives INVALID. A pending item therefore
     * shows in no list.
     */
    private static ListCategory getListCategory(SafeguardItem item) {
        SafeguardItem.SafeguardState state = item.getState();
        if (state == null) {
            return ListCategory.INVALID;
        }
        switch (state) {
            case GREEN:
            case FALSE_GREEN:
                return ListCategory.GOOD;
            case RED:
            case YELLOW:
                return ListCategory.PROBLEMATIC;
            case NOT_SUPPORTED:
                return ListCategory.NOT_SUPPORTED;
            default:
                return ListCategory.INVALID;
        }
    }

    /**
     * Refills the category lists in place from the items' current states.
     */
    private synchronized void updateLists() {
        for (ListCategory category : ListCategory.values()) {
            // The lists are cleared in place instead of replaced, so adapters that hold them see
            // the new contents.
            categoryLists.get(category).clear();
        }
        for (SafeguardItem item : safeguards) {
            ListCategory category = getListCategory(item);
            if (category != ListCategory.INVALID) {
                categoryLists.get(category).add(item);
            }
        }
    }

    /**
     * All items in scan order.
     */
    public ArrayList<SafeguardItem> getSafeguards() {
        return safeguards;
    }

    /**
     * This is the same list as getSafeguards.
     */
    public ArrayList<SafeguardItem> getAllItems() {
        return safeguards;
    }

    /**
     * Returns the live list. Its contents change on every updateLists call.
     */
    public ArrayList<SafeguardItem> getItems(ListCategory category) {
        return categoryLists.get(category);
    }

    public void addListener(SafeguardItem.ItemChangeListener listener) {
        // Adding the same listener twice still gives only one callback per change.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SafeguardItem.ItemChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStateChanged(SafeguardItem item) {
        // The lists are refilled before listeners are told, so a listener that reads getItems
        // already sees the item in its new category.
        updateLists();
        for (SafeguardItem.ItemChangeListener listener : listeners) {
            listener.onStateChanged(item);
        }
    }

    /**
     * For example, security patch YELLOW (0.5) plus unknown sources GREEN (1.5), with every other
     * item at 0, gives 2.0. The threat item always adds 0.
     */
    public float getScore() {
        float score = 0;
        for (SafeguardItem item : safeguards) {
            score += item.getScore();
        }
        return score;
    }

    public float getMaxScore() {
        float maxScore = 0;
        for (SafeguardItem item : safeguards) {
            maxScore += item.getMaxScore();
        }
        return maxScore;
    }

    /**
     * This is the same value as getScore.
     */
    public float getRiskScore() {
        return getScore();
    }

    public float getMaxRiskScore() {
        return getMaxScore();
    }

    /**
     * True once every item has a result.
     */
    public boolean isReady() {
        for (SafeguardItem item : safeguards) {
            if (item.getState() == null || item.getState() == SafeguardItem.SafeguardState.NOT_READY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same result as isReady.
     */
    public boolean hasScore() {
        return isReady();
    }

    /**
     * Checks every item again; changes arrive through the listeners.
     */
    public void refreshItems(Context context) {
        for (SafeguardItem item : safeguards) {
            item.updateState(context);
        }
    }

    /**
     * Same as refreshItems.
     */
    public void loadItems(Context context) {
        refreshItems(context);
    }

    /**
     * Opens the detail screen of the item at this position of the category's list.
     */
    public void openItem(Context context, int position, ListCategory category) {
        ArrayList<SafeguardItem> items = getItems(category);
        // A position outside the list is ignored. This covers a stale position, because the list
        // may have been refilled since it was shown.
        if (position >= 0 && position < items.size()) {
            items.get(position).openSettings(context);
        }
    }

    /**
     * Same as openItem.
     */
    public void onItemClicked(Context context, int position, ListCategory category) {
        openItem(context, position, category);
    }
}
