/*
 * Builds one page of a five-page intro and plays that page's entry animation on demand.
 * onCreateView picks a layout from the "screenID" argument after mapping it through
 * resolveScreenIndex, and stores the result in screenType and rootView; only the start page
 * animates at creation. animateScreen, called later with the same raw position, resolves it the
 * same way and runs the matching animate method only when it equals screenType, so each page plays
 * just its own animation. Each animate method first clears running animations on its views so a
 * repeat call restarts them, then slides content in from a side chosen for RTL or LTR layouts.
 */
package com.garrobex.privacydashboard;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class IntroScreenFragment extends Fragment {

    private static final String TAG = IntroScreenFragment.class.getSimpleName();

    /**
     * Inflated layout for this page; every animate method looks its views up here, so onCreateView
     * must set it before animateScreen runs.
     */
    private View rootView;
    private int meterWidth = 0;
    private int meterHeight = 0;
    /**
     * Resolved page index, 0 to 4, compared against each animateScreen request.
     */
    private int screenType;

    /**
     * Shows its view when an animation begins and hides it with GONE when it ends, so shield
     * captions are visible only while they animate.
     */
    private class VisibilityListener implements Animation.AnimationListener {

        private View view;

        VisibilityListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart (Animation animation) {
            view.setVisibility (View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility (View.GONE);
        }
    }
    private void animateMeter() {
        View introMeterAndText = rootView.findViewById(R.id.introMeterAndText);
        ImageView meter = (ImageView) rootView.findViewById(R.id.meter);
        meter.setBackgroundResource(R.drawable.meter_asset_intro);
        introMeterAndText.clearAnimation();
        meter.clearAnimation();

        // Keep the meter's size once it is known
        if (meterWidth == 0) {
            // getWidth and getHeight return 0 before layout, which is why the zero checks let a
            // later call record the real size.
            meterWidth = meter.getWidth();
        }
        if (meterHeight == 0) {
            meterHeight = meter.getHeight();
        }

        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), getSlideInAnimation());
        introMeterAndText.startAnimation(slideAnimation);
    }

    private void animateShields() {
        ImageView redShieldBig = (ImageView) rootView.findViewById(R.id.redShieldBig);
        ImageView yellowShieldBig = (ImageView) rootView.findViewById(R.id.yellowShieldBig);
        ImageView greenShieldBig = (ImageView) rootView.findViewById(R.id.greenShieldBig);
        TextView redShieldText = (TextView) rootView.findViewById(R.id.redShieldText);
        TextView yellowShieldText = (TextView) rootView.findViewById(R.id.yellowShieldText);
        TextView greenShieldText = (TextView) rootView.findViewById(R.id.greenShieldText);

        // Clearing first cancels animations left from an earlier visit to this page, so they
        // restart from the beginning.
        rootView.clearAnimation();
        redShieldBig.clearAnimation();
        yellowShieldBig.clearAnimation();
        greenShieldBig.clearAnimation();
        redShieldText.clearAnimation();
        yellowShieldText.clearAnimation();
        greenShieldText.clearAnimation();

        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), getSlideInAnimation());
        rootView.startAnimation(slideAnimation);

        AnimatorSet redShieldAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity().getApplicationContext(), R.animator.shield_scale_anim);
        redShieldAnimator.setTarget(redShieldBig);
        // The three shields start 3000 ms apart, at 700, 3700 and 6700 ms, and each caption uses
        // its shield's offset so the text and the scale animation begin together.
        long startOffset = 700;
        redShieldAnimator.setStartDelay(startOffset);
        redShieldAnimator.start();
        Animation redShieldTextAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.shield_text_anim);
        redShieldTextAnimation.setStartOffset(startOffset);
        redShieldText.startAnimation(redShieldTextAnimation);
        // The listener makes the caption appear at its delayed start and disappear when its
        // animation ends.
        redShieldTextAnimation.setAnimationListener(new VisibilityListener(redShieldText));

        AnimatorSet yellowShieldAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity().getApplicationContext(), R.animator.shield_scale_anim);
        yellowShieldAnimator.setTarget(yellowShieldBig);
        startOffset = 3700;
        yellowShieldAnimator.setStartDelay(startOffset);
        yellowShieldAnimator.start();
        Animation yellowShieldTextAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.shield_text_anim);
        yellowShieldTextAnimation.setStartOffset(startOffset);
        yellowShieldText.startAnimation(yellowShieldTextAnimation);
        yellowShieldTextAnimation.setAnimationListener(new VisibilityListener(yellowShieldText));

        AnimatorSet greenShieldAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity().getApplicationContext(), R.animator.shield_scale_anim);
        greenShieldAnimator.setTarget(greenShieldBig);
        startOffset = 6700;
        greenShieldAnimator.setStartDelay(startOffset);
        greenShieldAnimator.start();
        Animation greenShieldTextAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.shield_text_anim);
        greenShieldTextAnimation.setStartOffset(startOffset);
        greenShieldText.startAnimation(greenShieldTextAnimation);
        greenShieldTextAnimation.setAnimationListener(new VisibilityListener(greenShieldText));
    }

    private void animatePrivacy() {
        View introPrivacy = rootView.findViewById(R.id.introPrivacy);
        ImageView privacyGraphics = (ImageView) rootView.findViewById(R.id.privacyGraphics);
        privacyGraphics.setBackgroundResource(R.drawable.asset_dtek_reccomendations_intro);
        introPrivacy.clearAnimation();
        privacyGraphics.clearAnimation();
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), getSlideInAnimation());
        introPrivacy.startAnimation(slideAnimation);
    }

    private void animatePermission() {
        View permissionImage = rootView.findViewById(R.id.permissionImage);
        permissionImage.clearAnimation();
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), getSlideInAnimation());
        permissionImage.startAnimation(slideAnimation);
    }

    /**
     * Picks the slide-in resource that matches the layout direction, so content enters from the
     * leading side.
     */
    private int getSlideInAnimation() {
        if (DtekUtils.isRtlLayout()) {
            return R.anim.slide_in_rtl;
        } else {
            return R.anim.slide_in;
        }
    }
    private void animateLogo() {
        View safeguardLogo = rootView.findViewById(R.id.safeguardlogo);
        safeguardLogo.clearAnimation();
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), getSlideInAnimation());
        safeguardLogo.startAnimation(slideAnimation);
    }
    /**
     * Stores the raw pager position under "screenID"; onCreateView reads it back, so it survives
     * re-creation of the fragment from its arguments.
     */
    protected static IntroScreenFragment newInstance(int screenID) {
        Bundle args = new Bundle();
        IntroScreenFragment fragment = new IntroScreenFragment();
        args.putInt("screenID", screenID);
        fragment.setArguments(args);
        return fragment;
    }

    // get the screen index - on RTL locales this will be reversed
    private int resolveScreenIndex(int screenIndex) {
        // Mirrors positions so the pages read right to left: on RTL, position 0 maps to 4 (the
        // permission page) and 4 maps to 0 (the start page); on LTR the index is unchanged.
        return DtekUtils.isRtlLayout() ? 4 - screenIndex : screenIndex;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the position set by newInstance; getArguments must be non-null, so the fragment
        // has to be created through newInstance.
        int screenId = getArguments().getInt("screenID");
        screenId = resolveScreenIndex(screenId);
        rootView = null;
        screenType = screenId;

        switch (screenId) {
            case 0:
                rootView = inflater.inflate(R.layout.fragment_intro_screen_start, container, false);
                // The start page animates at once because it is shown first; the other pages wait
                // for animateScreen.
                animateLogo();
                break;
            case 1:
                rootView = inflater.inflate(R.layout.fragment_intro_screen_monitor, container, false);
                break;
            case 2:
                rootView = inflater.inflate(R.layout.fragment_intro_screen_control, container, false);
                break;
            case 3:
                rootView = inflater.inflate(R.layout.fragment_intro_screen_privacy, container, false);
                break;
            case 4:
                rootView = inflater.inflate(R.layout.fragment_intro_screen_permission, container, false);
                break;
            // An index outside 0..4 inflates nothing and returns a null view.
            default:
                break;
        }

        return rootView;
    }

    public void animateScreen (int screenId) {
        screenId = resolveScreenIndex(screenId);
        // animateScreen takes the raw position, so resolving it here makes it comparable with
        // screenType; a mismatch is logged and ignored.
        if (screenType != screenId) {
            DtekUtils.logDebug(TAG, "Wrong animation for current fragment type " + screenType, Log.DEBUG);
            return;
        }

        switch (screenId) {
            case 0:
                animateLogo();
                break;
            case 1:
                animateMeter();
                break;
            case 2:
                animateShields();
                break;
            case 3:
                animatePrivacy();
                break;
            case 4:
                animatePermission();
                break;
            default:
                break;
        }
    }
}
