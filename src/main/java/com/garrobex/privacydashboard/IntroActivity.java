/*
 * Runs a swipeable intro screen with a page indicator, previous and next arrows, a Skip button on
 * the first page and a Got it button on the last page. onCreate wires the pager, its adapter, the
 * indicator and every button to this activity as listener. Page selection then toggles the buttons
 * and moves the indicator, while dragging the indicator calls onPageDragged to move the pager. In
 * right-to-left layouts the page order is reversed through mirrorIndex, and saved state records
 * both the page and the direction so a restore in the other direction can show the mirrored page.
 */
package com.garrobex.privacydashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.garrobex.privacydashboard.widgets.PageIndicator;

public class IntroActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener,
        View.OnClickListener, PageIndicator.PageChangeListener {
    private static final String TAG = IntroActivity.class.getSimpleName();

    private PageIndicator pageIndicator;
    private ViewPager viewPager;
    private IntroScreenPagerAdapter pagerAdapter;

    private ImageButton leftButton, rightButton;
    private Button gotItButton, skipButton;

    /**
     * Maps between pager position and logical intro order, which differ only in RTL; with 4 pages,
     * position 0 becomes 3 and 3 becomes 0, and applying it twice gives back the input. With no
     * adapter yet the index is returned unchanged.
     */
    private int mirrorIndex(int i) {
        if (DtekUtils.isRtlLayout() && pagerAdapter != null) {
            i = pagerAdapter.getCount() - 1 - i;
        }
        return i;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int page) {
        // Works in logical order, so 0 is always the first intro page and count - 1 the last,
        // whatever the layout direction.
        int mirroredPage = mirrorIndex(page);

        // Hide navigation buttons on first and last pages + show these buttons again
        if (mirroredPage == 0) {
            // Hide Previous button and show Skip button on the first page
            ImageButton button = DtekUtils.isRtlLayout() ? rightButton : leftButton;
            // onCreate swaps which view id the two arrow fields hold in RTL, so rightButton under
            // RTL and leftButton otherwise both select the previousItem view.
            button.setVisibility(View.GONE);
            // The check keeps an already visible Skip button from restarting its fade-in. The else
            // branch below resets alpha to 0 so the next show fades in from transparent.
            if (skipButton.getVisibility() != View.VISIBLE) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.animate().alpha(1);
            }
        } else {
            // Hide Skip button when not on the first page
            if (skipButton.getVisibility() == View.VISIBLE) {
                skipButton.setAlpha(0);
                skipButton.setVisibility(View.GONE);
                ImageButton button = DtekUtils.isRtlLayout() ? rightButton : leftButton;
                // The arrow comes back only when Skip was showing, which happens once on leaving
                // the first page.
                button.setVisibility(View.VISIBLE);
            }
        }
        if (mirroredPage == pagerAdapter.getCount() - 1) {
            // Hide Next button and show Got it button on the last page
            ImageButton button = DtekUtils.isRtlLayout() ? leftButton : rightButton;
            // By the same field swap, this always picks the nextItem view.
            button.setVisibility(View.GONE);
            gotItButton.setVisibility(View.VISIBLE);
            // There is no visibility check here, so the fade-in is requested again each time the
            // last page is selected.
            gotItButton.animate().alpha(1);
        } else {
            // Hide GotIt button when not on the last page
            if (gotItButton.getVisibility() == View.VISIBLE) {
                // Alpha is reset to 0 so the next time Got it is shown it fades in from
                // transparent.
                gotItButton.setAlpha(0);
                gotItButton.setVisibility(View.GONE);
                ImageButton button = DtekUtils.isRtlLayout() ? leftButton : rightButton;
                button.setVisibility(View.VISIBLE);
            }
        }
        // The indicator gets the raw pager position, not the mirrored one.
        if (pageIndicator != null)
            pageIndicator.setActiveMarker(page);

        // Refresh the adapter's fragments for the newly selected page
        pagerAdapter.refreshFragment(page, getSupportFragmentManager());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {

        // Skip and Got it end the intro the same way, returning RESULT_OK to the caller; return
        // leaves without further handling.
        switch (view.getId()) {
            case R.id.skipButton:
            case R.id.gotItButton:
                setResult(Activity.RESULT_OK);
                finish();
                return;

            case R.id.previousItem:
                // In RTL the pager order is reversed, so the logically previous page sits at a
                // higher pager position and is reached with FOCUS_FORWARD.
                viewPager.arrowScroll(DtekUtils.isRtlLayout() ? View.FOCUS_FORWARD : View.FOCUS_BACKWARD);
                break;
            case R.id.nextItem:
                viewPager.arrowScroll(DtekUtils.isRtlLayout() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Shows a dialog that cannot be cancelled, using the platform fragment manager rather than
        // the support one used for the pager.
        if (DtekUtils.isGoogleServicesDisabled()) {
            PermissionsExplanationDialog permissionsExplanationDialog = new PermissionsExplanationDialog();
            permissionsExplanationDialog.setCancelable(false);
            permissionsExplanationDialog.show(getFragmentManager(), "Internet Permission");
        }

        viewPager = (ViewPager) findViewById(R.id.intro_pager);
        pagerAdapter = new IntroScreenPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // handler for updating dot indicator
        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setPageChangeListener(this);

        //Got it button - appears in last page only
        gotItButton = (Button) findViewById(R.id.gotItButton);
        gotItButton.setOnClickListener(this);

        // Skip button - appears in the first page only
        skipButton = (Button) findViewById(R.id.skipButton);
        skipButton.setOnClickListener(this);

        //Previous image button
        leftButton = (ImageButton) findViewById(DtekUtils.isRtlLayout() ? R.id.nextItem : R.id.previousItem);
        leftButton.setOnClickListener(this);

        //Next image button
        rightButton = (ImageButton) findViewById(DtekUtils.isRtlLayout() ? R.id.previousItem : R.id.nextItem);
        rightButton.setOnClickListener(this);

        // Display right page
        viewPager.setCurrentItem(mirrorIndex(0));

        // Sets the first-page arrow state for RTL: the nextItem arrow is shown and the
        // previousItem arrow is hidden.
        if (DtekUtils.isRtlLayout()) {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Telemetry.endStayTimer();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the keys written in onSaveInstanceState.
        int currentItem = savedInstanceState.getInt("state_current_item");
        boolean stateRtl = savedInstanceState.getBoolean("state_rtl");
        boolean rtl = DtekUtils.isRtlLayout();
        // If the layout direction changed since saving, the position is mirrored so the same
        // logical page stays visible. For example, with 4 pages a saved position of 1 becomes 2.
        // The range check keeps out positions that do not fit the current page count.
        if (stateRtl != rtl) {
            if (viewPager != null && pagerAdapter != null && currentItem < pagerAdapter.getCount() && currentItem >= 0) {
                // Display the same page in another direction (mirrored)
                viewPager.setCurrentItem(pagerAdapter.getCount() - 1 - currentItem, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Telemetry.startStayTimer(TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the raw pager position together with the direction it was taken in.
        savedInstanceState.putInt("state_current_item", viewPager.getCurrentItem());
        savedInstanceState.putBoolean("state_rtl", DtekUtils.isRtlLayout());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Syncs the indicator to the current position and page count each time the activity
        // starts, and fades it in if it is partly transparent.
        pageIndicator.setPages(viewPager.getCurrentItem(), pagerAdapter.getCount(), true);
        if (pageIndicator.getAlpha() < 1.0f)
            pageIndicator.animate().alpha(1f);
    }

    @Override
    public void onPageDragged(int pageNumber, int dragOffset) {
        // The indicator can call this before onCreate has set up the pager.
        if (viewPager == null || pagerAdapter == null) {
            return;
        }
        int activeMarkerIndex = pageIndicator.getActiveMarkerIndex();
        int totalPages = pagerAdapter.getCount();
        // Update viewpager position
        if (pageNumber >= 0 && pageNumber < totalPages) {
            // Skips the smooth scroll when the drag is still over the active page, so the pager is
            // not asked to move to where it already is.
            if (pageNumber != activeMarkerIndex) {
                viewPager.setCurrentItem(pageNumber, true);
            }
        } else {
            DtekUtils.logDebug(TAG, "Invalid page number: " + pageNumber + ", total pages: " + totalPages, Log.DEBUG);
        }
    }

    @Override
    public void onPageReleased() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refresh visible fragments
        if (pageIndicator != null) {
            // Re-refreshes the current page's fragment whenever window focus changes; the
            // pageIndicator check only guards against a call before onCreate has run.
            pagerAdapter.refreshFragment(viewPager.getCurrentItem(), getSupportFragmentManager());
        }
    }
}
