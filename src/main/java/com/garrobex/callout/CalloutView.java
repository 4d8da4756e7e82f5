/*
 * Draws one callout: a colored bubble holding an optional title and the message, plus a triangular
 * arrow child aimed at an anchor view or at a fixed point. The view starts GONE; show makes it
 * visible and sets pendingShow, and the next global layout runs onGlobalLayout, which calls
 * reposition to put the callout above or below the anchor (or centers it when neither fits),
 * places and flips the arrow, refreshes the shadow outline and then plays the entrance animation
 * once. dismiss hides it, unregisters the layout listener, fades the bubble and notifies the
 * shared listener list. Screen coordinates are shifted by anchorOffset, the parent's screen y.
 */
package com.garrobex.callout;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
class CalloutView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private View anchorView;
    private Arrow arrow;
    private TextView messageView;
    private LinearLayout bubble;
    private Paint arrowPaint;
    /**
     * Gap in pixels between callout and anchor, set by updateMargin.
     */
    private int arrowMargin;
    /**
     * Screen y of the hosting parent, subtracted from anchor screen coordinates to get
     * parent-relative y.
     */
    private int anchorOffset;
    /**
     * Together with offsetY, the fixed target point for unanchored callouts; reposition overwrites
     * both with the parent's center when the callout does not fit.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Milliseconds added to the start offsets of the entrance animations.
     */
    private int showDelay;
    private ArrayList<DismissListener> dismissListeners;

    /**
     * Elevation, in dp, that the entrance animation raises the callout to; it also sizes the part
     * trimmed from the downward arrow's outline.
     */
    private static float elevationDp = 4f;
    private TextView titleView;
    /**
     * When true, a touch on the callout dismisses it and consumes the touch.
     */
    private boolean dismissOnTouch;
    /**
     * Set by showAfter and cleared by the next onGlobalLayout, so the entrance animation plays
     * once per show.
     */
    private boolean pendingShow;

    /**
     * Class constructor used to create a Callout view with text and fixed coordinates on screen.
     *
     * @param  context  the Context in which this view is running
     * @param x setup a view's position inside its parent to show
     * @param y setup a view's position inside its parent to show
     * @param text the text to show
     * @param listeners this list used for firing callout's dismissing
     */
    public CalloutView(Context context, int x, int y, CharSequence text,
                       ArrayList<DismissListener> listeners){
        // An empty title makes the shared constructor hide the title view.
        this(context, "", text, listeners);
        offsetX = x;
        offsetY = y;
    }

    /**
     * Class constructor used to create a Callout view with text and with anchor view.
     *
     * @param  context  the Context in which this view is running
     * @param anchor the anchor view to show position
     * @param text the text to show
     * @param listeners this list used for firing callout's dismissing
     */
    public CalloutView(Context context, View anchor, CharSequence text,
                       ArrayList<DismissListener> listeners) {
        this(context, "", text, listeners);
        anchorView = anchor;
    }

    /**
     * Builds the arrow, bubble, content column, title and message views; the public constructors
     * set the anchor or fixed point afterwards.
     */
    private CalloutView(Context context, CharSequence title, CharSequence message,
                        ArrayList<DismissListener> listeners){
        super(context);
        anchorView = null;
        arrow = null;
        messageView = null;
        bubble = null;
        arrowPaint = null;
        arrowMargin = 0;
        anchorOffset = 0;
        offsetX = 0;
        offsetY = 0;
        dismissListeners = null;
        titleView = null;
        dismissOnTouch = true;
        contentLayout = null;
        pendingShow = false;
        showDelay = 0;

        setClipChildren(false);

        // Registering here makes onGlobalLayout run after layout passes, which is where all
        // positioning happens; dismiss removes the listener again.
        final ViewTreeObserver viewTreeObserver = getRootView().getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this);

        dismissListeners = listeners;

        // Defaults to visible; the builder overrides this through setArrowVisible right after
        // construction.
        arrowVisible = true;

        arrow = new Arrow(context);
        addView(arrow);

        // One color fills both the bubble background and the arrow so they read as a single shape.
        int backgroundColor = context.getResources().getColor(ResourceIds.Colors.sulphur_yellow);

        arrowPaint = new Paint();
        arrowPaint.setColor(backgroundColor);

        bubble = new LinearLayout(context);
        bubble.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bubble.setOrientation(LinearLayout.VERTICAL);

        int topPadding = (int) getResources().getDimension(ResourceIds.Dimens.callout_top_padding);
        int bottomPadding = (int) getResources().getDimension(ResourceIds.Dimens.callout_bottom_padding);
        int rightPadding = (int) getResources().getDimension(ResourceIds.Dimens.callout_right_padding);
        int leftPadding = (int) getResources().getDimension(ResourceIds.Dimens.callout_left_padding);

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        bubble.setBackgroundColor(backgroundColor);
        bubble.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        // The bubble is added after the arrow, so it is drawn on top where they overlap.
        addView(bubble);
        bubble.addView(contentLayout);

        titleView = new TextView(context);
        titleView.setTextSize(22f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(context.getResources().getColor(ResourceIds.Colors.font_dark_primary));
        contentLayout.addView(titleView);

        if (title.length() > 0) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(GONE);
        }

        // arrowMargin must be set before the first reposition or isOutOfBounds reads it.
        updateMargin();
        // Stays hidden until show; the overlay treats any non-VISIBLE state as dismissed.
        setVisibility(GONE);

        messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(context.getResources().getColor(ResourceIds.Colors.font_bright_primary));
        // set line spacing to 1.2
        messageView.setLineSpacing(0, 1.2f);
        contentLayout.addView(messageView);

        bringToFront();

        // Touches anywhere on the callout, arrow strips included, close it while dismissOnTouch is
        // set.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (dismissOnTouch){
                    CalloutView.this.dismiss();
                    return true;
                }

                return false;
            }
        });

        setupOutline();
    }

    private LinearLayout contentLayout;

    /**
     * Converts dp to pixels with the default display's density, e.g. 4 dp at density 2.75 gives 11
     * px.
     */
    private float dpToPx(float dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        return dp * metrics.density;
    }

    private boolean arrowVisible;

    /**
     * Plays a staged entrance; if medium time is 400 ms and short 200 ms with no delay, the bubble
     * grows vertically over 400 ms, the content fades in from 320 ms (0.8 of 400), the arrow
     * slides in from 224 ms (0.7 of 320) and the elevation rises from 400 ms for 200 ms.
     */
    private void playEntranceAnimation(){
        // Clears leftover animations so a repeated show starts from the initial state.
        clearAnimation();
        bubble.clearAnimation();
        arrow.clearAnimation();

        int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // Scales only the y axis, from 0 to full height, about the bubble's vertical center, with
        // an overshoot at the end.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setStartOffset(showDelay);
        scaleAnimation.setInterpolator(new OvershootInterpolator());


        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(showDelay + Math.round(duration * 0.8f));

        if (arrowVisible) {

            TranslateAnimation translateAnimation;

            // The arrow starts one arrow height back from its tip direction: above when pointing
            // down, below when pointing up.
            if (arrow.isPointingDown()) {
                translateAnimation = new TranslateAnimation(0, 0,
                        -arrow.getArrowHeight(), 0);
            } else {
                translateAnimation = new TranslateAnimation(0, 0,
                        arrow.getArrowHeight(), 0);
            }

            translateAnimation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            translateAnimation.setStartOffset(Math.round(alphaAnimation.getStartOffset() * 0.7f));

            AlphaAnimation arrowAlphaAnimation = new AlphaAnimation(0f, 1f);
            // Sharing the slide's start offset, this 1 ms fade makes the arrow appear at the
            // moment it starts to move.
            arrowAlphaAnimation.setDuration(1);
            arrowAlphaAnimation.setStartOffset(translateAnimation.getStartOffset());
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(arrowAlphaAnimation);
            animationSet.addAnimation(translateAnimation);
            arrow.startAnimation(animationSet);
        }

        // Raises the callout, bubble and arrow to the same elevation together so their shadows
        // match.
        ValueAnimator move = ValueAnimator.ofFloat(0, dpToPx(elevationDp));
        move.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        // Starts exactly when the bubble's scale animation ends.
        move.setStartDelay(scaleAnimation.getStartOffset() + scaleAnimation.getDuration());
        move.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                setElevation((float)updatedAnimation.getAnimatedValue());
                bubble.setElevation((float)updatedAnimation.getAnimatedValue());
                arrow.setElevation((float)updatedAnimation.getAnimatedValue());
            }
        });

        bubble.startAnimation(scaleAnimation);
        contentLayout.startAnimation(alphaAnimation);
        move.start();
    }

    /**
     * Sends one announcement that joins the system alert-title string, the title text and the
     * message without separators, only while accessibility is enabled.
     */
    private void announceForAccessibility(){
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (accessibilityManager != null && accessibilityManager.isEnabled()){
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(getContext().getString(android.R.string.dialog_alert_title)
                    + titleView.getText() + messageView.getText());
            event.setSource(this);
            event.setClassName(getClass().getName());
            event.setPackageName(getContext().getPackageName());
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * One provider serves both views; getOutline tells them apart by identity.
     */
    private void setupOutline() {
        ViewOutlineProvider outlineProvider = new BubbleOutlineProvider();
        bubble.setOutlineProvider(outlineProvider);
        setOutlineProvider(outlineProvider);
    }

    /**
     * Supplies the shadow shapes: a rectangle for the bubble and a triangle matching the arrow for
     * the callout itself.
     */
    private class BubbleOutlineProvider extends ViewOutlineProvider{
        /**
         * With a 40 by 30 arrow and an 8 px elevation, the downward case trims 4.8 px off the
         * base: the triangle starts 3.2 px in and 4.8 px down, is 33.6 px wide and keeps its tip
         * at the arrow's bottom. The upward case uses the full triangle with its tip at the top.
         */
        private Path buildArrowPath(){
            Path trianglePath = new Path();
            if (arrowVisible) {
                float pointHeightPx = arrow.getArrowHeight();
                float halfWidthPx = arrow.getArrowWidth() / 2;

                PointF p0;
                PointF p1;

                if (arrow.isPointingDown()) {
                    // Sixty percent of the elevation is cut from the base; the side slope is kept
                    // by scaling the half width in proportion to the reduced height.
                    float zSpace = dpToPx(elevationDp) * 0.6f;
                    float halfHeight = pointHeightPx - zSpace;
                    float halfWidthDown = halfWidthPx / pointHeightPx * halfHeight;
                    float locationChild = halfWidthPx - halfWidthDown;
                    p0 = new PointF(arrow.getX() + locationChild, arrow.getY() + zSpace);
                    p1 = new PointF(halfWidthDown, halfHeight);

                    trianglePath.moveTo(p0.x, p0.y);
                    trianglePath.rLineTo(p1.x, p1.y);

                    p1 = new PointF(halfWidthDown, -halfHeight);

                } else {
                    p0 = new PointF(arrow.getX(), arrow.getY() + pointHeightPx);
                    p1 = new PointF(halfWidthPx, -pointHeightPx);
                    trianglePath.moveTo(p0.x, p0.y);
                    trianglePath.rLineTo(p1.x, p1.y);
                    p1 = new PointF(halfWidthPx, pointHeightPx);
                }

                trianglePath.rLineTo(p1.x, p1.y);
                trianglePath.close();
            }

            return trianglePath;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Rectangle from the bubble's top to its bottom across its measured width.
            if (view == bubble){

                int top = bubble.getTop();
                int width = bubble.getMeasuredWidth();
                int bottom = bubble.getBottom();

                Rect rect = new Rect(0, top, width, bottom);

                outline.setRect(rect);

            } else if (view == CalloutView.this){
                Path trianglePath = buildArrowPath();

                // setConvexPath accepts only convex paths; any other path leaves the outline
                // unset.
                if (trianglePath.isConvex()) {
                    outline.setConvexPath(trianglePath);
                }
            }
        }
    };

    /**
     * Fixed 40 by 30 px triangle drawn with arrowPaint; it starts pointing down and flip turns it
     * by rotation rather than redrawing.
     */
    private class Arrow extends FrameLayout{
        private boolean pointingDown;

        private final int arrowWidth = 40;
        private final int arrowHeight = 30;

        private Arrow(Context context) {
            super(context);
            pointingDown = true;
            setWillNotDraw(false);
        }

        /**
         * The base runs along the top edge from (0,0) to (W,0) with the apex at (W/2,H), so the
         * unrotated arrow points down.
         */
        private Path buildTrianglePath(){
            float W = arrowWidth;
            float H = arrowHeight;
            Path trianglePath = new Path();

            trianglePath.lineTo(W, 0);
            trianglePath.lineTo(W / 2, H);
            trianglePath.lineTo(0, 0);

            trianglePath.close();

            return trianglePath;
        }

        public int getArrowHeight(){
            return arrowHeight;
        }

        public int getArrowWidth(){
            return arrowWidth;
        }

        public boolean isPointingDown(){
            return pointingDown;
        }

        /**
         * The rotation follows the new state: from down it rotates 180 to point up, from up it
         * returns to 0.
         */
        public void flip(){
            setRotation(pointingDown ? 180 : 0);
            pointingDown = !pointingDown;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(buildTrianglePath(), arrowPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            // Always reports the fixed triangle size, whatever the parent offers.
            setMeasuredDimension(arrowWidth, arrowHeight);
        }

        /**
         * x is taken as the arrow's center: setX(200) puts its left edge at 180.
         */
        @Override
        public void setX(float x) {
            super.setX(x - arrowWidth / 2);
        }

        /**
         * y is taken as the arrow's bottom edge: setY(100) puts its top at 70.
         */
        @Override
        public void setY(float y) {
            y -= arrowHeight;
            super.setY(y);
        }
    }

    /**
     * Computes the gap kept between the callout and its anchor.
     */
    public void updateMargin(){
        // Six scaled pixels rounded to the nearest pixel, e.g. scaledDensity 3 gives 18.5, stored
        // as 18.
        arrowMargin = (int) (6 * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Sets offset from the caller.
     * @param offset offset from callout layout.
     */
    void setAnchorOffset(int offset) {
        anchorOffset = offset;
    }

    /**
     * Setup arrow view visibility.
     * @param visible whether arrow should be visible or not.
     */
    void setArrowVisible(boolean visible) {
        arrowVisible = visible;
    }

    /**
     * Example: parent 1000 tall, callout 200 and margin 18; a location of 790 reaches 1008, past
     * the bottom, so it counts as out of bounds, as does any negative location.
     */
    boolean isOutOfBounds(View parent, int location) {
        int parentHeight = parent.getMeasuredHeight();

        return (location + getHeight() + arrowMargin > parentHeight)
                || location < 0;
    }

    /**
     * Places the callout above or below its anchor, or centers it in the parent when it does not fit.
     */
    public void reposition() {
        // Example with callout height 200 and margin 18: an anchor at y 600 puts the callout at
        // 382, above it; an anchor at y 100 cannot fit above, so the callout goes to 118 plus the
        // anchor's height. Centering places the callout's bottom at the parent's middle and stores
        // that point in offsetX/offsetY for the arrow.
        int anchorY;
        if (anchorView != null){
            int location[] = new int[2];
            anchorView.getLocationOnScreen(location);
            anchorY = location[1] - anchorOffset;
        } else {
            anchorY = offsetY;
        }

        int posY;
        int margin = arrowMargin;

        View parent = (View) getParent();

        if (anchorY - getHeight() - margin < 0){
            posY = anchorY + margin;
            if (anchorView != null) {
                posY += anchorView.getMeasuredHeight();
                if (isOutOfBounds(parent, posY)) {
                    posY = offsetY = parent.getMeasuredHeight() / 2 - getHeight();
                    offsetX = parent.getMeasuredWidth() / 2;
                }
            }
        } else {
            posY = anchorY - (getHeight() + margin);
            if (isOutOfBounds(parent, posY)) {
                posY = offsetY = parent.getMeasuredHeight() / 2 - getHeight();
                    offsetX = parent.getMeasuredWidth() / 2;
            }
        }

        // Moves the whole callout; the bubble and arrow are placed relative to it in
        // onGlobalLayout.
        setY(posY);
    }

    /**
     * The animation waits for the next onGlobalLayout because position and arrow direction are
     * only known after layout; the announcement goes out at once.
     */
    void showAfter(int delay){
        setVisibility(VISIBLE);
        pendingShow = true;
        showDelay = delay;
        announceForAccessibility();
    }

    void show(){
        showAfter(0);
    }

    /**
     * Dismissing callout text.
     */
    public void dismiss(){
        // Hiding first lets the overlay's layout listener see the GONE state and remove the view.
        setVisibility(GONE);
        setOnClickListener(null);
        final ViewTreeObserver viewTreeObserver = getRootView().getViewTreeObserver();
        viewTreeObserver.removeOnGlobalLayoutListener(this);
        clearAnimation();

        AlphaAnimation alphaAnimation = new AlphaAnimation(getAlpha(), 0f);
        alphaAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        bubble.startAnimation(alphaAnimation);

        // The list is the builder's own, so listeners added there are called here, after the
        // callout is hidden.
        for (DismissListener l : dismissListeners) {
            l.onDismiss();
        }
    }

    @Override
    public void onGlobalLayout() {
        // reposition runs first so getY below reflects the new placement; the bubble then sits one
        // arrow height down, leaving a strip above it for an upward arrow.
        reposition();
        bubble.setY(arrow.getMeasuredHeight());
        if (arrowVisible) {
            arrow.setVisibility(VISIBLE);
        } else {
            arrow.setVisibility(GONE);
        }

        int x;
        int y;
        int anchorOffsetX = 0;
        View parent = (View) getParent();
        // The anchor is used as the arrow target only while the callout's current y is in bounds;
        // otherwise the fixed or centered point is used.
        if (anchorView != null && !isOutOfBounds(parent, (int) getY())) {
            int location[] = new int[2];
            anchorView.getLocationOnScreen(location);
            x = location[0];
            y = location[1] - anchorOffset;
            anchorOffsetX = anchorView.getMeasuredWidth();
        } else {
            x = offsetX;
            y = offsetY;
        }

        // With arrow height 30 and a bubble at y 30 and 200 tall, an upward arrow fills 0 to 30
        // above the bubble and a downward one fills 230 to 260 below it, because setY treats its
        // value as the arrow's bottom.
        if (y <= getY()){
            arrow.setY(bubble.getY());
            if (arrow.isPointingDown()){
                arrow.flip();
            }
        } else {
            arrow.setY(bubble.getY() + bubble.getMeasuredHeight() + arrow.getHeight());
            if (!arrow.isPointingDown()){
                arrow.flip();
            }
        }

        // Aims at the anchor's horizontal center: an anchor at x 100 that is 80 wide gives 140,
        // and Arrow.setX then shifts left by half the arrow width.
        x += anchorOffsetX /2;
        arrow.setX(x);
        // The shadow outline depends on the arrow's new position and direction, so it is rebuilt
        // here.
        invalidateOutline();

        if (pendingShow) {
            pendingShow = false;
            playEntranceAnimation();
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){
        super.onInitializeAccessibilityNodeInfo(info);
        info.setText(getContext().getText(android.R.string.dialog_alert_title));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // One arrow strip above and one below the bubble, so the arrow fits on either side.
        int popupHeight = bubble.getMeasuredHeight() + (2 * arrow.getMeasuredHeight());

        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Takes the full width offered by the parent.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), popupHeight);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        CharSequence message = messageView.getText();
        if(!TextUtils.isEmpty(message)){
            event.getText().add(message);
        }
    }
}
