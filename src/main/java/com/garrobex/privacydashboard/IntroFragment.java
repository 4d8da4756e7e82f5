/*
 * Shows one of three intro screens and plays that screen's animation on request. newInstance
 * stores the page index as an argument. onCreateView maps it to a layout index, reversed in
 * right-to-left layouts, inflates the matching layout and remembers the index in screenType.
 * startScreenAnimation maps its page argument the same way and plays the meter, shield or privacy
 * animation only if the result matches screenType, so it must be called after onCreateView.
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

public class IntroFragment extends Fragment {

    private static final String TAG = IntroFragment.class.getSimpleName();

    private View rootView;
    /**
     * Layout index 0 to 2 chosen in onCreateView; startScreenAnimation only acts when its mapped
     * argument equals this value.
     */
    private int screenType;
    public void startScreenAnimation(int type) {
        // The page position is mapped again so it can be compared with screenType: with a
        // right-to-left layout, position 0 becomes 2.
        type = toLayoutIndex(type);
        if (screenType != type) {
            DtekUtils.logDebug(TAG, "Wrong animation for current fragment type "+ screenType, Log.DEBUG);
            return;
        }

        switch (type) {
            case 0: {
                animateMeterIntro();
                break;
            }
            case 1: {
                animateShieldsIntro();
                break;
            }
            case 2: {
                animatePrivacyIntro();
                break;

            }
        }
    }

    /**
     * Clearing running animations first lets the slide-in restart from the beginning each time the
     * page is shown.
     */
    private void animateMeterIntro() {
        View introTexts = rootView.findViewById(R.id.introMeterAndText);
        ImageView meterImage = (ImageView) rootView.findViewById(R.id.meter);
        meterImage.setBackgroundResource(R.drawable.meter_asset_intro);
        introTexts.clearAnimation();
        meterImage.clearAnimation();
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                getSlideInAnimation());
        introTexts.startAnimation(slideAnimation);
    }

    /**
     * The whole page slides in, then the three shields grow one after another, each with its
     * caption fading in at the same moment.
     */
    private void animateShieldsIntro() {
        ImageView bigRedShield = (ImageView) rootView.findViewById(R.id.redShieldBig);
        ImageView bigYellowShield = (ImageView) rootView.findViewById(R.id.yellowShieldBig);
        ImageView bigGreenShield = (ImageView) rootView.findViewById(R.id.greenShieldBig);
        TextView textRed = (TextView) rootView.findViewById(R.id.redShieldText);
        TextView textYellow = (TextView) rootView.findViewById(R.id.yellowShieldText);
        TextView textGreen = (TextView) rootView.findViewById(R.id.greenShieldText);
        rootView.clearAnimation();
        bigRedShield.clearAnimation();
        bigYellowShield.clearAnimation();
        bigGreenShield.clearAnimation();
        textRed.clearAnimation();
        textYellow.clearAnimation();
        textGreen.clearAnimation();
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                getSlideInAnimation());
        rootView.startAnimation(slideAnimation);

        AnimatorSet scaleAnimationR = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity().getApplicationContext(),
                R.animator.shield_scale_anim);
        scaleAnimationR.setTarget(bigRedShield);
        // The red shield starts at 700 ms, the yellow at 700 + 3000 = 3700 ms and the green at 700
        // + 6000 = 6700 ms.
        final int initialDelay = 700;
        final int finalDelay = 3000;
        scaleAnimationR.setStartDelay(initialDelay);
        scaleAnimationR.start();
        Animation fadeInR = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.shield_text_anim);
        fadeInR.setStartOffset(initialDelay);
        textRed.startAnimation(fadeInR);
        // The listener shows the caption when its animation starts and hides it when it ends, so
        // each caption is visible only while it plays.
        fadeInR.setAnimationListener(new VisibilityAnimationListener(textRed));

        AnimatorSet scaleAnimationY = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity().getApplicationContext(),
                R.animator.shield_scale_anim);
        scaleAnimationY.setTarget(bigYellowShield);
        scaleAnimationY.setStartDelay(initialDelay+finalDelay);
        scaleAnimationY.start();
        Animation fadeInY = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.shield_text_anim);
        fadeInY.setStartOffset(initialDelay+finalDelay);
        textYellow.startAnimation(fadeInY);
        fadeInY.setAnimationListener(new VisibilityAnimationListener(textYellow));

        AnimatorSet scaleAnimationG = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity().getApplicationContext(),
                R.animator.shield_scale_anim);
        scaleAnimationG.setTarget(bigGreenShield);
        scaleAnimationG.setStartDelay(initialDelay+2*finalDelay);
        scaleAnimationG.start();
        Animation fadeInG = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.shield_text_anim);
        fadeInG.setStartOffset(initialDelay+2*finalDelay);
        textGreen.startAnimation(fadeInG);
        fadeInG.setAnimationListener(new VisibilityAnimationListener(textGreen));
    }

    private void animatePrivacyIntro() {
        View introTxt = rootView.findViewById(R.id.introPrivacy);
        ImageView privacyIcons = (ImageView) rootView.findViewById(R.id.privacyGraphics);
        privacyIcons.setBackgroundResource(R.drawable.asset_dtek_reccomendations_intro);
        introTxt.clearAnimation();
        privacyIcons.clearAnimation();
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                getSlideInAnimation());
        introTxt.startAnimation(slideAnimation);
    }

    /**
     * The slide direction follows the layout direction, so right-to-left layouts use the mirrored
     * animation.
     */
    private int getSlideInAnimation() {
        return DtekUtils.isRtlLayout() ? R.anim.slide_in_rtl : R.anim.slide_in;
    }

    /**
     * Makes the view visible when the animation starts and removes it from layout (GONE) when it
     * ends.
     */
    public class VisibilityAnimationListener implements Animation.AnimationListener {
        private View view;

        VisibilityAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //do nothing
        }
    }

    /**
     * Must stay in step with the three layout cases in onCreateView and with the 2 - current
     * mapping in toLayoutIndex.
     */
    public static int getPageCount() {
        return 3;
    }

    /**
     * Create a new instance of the intro fragment for the screen at 'index'.
     */
    protected static IntroFragment newInstance(int index) {
        IntroFragment fragment = new IntroFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        // onCreateView reads this key back to choose the layout.
        args.putInt("screenID", index);
        fragment.setArguments(args);

        return fragment;
    }

    // in right-to-left layouts the screens are shown in reverse order
    private int toLayoutIndex(int current) {
        return DtekUtils.isRtlLayout() ? 2 - current : current;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Detemine the type of layout we need.
        int type = toLayoutIndex(getArguments().getInt("screenID"));
        // screenType is set before the layout is chosen; an index outside 0 to 2 leaves rootView
        // null and startScreenAnimation does nothing for it.
        rootView = null;
        screenType = type;
        switch (type) {
            case 0: {
                rootView = inflater.inflate(
                        R.layout.fragment_intro_screen_monitor, container, false);
                break;
            }
            case 1: {
                rootView = inflater.inflate(
                            R.layout.fragment_intro_screen_control, container, false);
                break;
            }
            case 2: {
                rootView = inflater.inflate(
                        R.layout.fragment_intro_screen_privacy, container, false);
                break;
            }
        }
        return rootView;
    }

}
