/*
 * Shows an introduction pager with a page indicator, skip, got-it and arrow buttons, and closes
 * with RESULT_OK when the user skips or finishes; back is swallowed, so those buttons are the only
 * way out. In right-to-left layouts the page order is mirrored: mirrorPosition maps a pager index
 * to its logical position, the arrow buttons swap roles, and a saved index is mirrored when the
 * direction changed across a restart. Swipes and indicator drags both go through the pager, whose
 * listener updates the navigation. A telemetry stay timer runs between onResume and onPause.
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

public class WhatsNewActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, PageIndicator.PageChangeListener {
	private static final String TAG = WhatsNewActivity.class.getSimpleName();

	private ViewPager pager;
	private IntroPagerAdapter adapter;
	private PageIndicator pageIndicator;
	private Button gotItButton;
	private Button skipButton;
	private ImageButton rightButton;
	private ImageButton leftButton;

	@Override
	public void onPageScrollStateChanged(final int state) {

	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

	}

	@Override
	public void onPageDragged(final int page, final int position) {

		if ((pager != null) && (adapter != null)) {
			final int pageCount = adapter.getCount();
			final int currentPage = pageIndicator.getActiveMarkerIndex();

			// Out-of-range pages from the indicator are logged and ignored, and picking the page
			// already shown does nothing.
			if ((page >= 0) && (page < pageCount)) {

				if (page != currentPage) {
					// Smooth scroll; onPageSelected then updates the buttons and the indicator.
					pager.setCurrentItem(page, true);
				}
			}
			else {
				DtekUtils.logDebug(TAG, "Invalid page number: " + page + ", total pages: " + pageCount, Log.DEBUG);
			}
		}
	}

	@Override
	public void onPageSelected(final int position) {
		updateNavigation(position);
		adapter.refreshFragmentAt(position, getSupportFragmentManager());
	}

	@Override
	public void onPageReleased() {
	}

	private void updateNavigation(final int position) {
		// Buttons follow the logical position, e.g. with 4 pages in RTL pager index 3 is logical
		// 0, the first page.
		int pos = mirrorPosition(position);

		// On the first page the back arrow hides and skip fades in; leaving it hides skip at once
		// and shows the back arrow again.
		if (pos == 0) {
			(DtekUtils.isRtlLayout() ? rightButton : leftButton).setVisibility(View.GONE);

			if (skipButton.getVisibility() != View.VISIBLE) {
				skipButton.setVisibility(View.VISIBLE);
				skipButton.animate().alpha(1.0f);
			}
		}
		else if (skipButton.getVisibility() == View.VISIBLE) {
			skipButton.setAlpha(0.0f);
			skipButton.setVisibility(View.GONE);

			(DtekUtils.isRtlLayout() ? rightButton : leftButton).setVisibility(View.VISIBLE);
		}

		// finished all pages
		if (pos == (adapter.getCount() - 1)) {
			(DtekUtils.isRtlLayout() ? leftButton : rightButton).setVisibility(View.GONE);
			// On the last page the forward arrow gives way to got-it; leaving it restores the
			// arrow.
			gotItButton.setVisibility(View.VISIBLE);
			gotItButton.animate().alpha(1.0f);
		}
		else if (gotItButton.getVisibility() == View.VISIBLE) {
			gotItButton.setAlpha(0.0f);
			gotItButton.setVisibility(View.GONE);

			(DtekUtils.isRtlLayout() ? leftButton : rightButton).setVisibility(View.VISIBLE);

		}

		if (pageIndicator != null) {
			// The indicator gets the raw pager index, not the mirrored one.
			pageIndicator.setActiveMarker(position);
		}

		// A single page needs neither skip nor indicator, overriding what was set above.
		if (adapter.getCount() == 1) {
			skipButton.setVisibility(View.GONE);
			pageIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		//Consume back button
		return;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.skipButton:
			case R.id.gotItButton:
				setResult(Activity.RESULT_OK);
				finish();
				break;

			case R.id.nextItem:
				// Focus directions flip in RTL, so the next button still moves to the next logical
				// page.
				pager.arrowScroll(DtekUtils.isRtlLayout() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
				break;

			case R.id.previousItem:
				pager.arrowScroll(DtekUtils.isRtlLayout() ? View.FOCUS_FORWARD : View.FOCUS_BACKWARD);
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whats_new);

		pager = (ViewPager) findViewById(R.id.whats_new_pager);
		adapter = new IntroPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);

		pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setPageChangeListener(this);
		gotItButton = (Button) findViewById(R.id.gotItButton);
		gotItButton.setOnClickListener(this);

		skipButton = (Button) findViewById(R.id.skipButton);
		skipButton.setOnClickListener(this);

		// In RTL the on-screen left button is the next-item view, so left and right keep their
		// screen meaning.
		leftButton = (ImageButton) findViewById(DtekUtils.isRtlLayout() ? R.id.nextItem : R.id.previousItem);
		leftButton.setOnClickListener(this);

		rightButton = (ImageButton) findViewById(DtekUtils.isRtlLayout() ? R.id.previousItem : R.id.nextItem);
		rightButton.setOnClickListener(this);

		// Opens on logical page 0, which in RTL is the last pager index.
		pager.setCurrentItem(mirrorPosition(0));
		updateNavigation(mirrorPosition(0));

	}

	@Override
	public void onPause() {
		super.onPause();

		Telemetry.endStayTimer();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		int currentItem = savedInstanceState.getInt(WhatsNewActivity.STATE_CURRENT_ITEM);

		boolean wasRTL = savedInstanceState.getBoolean(WhatsNewActivity.STATE_RTL);

		// Mirrors only when the direction changed, e.g. index 1 of 4 saved in LTR becomes 2 in
		// RTL, keeping the same logical page; out-of-range indexes are ignored.
		if ((wasRTL != DtekUtils.isRtlLayout()) && (pager != null) && (adapter != null)) {
			if ((currentItem < adapter.getCount()) && (currentItem >= 0)) {
				pager.setCurrentItem(adapter.getCount() - 1 - currentItem, false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Telemetry.startStayTimer(TAG);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(WhatsNewActivity.STATE_CURRENT_ITEM, pager.getCurrentItem());
		outState.putBoolean(WhatsNewActivity.STATE_RTL, DtekUtils.isRtlLayout());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Resets the indicator to the current index and page count each time the activity becomes
		// visible.
		pageIndicator.setPages(pager.getCurrentItem(), adapter.getCount(), true);

		if (pageIndicator.getAlpha() < 1) {
			pageIndicator.animate().alpha(1);
		}
	}

	private int mirrorPosition(final int position) {
		// Before the adapter exists the position passes through unchanged.
		if (DtekUtils.isRtlLayout() && (adapter != null)) {
			return adapter.getCount() - 1 - position;
		}

		return position;
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// refresh the current page
		if ((pageIndicator != null)) {
			adapter.refreshFragmentAt(pager.getCurrentItem(), getSupportFragmentManager());
		}
	}

	/**
	 * Bundle keys for the saved pager index and the layout direction it was saved under.
	 */
	private static final String STATE_CURRENT_ITEM = "state_current_item";
	private static final String STATE_RTL = "state_rtl";
}
