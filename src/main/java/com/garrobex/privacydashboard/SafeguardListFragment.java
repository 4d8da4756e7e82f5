/*
 * Runs a screen with a risk gauge, a five-line carousel of item titles and two lists of items
 * taken from the SafeguardManager singleton. As a recommendations panel slides up, the gauge
 * shrinks toward a placeholder. Scrolling is held as the panel's top margin between
 * listTopPosition and listBottomPosition. animateScroll and scrollToOffset turn that margin into a
 * 0-1 progress, and setGaugeProgress uses it to set gauge size, position, label alphas and which
 * click targets are live. The host must be a SafeguardActivity: it takes clicks, hands over the
 * scroll view in onResume and drives a scan through setScanning, updateCarousel and onScanStopped.
 * Item changes arrive through onStateChanged, which re-sorts both lists and, once no item is
 * NOT_READY, pushes the manager's score into the gauge.
 */
package com.garrobex.privacydashboard;

import android.animation.ValueAnimator;
import android.app.ListFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;
import com.garrobex.privacydashboard.widgets.GaugeScrollView;
import com.garrobex.privacydashboard.widgets.GaugeView;
import com.garrobex.privacydashboard.widgets.NoScrollListView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Listens to item changes from SafeguardManager and to text updates from GaugeView, so both
 * sources can change the same labels and lists.
 */
public class SafeguardListFragment extends ListFragment implements SafeguardItem.ItemChangeListener,
        GaugeView.GaugeListener {
    private static final String TAG = SafeguardListFragment.class.getSimpleName();
    /**
     * Adapter for the main list of NOT_SUPPORTED items; it is built once in setupListAdapter and
     * re-sorted in place on each change.
     */
    private ArrayAdapter<SafeguardItem> listAdapter;
    /**
     * Adapter for the PROBLEMATIC items shown in the recommendations panel; refreshProblemList
     * replaces it with a new one each time, and a null value means the panel has never been
     * filled.
     */
    private ArrayAdapter<SafeguardItem> recommendationsAdapter;
    private ListView listView;

    private TextView gaugeLevel;
    private View gaugeText;
    private TextView gaugeLevelBig;
    private TextView gaugeLevelTitleBig;
    private TextView gaugeLevelTitle;
    private TextView scanStatus;
    private ProgressBar scanProgressBar;
    private TextView scanDevice;
    private GaugeView gaugeView;
    private View carouselContainer;
    private TextView carouselText1;
    private TextView carouselText2;
    private TextView carouselText3;
    private ImageView carouselShield;
    private TextView carouselText4;
    private TextView carouselText5;
    /**
     * Five parallel slots, one per carousel line; index 2 is the current item, with two neighbours
     * before and two after.
     */
    String[] carouselTexts;
    int[] carouselTextColors;
    private View gaugeViewRoot;
    private View miniGauge;
    private View minimizedGaugePlaceholder;
    private View buttons;
    private View miniButtons;
    private View miniSystemButton;
    private View miniAppsButton;
    private View miniAlertsButton;
    /**
     * Scratch rectangles reused on every progress update so that each animation frame does not
     * allocate new ones.
     */
    private RectF viewRect = new RectF();
    private RectF placeholderRect = new RectF();
    /**
     * Action bar height in pixels, or 0 when the theme does not resolve the attribute; set in
     * onAttach.
     */
    private int actionBarSize;
    /**
     * Full gauge edge length in pixels, the base that applyMiniGaugeProgress scales from.
     */
    private int gaugeSize;
    /**
     * Computed once in the first global layout pass from measured label and container heights, so
     * it is only meaningful after layout.
     */
    private int titleOffset;
    private LinearInterpolator interpolator;
    private View scanRecommendations;
    private View minimizedGaugeContainer;
    private View scanRecommendationsCardView;
    private View scanRecommendationsHeading;
    private View emptyScanRecommendations;
    private NoScrollListView scanRecommendationsList;
    private int expandedOffset;
    /**
     * Holds the one running scroll animation; animateScroll cancels it before starting another, so
     * two scrolls never fight over the margin.
     */
    private ValueAnimator animator = null;
    /**
     * Stays null until onResume fetches it from the activity, and setRecommendationsTopMargin and
     * collapseToCarousel check for that.
     */
    private GaugeScrollView scrollView;
    /**
     * Panel top margin, in pixels from dimension resources, when the panel sits lowest; the gauge
     * is fully expanded here (progress 0).
     */
    private float listBottomPosition;
    /**
     * Panel top margin when the panel is raised highest; the gauge is fully shrunk here (progress
     * 1).
     */
    private float listTopPosition;
    private float actionTopPosition;
    private ViewGroup.MarginLayoutParams scanRecommendationsParams;
    private ViewGroup.MarginLayoutParams scanCardParams;
    /**
     * Durations in milliseconds for travel across the whole top-to-bottom range; animateScroll
     * scales them down for shorter moves.
     */
    private static float snapAnimationDuration = 1200;
    private static float showAnimationDuration = 300;
    private static float hideAnimationDuration = 600;
    /**
     * Pixels from either end within which an offset snaps exactly onto that end.
     */
    private static float boundsSlop = 20;
    /**
     * Progress below this fraction snaps to 0 and progress above one minus it snaps to 1, so the
     * click-target switch in setGaugeProgress sees exact end values.
     */
    private static float snapThreshold = 0.1f;
    /**
     * At or below this many recommendations the panel is treated as short and is not animated up
     * in showRecommendations.
     */
    private static int minListCount = 1;
    /**
     * With at least this many recommendations the panel height becomes WRAP_CONTENT instead of
     * filling the scroll view.
     */
    private static int expandedListLimit = 4;
    /**
     * Bounds val to [min, max]; min wins if the bounds are passed inverted.
     */
    public static float clamp(float val, float min, float max) {
        return Math.max(min, Math.min(val, max));
    }

    /**
     * Animates the panel's top margin from one offset to another and, when updateGauge is set,
     * drives the gauge shrink from the same frames.
     */
    private void animateScroll(final float from, final float to,
                               final float animationDuration, final boolean updateGauge) {
        // The full travel range, used both to scale the duration and to turn an offset into
        // progress; e.g. top 100 and bottom 700 give 600.
        final float range = listBottomPosition - listTopPosition;
        // A new scroll replaces any scroll still running, so the last requested target wins.
        if (animator != null) {
            animator.cancel();
        }
        // Keeps a constant speed: with range 600 and 1200 ms, a move from 400 to 100 covers half
        // the range and lasts 600 ms.
        long animationDurationAtSpeed = (long)(animationDuration*Math.abs((to-from)/range));
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(animationDurationAtSpeed);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                // Offsets within boundsSlop of an end are forced onto it; with top 100, a frame
                // value of 115 becomes exactly 100.
                if (offset < listTopPosition+boundsSlop) {
                    offset = listTopPosition;
                }
                if (offset > listBottomPosition - boundsSlop) {
                    offset = listBottomPosition;
                }
                setRecommendationsTopMargin(offset);
                // Progress is 0 at the bottom position and 1 at the top; with bottom 700 and range
                // 600, offset 400 gives 0.5.
                float progress = (listBottomPosition - offset)/range;
                if (progress < snapThreshold) {
                    progress = 0;
                }
                if (progress > 1 - snapThreshold) {
                    progress = 1;
                }
                if (updateGauge) {
                    setGaugeProgress(progress);
                }
                // Only when a frame lands exactly on an end is the recommendations list rewound to
                // its first row, which the snapping above makes reachable.
                if (offset == listTopPosition || offset == listBottomPosition) {
                    scanRecommendationsList.smoothScrollToPosition(0);
                }
            }
        });
        animator.start();
    }

    /**
     * Copies the view's layout bounds, relative to its parent, into rect without allocating.
     */
    private void storeBounds(RectF rect, View view) {
        rect.set(view.getLeft(),
                view.getTop(),
                view.getRight(),
                view.getBottom());
    }

    /**
     * Moves and resizes the gauge toward the minimized placeholder, where progress 0 leaves it at
     * full size and progress 1 matches the placeholder.
     */
    private void applyMiniGaugeProgress(View view, float progress) {
        // The linear interpolator returns its input unchanged, so vp equals progress; another
        // interpolator here would change the easing.
        float vp = interpolator.getInterpolation(progress);
        storeBounds(placeholderRect, minimizedGaugePlaceholder);
        storeBounds(viewRect, view);

        // Scale runs linearly from 1 to placeholder size over gauge size; with gaugeSize 300, a
        // placeholder 60 wide and progress 0.5, scaleX = 1 + 0.5 * (0.2 - 1) = 0.6.
        float scaleX = 1 + vp * (placeholderRect.width() / gaugeSize - 1);
        float scaleY = 1 + vp * (placeholderRect.height() / gaugeSize - 1);
        float deltaX = vp * (placeholderRect.left + getResources().getDimension(R.dimen.gauge_small_level_bottom_margin) - viewRect.left);
        // Vertical shift adds the container's top and a margin, and subtracts half the height
        // difference, which lines up the centres of the gauge and the placeholder.
        float deltaY = vp * ((placeholderRect.top - viewRect.top) +
                minimizedGaugeContainer.getTop() + getResources().getDimension(R.dimen.gauge_small_level_bottom_margin) +
                -0.5f* (placeholderRect.height() - viewRect.height()));
        gaugeViewRoot.setTranslationX(deltaX);
        gaugeViewRoot.setTranslationY(deltaY);
        // The large labels move only sideways with the gauge; they fade out in setGaugeProgress
        // rather than following it vertically.
        gaugeLevelBig.setTranslationX(deltaX);
        gaugeLevelTitleBig.setTranslationX(deltaX);
        // The size is changed only while scaleY lies in [0, 1], so a placeholder taller than the
        // gauge leaves the gauge at its current size; e.g. scaleY 0.6 with gaugeSize 300 sets a
        // height of 180.
        if (scaleY <= 1 && scaleY >= 0) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = (int)(gaugeSize * scaleY);
                layoutParams.width = (int)(gaugeSize * scaleX);
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Fills both the small and large risk labels; when no score exists they show the not-ready
     * text in the theme color instead of a level.
     */
    private void updateRiskLabels(boolean scoreReady, float value) {
        if (scoreReady) {
            String text = gaugeView.getText();
            gaugeLevel.setVisibility(View.VISIBLE);
            gaugeLevelBig.setVisibility(View.VISIBLE);
            gaugeLevelTitle.setText(R.string.safeguard_risk_level_title);
            gaugeLevelTitleBig.setText(R.string.safeguard_risk_level_title);
            gaugeLevel.setText(text);
            gaugeLevelBig.setText(text);

            // Colors follow the gauge's first two range bounds, which setScore sets to thirds of
            // the maximum; with max 90, a value of 20 is red, 45 yellow and 60 green.
            float[] range = gaugeView.getRangeValues();
            if (value < range[0]) {
                gaugeLevelBig.setTextColor(getResources().getColor(R.color.safeguard_risk_level_red_color, null));
                gaugeLevel.setTextColor(getResources().getColor(R.color.safeguard_risk_level_red_color, null));
            } else if (value < range[1]) {
                gaugeLevelBig.setTextColor(getResources().getColor(R.color.safeguard_risk_level_yellow_color, null));
                gaugeLevel.setTextColor(getResources().getColor(R.color.safeguard_risk_level_yellow_color, null));
            } else {
                gaugeLevelBig.setTextColor(getResources().getColor(R.color.safeguard_risk_level_green_color, null));
                gaugeLevel.setTextColor(getResources().getColor(R.color.safeguard_risk_level_green_color, null));
            }
        } else {
            // Only the small label is hidden here; the large one stays visible and shows the
            // not-ready text.
            gaugeLevel.setVisibility(View.INVISIBLE);
            gaugeLevelTitle.setText(R.string.safeguard_risk_level_title);
            gaugeLevelTitleBig.setText(R.string.safeguard_risk_level_title);
            gaugeLevel.setText(R.string.safeguard_not_ready_status);
            gaugeLevel.setTextColor(getResources().getColor(R.color.themeBaseColor, null));
            gaugeLevelBig.setText(R.string.safeguard_not_ready_status);
            gaugeLevelBig.setTextColor(getResources().getColor(R.color.themeBaseColor, null));
        }
    }

    /**
     * Sets the panel's top margin and picks its height from the state of the list, so margin and
     * height always change together.
     */
    private void setRecommendationsTopMargin(float offset) {
        scanRecommendationsParams = (ViewGroup.MarginLayoutParams) scanRecommendations.getLayoutParams();
        scanRecommendationsParams.topMargin = (int)offset;
        // With the list gone, the panel fills only what lies below the margin; a 1000-pixel scroll
        // view and margin 700 give height 300.
        if (scanRecommendationsList.getVisibility() == View.GONE) {
            if (scrollView != null) {
                scanRecommendationsParams.height = scrollView.getHeight() - scanRecommendationsParams.topMargin;
            }
        } else if (recommendationsAdapter == null || (recommendationsAdapter != null && recommendationsAdapter.getCount() < expandedListLimit)) {
            if (scrollView != null) {
                scanRecommendationsParams.height = scrollView.getHeight();
            } else {
                scanRecommendationsParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } else {
            scanRecommendationsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        scanRecommendations.setLayoutParams(scanRecommendationsParams);
    }

    /**
     * Fills the fragment's own list with NOT_SUPPORTED items from the manager, without row
     * dividers and in ItemComparator order.
     */
    private void setupListAdapter() {
        listView = getListView();
        listView.setDivider(null);
        ArrayList<SafeguardItem> items =
                SafeguardManager.getInstance(getActivity()).getItems(SafeguardManager.ListCategory.NOT_SUPPORTED);
        listAdapter = new SafeguardAdapter(getActivity(),
                R.layout.system_list_element,
                items);
        setListAdapter(listAdapter);
        listAdapter.sort(new ItemComparator());
    }

    /**
     * Subscribes to item changes; onDestroy removes the same listener.
     */
    private void registerListener() {
        SafeguardManager.getInstance(getActivity()).addListener(this);
    }

    /**
     * Rebuilds the recommendations adapter from the manager's current PROBLEMATIC items, so the
     * panel shows a fresh, sorted snapshot.
     */
    private void refreshProblemList() {
        ArrayList<SafeguardItem> dataList =
                SafeguardManager.getInstance(getContext()).getItems(SafeguardManager.ListCategory.PROBLEMATIC);
        recommendationsAdapter =
                new SafeguardAdapter(getActivity(), R.layout.system_list_element, dataList);
        scanRecommendationsList.setAdapter(recommendationsAdapter);
        recommendationsAdapter.sort(new ItemComparator());
        recommendationsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the manager's score when it has one; otherwise it passes -1 with scoreReady false, so
     * the labels show the not-ready text.
     */
    private void refreshScanState() {
        boolean hasScore = SafeguardManager.getInstance(getActivity()).hasScore();
        float value;
        if (hasScore) {
            value = getScanProgress();
        } else {
            value = -1;
        }
        setScore(value, hasScore);
    }

    /**
     * Negative scores from the manager are raised to 0 before they reach the gauge.
     */
    private float getScanProgress() {
        float scanProgress = SafeguardManager.getInstance(getActivity()).getScore();
        if (scanProgress < 0) {
            scanProgress = 0;
        }

        return scanProgress;
    }

    /**
     * Applies one progress value, from 0 (panel lowest, big gauge) to 1 (panel highest, mini
     * gauge), to every view that depends on it.
     */
    public void setGaugeProgress(float progress) {
        applyMiniGaugeProgress(gaugeView, progress);
        // Small labels stay transparent until progress 0.9 and reach full opacity at 1, since 10p
        // - 9 is clamped to [0, 1].
        gaugeLevel.setAlpha(clamp(progress * 10 - 10 + 1, 0, 1));
        gaugeLevelTitle.setAlpha(clamp(progress * 10 - 10 + 1, 0, 1));
        // Large labels and the scan-device text fade out fast, reaching zero at progress 0.2.
        gaugeLevelBig.setAlpha(clamp(1 - progress * 5, 0, 1));
        gaugeLevelTitleBig.setAlpha(clamp(1 - progress * 5, 0, 1));
        scanDevice.setAlpha(clamp(1 - progress * 5, 0, 1));
        miniButtons.setVisibility(View.VISIBLE);
        // Mini buttons become fully opaque at progress 0.75 (1.333 * 0.75 = 1).
        miniButtons.setAlpha(clamp(1.333f * progress, 0, 1));
        for (int i = 0; i < ((ViewGroup) miniButtons).getChildCount(); i++) {
            View child = ((ViewGroup) miniButtons).getChildAt(i);
            // Vertical padding shrinks from the full max padding at progress 0 to 40% of it at
            // progress 1.
            int padding = (int)((1 - progress*0.6) * getResources().getDimension(R.dimen.small_button_max_padding));
            child.setPadding(0, padding, 0, padding);
        }
        miniGauge.setVisibility(View.VISIBLE);
        // Exactly one set of click targets is live: the big gauge and its labels at progress 0,
        // and the mini buttons at any other value; the host activity must be a SafeguardActivity
        // for these casts.
        if (progress == 0) {
            gaugeView.setOnClickListener((SafeguardActivity) getActivity());
            gaugeText.setOnClickListener((SafeguardActivity) getActivity());
            gaugeLevelTitleBig.setOnClickListener((SafeguardActivity) getActivity());
            gaugeLevelBig.setOnClickListener((SafeguardActivity) getActivity());
            miniGauge.setAlpha(0);
            miniSystemButton.setOnClickListener(null);
            miniAppsButton.setOnClickListener(null);
            miniAlertsButton.setOnClickListener(null);
            scanStatus.setVisibility(View.VISIBLE);
        } else {
            gaugeView.setOnClickListener(null);
            gaugeText.setOnClickListener(null);
            gaugeLevelTitleBig.setOnClickListener(null);
            gaugeLevelBig.setOnClickListener(null);
            miniGauge.setAlpha(progress);
            miniSystemButton.setOnClickListener((SafeguardActivity) getActivity());
            miniAppsButton.setOnClickListener((SafeguardActivity) getActivity());
            miniAlertsButton.setOnClickListener((SafeguardActivity) getActivity());
            scanStatus.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rewrites the gauge's three range bounds as thirds of the manager's maximum score, then sets
     * the target value and labels.
     */
    public void setScore(float score, boolean scoreReady) {
        float maxValue = SafeguardManager.getInstance(getActivity()).getMaxScore();
        float[] range = gaugeView.getRangeValues();
        if (range != null) {
            // With max 90 the bounds become 30, 60 and 90; the array is changed in place and then
            // handed back to the gauge.
            range[0] = maxValue/3;
            range[1] = 2*maxValue/3;
            range[2] = maxValue;
            gaugeView.setRangeValues(range);
        }
        gaugeView.setTargetValue(score);
        updateRiskLabels(scoreReady, score);
    }

    @Override
    public void onStateChanged(SafeguardItem item) {
        if (listAdapter != null) {
            listAdapter.sort(new ItemComparator());
            listAdapter.notifyDataSetChanged();
        }
        if (recommendationsAdapter != null) {
            refreshProblemList();
        }
        // Counts items that are no longer NOT_READY; an empty item list gives 0 of 0, which also
        // counts as complete.
        ArrayList<SafeguardItem> items = SafeguardManager.getInstance(getContext()).getAllItems();
        int completedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getState() != SafeguardItem.SafeguardState.NOT_READY) {
                completedCount += 1;
            }
        }

        if (completedCount == items.size()) {
            refreshScanState();
        }
    }

    @Override
    public void setRiskText(String text) {
        if (gaugeLevel != null) {
            gaugeLevel.setText(text);
        }
        if (gaugeLevelBig != null) {
            gaugeLevelBig.setText(text);
        }
    }

    /**
     * While scanning, every scan and gauge click target is cleared and the main buttons are
     * hidden; when the scan ends they are restored and the list rewinds.
     */
    public void setScanning(String status, boolean scanning) {
        if (scanning) {
            scanDevice.setOnClickListener(null);
            gaugeView.setOnClickListener(null);
            scanDevice.setText(R.string.safeguard_scan_scanning);
            gaugeText.setOnClickListener(null);
            gaugeLevelTitleBig.setOnClickListener(null);
            gaugeLevelBig.setOnClickListener(null);
            buttons.setVisibility(View.INVISIBLE);
        } else {
            scanDevice.setText(R.string.safeguard_scan_device_title);
            scanDevice.setOnClickListener((SafeguardActivity) getActivity());
            gaugeView.setOnClickListener((SafeguardActivity) getActivity());
            gaugeText.setOnClickListener((SafeguardActivity) getActivity());
            gaugeLevelTitleBig.setOnClickListener((SafeguardActivity) getActivity());
            gaugeLevelBig.setOnClickListener((SafeguardActivity) getActivity());
            scanRecommendationsList.smoothScrollToPosition(0);
            buttons.setVisibility(View.VISIBLE);
        }
        // The status line is shown and updated in both states, so an empty status leaves an empty
        // visible line.
        scanStatus.setVisibility(View.VISIBLE);
        scanStatus.setText(status);
    }

    /**
     * Builds the five carousel lines around position item, with earlier items tinted by their
     * state, or in shield mode only picks the shield icon for the current item.
     */
    public void updateCarousel(ArrayList<SafeguardItem> items, int item, boolean shieldIconMode) {
        Context context = getContext();
        int shieldResource = R.drawable.ic_safeguard_advanced_36dp;
        if (!shieldIconMode) {
            // The first three positions have fewer than two earlier items, so leading slots are
            // blanked; these cases read item + 1 and item + 2 without a bounds check, so they need
            // at least three items after item - 1.
            switch (item) {
                case 0:
                    carouselTexts[0] = "";
                    carouselTexts[1] = "";
                    carouselTexts[2] = context.getResources().getString(items.get(item).getTitleResId());
                    carouselTexts[3] = context.getResources().getString(items.get(item + 1).getTitleResId());
                    carouselTexts[4] = context.getResources().getString(items.get(item + 2).getTitleResId());
                    carouselTextColors[0] = Color.BLACK;
                    carouselTextColors[1] = Color.BLACK;
                    carouselTextColors[2] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[3] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[4] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    break;
                case 1:
                    carouselTexts[0] = "";
                    carouselTexts[1] = context.getResources().getString(items.get(item - 1).getTitleResId());
                    carouselTexts[2] = context.getResources().getString(items.get(item).getTitleResId());
                    carouselTexts[3] = context.getResources().getString(items.get(item + 1).getTitleResId());
                    carouselTexts[4] = context.getResources().getString(items.get(item + 2).getTitleResId());
                    carouselTextColors[0] = Color.BLACK;
                    carouselTextColors[1] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    // A null state leaves the neutral current-item color; RED, YELLOW and GREEN or
                    // FALSE_GREEN map to the poor, moderate and excellent colors.
                    if (items.get(item - 1).getState() != null) {
                        switch (items.get(item - 1).getState()) {
                            case RED:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_poor_text_color, null);
                                break;
                            case YELLOW:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_moderate_text_color, null);
                                break;
                            case GREEN:
                            case FALSE_GREEN:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_excellent_text_color, null);
                                break;
                        }
                    }
                    carouselTextColors[2] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[3] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[4] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    break;
                case 2:
                    carouselTexts[0] = context.getResources().getString(items.get(item - 2).getTitleResId());
                    carouselTexts[1] = context.getResources().getString(items.get(item - 1).getTitleResId());
                    carouselTexts[2] = context.getResources().getString(items.get(item).getTitleResId());
                    carouselTexts[3] = context.getResources().getString(items.get(item + 1).getTitleResId());
                    carouselTexts[4] = context.getResources().getString(items.get(item + 2).getTitleResId());
                    carouselTextColors[0] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    if (items.get(item - 2).getState() != null) {
                        switch (items.get(item - 2).getState()) {
                            case RED:
                                carouselTextColors[0] = context.getResources().getColor(R.color.carousel_poor_text_color, null);
                                break;
                            case YELLOW:
                                carouselTextColors[0] = context.getResources().getColor(R.color.carousel_moderate_text_color, null);
                                break;
                            case GREEN:
                            case FALSE_GREEN:
                                carouselTextColors[0] = context.getResources().getColor(R.color.carousel_excellent_text_color, null);
                                break;
                        }
                    }
                    carouselTextColors[1] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    if (items.get(item - 1).getState() != null) {
                        switch (items.get(item - 1).getState()) {
                            case RED:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_poor_text_color, null);
                                break;
                            case YELLOW:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_moderate_text_color, null);
                                break;
                            case GREEN:
                            case FALSE_GREEN:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_excellent_text_color, null);
                                break;
                        }
                    }
                    carouselTextColors[2] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[3] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[4] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    break;
                default:
                    carouselTexts[0] = context.getResources().getString(items.get(item - 2).getTitleResId());
                    carouselTexts[1] = context.getResources().getString(items.get(item - 1).getTitleResId());
                    carouselTexts[2] = context.getResources().getString(items.get(item).getTitleResId());
                    // Near the end of the list the trailing slots are blanked; with 10 items and
                    // item 8, slot 3 shows item 9 and slot 4 is empty.
                    if (item < items.size() - 1) {
                        carouselTexts[3] = context.getResources().getString(items.get(item + 1).getTitleResId());
                    } else {
                        carouselTexts[3] = "";
                    }
                    if (item < items.size() - 2) {
                        carouselTexts[4] = context.getResources().getString(items.get(item + 2).getTitleResId());
                    } else {
                        carouselTexts[4] = "";
                    }
                    carouselTextColors[0] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    if (items.get(item - 2).getState() != null) {
                        switch (items.get(item - 2).getState()) {
                            case RED:
                                carouselTextColors[0] = context.getResources().getColor(R.color.carousel_poor_text_color, null);
                                break;
                            case YELLOW:
                                carouselTextColors[0] = context.getResources().getColor(R.color.carousel_moderate_text_color, null);
                                break;
                            case GREEN:
                            case FALSE_GREEN:
                                carouselTextColors[0] = context.getResources().getColor(R.color.carousel_excellent_text_color, null);
                                break;
                        }
                    }
                    carouselTextColors[1] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    if (items.get(item - 1).getState() != null) {
                        switch (items.get(item - 1).getState()) {
                            case RED:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_poor_text_color, null);
                                break;
                            case YELLOW:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_moderate_text_color, null);
                                break;
                            case GREEN:
                            case FALSE_GREEN:
                                carouselTextColors[1] = context.getResources().getColor(R.color.carousel_excellent_text_color, null);
                                break;
                        }
                    }
                    carouselTextColors[2] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[3] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    carouselTextColors[4] = context.getResources().getColor(R.color.carousel_current_text_color, null);
                    break;
            }
            // Zero tells applyCarouselTexts to show the progress bar instead of a shield next to
            // the current item.
            shieldResource = 0;
        } else {
            // A null state or NOT_SUPPORTED keeps the default advanced shield; states not listed
            // map to 0, which shows the progress bar.
            if (items.get(item).getState() != null) {
                switch (items.get(item).getState()) {
                    case RED:
                        shieldResource = R.drawable.ic_shield_poor_36dp;
                        break;
                    case YELLOW:
                        shieldResource = R.drawable.ic_shield_moderate_36dp;
                        break;
                    case GREEN:
                    case FALSE_GREEN:
                        shieldResource = R.drawable.ic_shield_excellent_36dp;
                        break;
                    case NOT_SUPPORTED:
                        break;
                    default:
                        shieldResource = 0;
                        break;
                }
            }
        }
        applyCarouselTexts(carouselTexts, carouselTextColors, shieldResource);
    }

    /**
     * Returns the screen to idle: refreshes the score, restores the click targets and the status
     * text, resets the panel height and margin, then hides the panel and carousel.
     */
    public void onScanStopped(boolean isCancelled) {
        refreshScanState();
        // The status shows the cancelled text only for a cancelled scan; otherwise it is emptied.
        setScanning(isCancelled?getResources().getString(R.string.safeguard_scan_cancelled):"", false);
        showRecommendations(false);
        setRecommendationsTopMargin(listBottomPosition);
        hideAll();
    }

    /**
     * Applies the five slots to their views; an empty text hides its line, so texts must hold five
     * non-null strings, which a non-shield updateCarousel sets.
     */
    public void applyCarouselTexts(String[] texts, int[] textColors, int shieldResource) {
        if (texts[0].length() == 0) {
            carouselText1.setVisibility(View.INVISIBLE);
        } else {
            carouselText1.setVisibility(View.VISIBLE);
            carouselText1.setText(texts[0]);
            carouselText1.setTextColor(textColors[0]);
        }
        if (texts[1].length() == 0) {
            carouselText2.setVisibility(View.INVISIBLE);
        } else {
            carouselText2.setVisibility(View.VISIBLE);
            carouselText2.setText(texts[1]);
            carouselText2.setTextColor(textColors[1]);
        }
        // The shield exists only beside a non-empty current line; with shieldResource 0 the shield
        // is hidden and the progress bar takes its place.
        if (texts[2].length() == 0) {
            carouselText3.setVisibility(View.INVISIBLE);
            carouselShield.setVisibility(View.INVISIBLE);
        } else {
            carouselText3.setVisibility(View.VISIBLE);
            carouselText3.setText(texts[2]);
            carouselText3.setTextColor(textColors[2]);
            carouselShield.setVisibility(View.VISIBLE);
            if (shieldResource != 0) {
                scanProgressBar.setVisibility(View.INVISIBLE);
                carouselShield.setImageDrawable(getActivity().getDrawable(shieldResource));
            } else {
                scanProgressBar.setVisibility(View.VISIBLE);
                carouselShield.setVisibility(View.INVISIBLE);
            }
        }
        if (texts[3].length() == 0) {
            carouselText4.setVisibility(View.INVISIBLE);
        } else {
            carouselText4.setVisibility(View.VISIBLE);
            carouselText4.setText(texts[3]);
            carouselText4.setTextColor(textColors[3]);
        }
        if (texts[4].length() == 0) {
            carouselText5.setVisibility(View.INVISIBLE);
        } else {
            carouselText5.setVisibility(View.VISIBLE);
            carouselText5.setText(texts[4]);
            carouselText5.setTextColor(textColors[4]);
        }
    }

    public boolean isCarouselVisible() {
        return carouselContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Moves the panel straight to an offset, as during a drag, with the same edge snapping as
     * animateScroll but no animation.
     */
    public void scrollToOffset(float offset) {
        if (offset < listTopPosition+boundsSlop) {
            offset = listTopPosition;
        }
        if (offset > listBottomPosition - boundsSlop) {
            offset = listBottomPosition;
        }
        final float clampedOffset = offset;
        final float range = listBottomPosition - listTopPosition;
        // Posting runs the update from the view's message queue, after the current pass, rather
        // than changing layout params inside the caller.
        scanRecommendations.post(new Runnable() {
            @Override
            public void run() {
                setRecommendationsTopMargin(clampedOffset);
                float progress = (listBottomPosition - clampedOffset)/range;
                if (progress < snapThreshold) {
                    progress = 0;
                }
                if (progress > 1 - snapThreshold) {
                    progress = 1;
                }
                setGaugeProgress(progress);
            }
        });
    }

    /**
     * Shows the panel with its heading instead of the carousel; with animate set and more than one
     * recommendation it slides up from actionTopPosition to the top.
     */
    public void showRecommendations(boolean animate) {
        scanCardParams = (ViewGroup.MarginLayoutParams) scanRecommendationsCardView.getLayoutParams();
        // Undoes the half-height card set by collapseToCarousel.
        scanCardParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        scanRecommendationsCardView.setLayoutParams(scanCardParams);
        scanRecommendations.setVisibility(View.VISIBLE);
        scanRecommendationsHeading.setVisibility(View.VISIBLE);
        carouselContainer.setVisibility(View.GONE);
        // If there are enough items in the list, move the scroll to the top
        if (!hasFewRecommendations() && animate) {
            animateScroll(actionTopPosition,
                    listTopPosition,
                    showAnimationDuration,
                    true);
        }
    }

    /**
     * True only for an adapter that exists and is empty; a panel never filled does not count as
     * empty.
     */
    public boolean isListEmpty() {
        return recommendationsAdapter != null && recommendationsAdapter.getCount() == 0;
    }

    /**
     * Snaps the panel to whichever end is nearer after a release; with top 100 and bottom 700, a
     * release at 200 goes to the top and 600 goes to the bottom.
     */
    public void snapToNearestEdge(float endYCoord) {
        float range = listBottomPosition - listTopPosition;
        if (endYCoord >= listTopPosition && endYCoord < listBottomPosition - range/3) {
            animateScroll(endYCoord, listTopPosition, snapAnimationDuration, true);
        }
        // Between 300 and 500 in that example both tests pass, and the second animateScroll
        // cancels the first, so the panel goes to the bottom; releases outside the range start no
        // animation.
        if (endYCoord > listTopPosition + range/3 && endYCoord <= listBottomPosition) {
            animateScroll(endYCoord, listBottomPosition, snapAnimationDuration, true);
        }
    }

    /**
     * Also false when there is no adapter yet, so a panel never filled still counts as long.
     */
    public boolean hasFewRecommendations() {
        return (recommendationsAdapter != null && recommendationsAdapter.getCount() <= minListCount);
    }

    /**
     * Shows the carousel in a card half as high as the scroll view and slides the panel from the
     * bottom up to actionTopPosition, leaving the gauge at its current progress.
     */
    public void collapseToCarousel() {
        scanRecommendations.setVisibility(View.VISIBLE);
        scanRecommendationsHeading.setVisibility(View.GONE);
        carouselContainer.setVisibility(View.VISIBLE);
        setRecommendationsTopMargin(listBottomPosition);
        scanCardParams = (ViewGroup.MarginLayoutParams) scanRecommendationsCardView.getLayoutParams();
        if (scrollView != null) {
            scanCardParams.height = scrollView.getHeight()/2;
        }
        scanRecommendationsCardView.setLayoutParams(scanCardParams);
        animateScroll(listBottomPosition,
                actionTopPosition,
                hideAnimationDuration,
                false);
    }

    /**
     * Must run before updateCarousel; the five slots match the five carousel lines, and the texts
     * start null until a non-shield update fills them.
     */
    public void initCarouselArrays() {
        carouselTexts = new String[5];
        carouselTextColors = new int[5];
    }

    /**
     * Hides the carousel but keeps its space and keeps the panel visible, unlike hideAll, which
     * removes both from layout.
     */
    public void hideCarousel() {
        scanRecommendations.setVisibility(View.VISIBLE);
        carouselContainer.setVisibility(View.INVISIBLE);
    }

    public void hideAll() {
        scanRecommendations.setVisibility(View.GONE);
        scanRecommendationsList.setVisibility(View.GONE);
        scanRecommendationsHeading.setVisibility(View.GONE);
        emptyScanRecommendations.setVisibility(View.GONE);
        carouselContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the margin from the panel's current layout params, so it reflects the last
     * setRecommendationsTopMargin or any change made elsewhere.
     */
    public int getRecommendationsTopMargin() {
        scanRecommendationsParams = (ViewGroup.MarginLayoutParams) scanRecommendations.getLayoutParams();
        return scanRecommendationsParams.topMargin;
    }

    /**
     * Rebuilds the recommendations, shows either the list or the empty message, and puts the panel
     * back at the bottom; the visibility must be set before the margin because the height rule
     * depends on it.
     */
    public void refreshList() {
        refreshProblemList();
        if (isListEmpty()) {
            emptyScanRecommendations.setVisibility(View.VISIBLE);
            scanRecommendationsList.setVisibility(View.GONE);
        } else {
            emptyScanRecommendations.setVisibility(View.GONE);
            scanRecommendationsList.smoothScrollToPosition(0);
            scanRecommendationsList.setVisibility(View.VISIBLE);
        }
        setRecommendationsTopMargin(listBottomPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // The three panel positions come from dimension resources and must be read before any
            // scroll or margin call.
            listBottomPosition = getResources().getDimension(R.dimen.scan_recommendations_list_bottom_position);
            listTopPosition = getResources().getDimension(R.dimen.scan_recommendations_list_top_position);
            actionTopPosition = getResources().getDimension(R.dimen.scan_action_top_position);
            ((SafeguardActivity) getActivity()).setListFragment(this);
            registerListener();
            gaugeLevelTitle = (TextView) view.findViewById(R.id.gaugeLevelTitle);
            gaugeLevel = (TextView) view.findViewById(R.id.gaugeLevel);
            gaugeLevelTitleBig = (TextView) view.findViewById(R.id.gaugeLevelTitleBig);
            gaugeLevelBig = (TextView) view.findViewById(R.id.gaugeLevelBig);
            gaugeViewRoot = view.findViewById(R.id.gaugeViewRoot);
            gaugeView = (GaugeView) view.findViewById(R.id.gaugeView);
            gaugeView.setListener(this);
            miniGauge = view.findViewById(R.id.miniGauge);
            miniGauge.setVisibility(View.GONE);
            minimizedGaugePlaceholder = view.findViewById(R.id.minimizedGaugePlaceholder);
            miniButtons = view.findViewById(R.id.miniButtons);
            miniButtons.setVisibility(View.GONE);
            miniSystemButton = view.findViewById(R.id.miniSystemButton);
            miniAppsButton = view.findViewById(R.id.miniAppsButton);
            miniAlertsButton = view.findViewById(R.id.miniAlertsButton);
            buttons = view.findViewById(R.id.buttons);
            minimizedGaugeContainer = view.findViewById(R.id.minimizedGaugeAndTextContainer);
            scanStatus = (TextView) view.findViewById(R.id.scanStatus);
            scanProgressBar = (ProgressBar) view.findViewById(R.id.scanProgressBar);
            scanDevice = (TextView) view.findViewById(R.id.scanDevice);
            gaugeText = view.findViewById(R.id.gaugeText);
            scanRecommendations = view.findViewById(R.id.scanRecommendations);
            scanRecommendationsCardView = view.findViewById(R.id.scanRecommendationsCardView);
            scanRecommendationsHeading = view.findViewById(R.id.scanRecommendationsHeading);
            emptyScanRecommendations = view.findViewById(R.id.emptyScanRecommendations);
            carouselContainer = view.findViewById(R.id.carouselContainer);
            carouselText1 = (TextView) view.findViewById(R.id.carousel1);
            carouselText2 = (TextView) view.findViewById(R.id.carousel2);
            carouselText3 = (TextView) view.findViewById(R.id.carousel3);
            carouselShield = (ImageView) view.findViewById(R.id.carousel3_shield);
            carouselText4 = (TextView) view.findViewById(R.id.carousel4);
            carouselText5 = (TextView) view.findViewById(R.id.carousel5);
            scanRecommendationsList = (NoScrollListView) view.findViewById(R.id.scanRecommendationsList);
            scanRecommendationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SafeguardManager.getInstance(getActivity()).openItem(getActivity(), position, SafeguardManager.ListCategory.PROBLEMATIC);
                }
            });
            setupListAdapter();

            View placeholder = view.findViewById(R.id.minimizedGaugePlaceholder);
            // Runs once after the first layout, when heights are known, to record the placeholder
            // rect and the two offsets, then removes itself so later layouts do not recompute
            // them.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final Rect rect = new Rect();
                    placeholder.getGlobalVisibleRect(rect);
                    placeholderRect.set(rect);
                    titleOffset = -gaugeSize-(gaugeLevelTitleBig.getHeight() + gaugeLevelBig.getHeight()) + minimizedGaugeContainer.getHeight();
                    expandedOffset = actionBarSize + minimizedGaugeContainer.getHeight();
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Sets the score before onScanStopped so the gauge and labels are filled before the
            // panel is hidden.
            refreshScanState();
            onScanStopped(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Resources resources = getResources();
        actionBarSize = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, resources.getDisplayMetrics());
        }
        gaugeSize = resources.getDimensionPixelSize(R.dimen.gauge_size);
    }

    /**
     * Orders items by priority, then by state when both states are non-null, then by their
     * localized titles, so equal priority and state fall back to alphabetical order.
     */
    private class ItemComparator implements Comparator<SafeguardItem> {
        public int compareItems(SafeguardItem previousItem, SafeguardItem nextItem) {
            int result = previousItem.getPriority().compareTo(nextItem.getPriority());
            if (result == 0 && previousItem.getState() != null && nextItem.getState() != null) {
                result = previousItem.getState().compareTo(nextItem.getState());
            }
            if (result == 0) {
                // Titles are resolved through the fragment, so sorting needs the fragment to be
                // attached.
                String previousTitle = getString(previousItem.getTitleResId());
                String nextTitle = getString(nextItem.getTitleResId());
                result = previousTitle.compareTo(nextTitle);
            }
            return result;
        }

        @Override
        public int compare(SafeguardItem o1, SafeguardItem o2) {
            return compareItems(o1, o2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DtekUtils.logDebug(TAG, "onCreate", Log.DEBUG);
        interpolator = new LinearInterpolator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_safeguard_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SafeguardManager.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        SafeguardManager.getInstance(getActivity()).openItem(getActivity(), position, SafeguardManager.ListCategory.NOT_SUPPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        SafeguardManager.getInstance(getActivity()).refreshItems(getActivity());
        if (listAdapter != null) {
            listAdapter.sort(new ItemComparator());
        }
        if (recommendationsAdapter != null) {
            registerListener();
            refreshList();
            refreshScanState();
        }
        ((SafeguardActivity) getActivity()).setListFragment(this);
        scrollView = ((SafeguardActivity) getActivity()).getScrollView();
        ((SafeguardActivity) getActivity()).initScrollView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
