/*
 * A pull-down panel: a touch inside the parsed rectangle starts a vertical drag that moves the
 * whole group downward, and on release an animator either slides it off to the screen height or
 * snaps it back to rest. Child element animations stop while dragging and restart when the panel
 * comes back to rest. A completed pull stops the shared animation manager, sets mPulled and
 * notifies the listener; hide() acts only after that, slides the panel back and undoes each of
 * these steps.
 */
package com.galrator.engine.unlock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.DisplayMetrics;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.Clickable;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;
import com.galrator.engine.sdk.interfaces.SliderDownStateListener;
import com.galrator.engine.view.ElementView;
import com.galrator.engine.view.GroupElementView;

import org.xmlpull.v1.XmlPullParser;

public class SliderDown extends GroupElementView implements Clickable {

    public static final String TAG = "SliderDown";
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;
    private SliderDownStateListener mSliderDownStateListener;
    /**
     * Drag distance in pixels that a release must reach to complete the pull; with density 2.0 the
     * constructor sets it to 96.
     */
    private float mMaxMove;
    /**
     * Y of the touch-down point, so each move is measured from where the finger first landed
     * rather than from the last move.
     */
    private float mDownY;
    /**
     * Set once a pull finishes off screen and cleared by hide(), so hide() does nothing unless the
     * panel is actually pulled down.
     */
    private boolean mPulled;
    /**
     * Milliseconds for the hide animation, public so other code can match its timing.
     */
    public static final int HIDEDURATION = 480;

    public SliderDown(EngineUtil util) {
        super(util);
        DisplayMetrics metrics = util.mContext.getResources().getDisplayMetrics();
        // 48 is in dp, converted to pixels so the threshold feels the same on every screen
        // density.
        mMaxMove = 48 * metrics.density;
    }

    @Override
    public boolean parseElement(XmlPullParser parser, String endTag) {
        try {
            // Bounds are multiplied by the engine scale so they share the coordinate space of the
            // touch points; a missing attribute makes parseFloat throw, and the catch below turns
            // that into false.
            mLeft = Float.parseFloat(parser.getAttributeValue(null, "left")) * mEngineUtil.mScale;
            mTop = Float.parseFloat(parser.getAttributeValue(null, "top")) * mEngineUtil.mScale;
            mRight = Float.parseFloat(parser.getAttributeValue(null, "right")) * mEngineUtil.mScale;
            mBottom = Float.parseFloat(parser.getAttributeValue(null, "bottom")) * mEngineUtil.mScale;
            return super.parseElement(parser, endTag);
        } catch (Throwable e) {
        }
        // Reached only when an attribute is missing or malformed, so the element is rejected
        // instead of kept with a zero rectangle.
        return false;
    }

    public void setSliderDownStateListener(SliderDownStateListener listener) {
        mSliderDownStateListener = listener;
    }

    @Override
    public boolean isTouched(float x, float y) {
        // The hit test uses the fixed parsed rectangle and ignores the current drag offset.
        if (x >= mLeft && x <= mRight && y >= mTop && y <= mBottom)
            return true;
        return false;
    }

    @Override
    public void onTouchDown(float x, float y) {
        mDownY = y;
        // Child animations are stopped while the finger is down so they don't run while the panel
        // is moving; release or cancel restarts them.
        for (ElementViewInterface view : mChilds) {
            if (view instanceof ElementView) {
                ((ElementView) view).stopAnimation();
            }
        }
    }

    @Override
    public void onTouchMove(float x, float y) {
        float dy = y - mDownY;
        // Upward drags are clamped to 0, so the panel never moves above its rest position.
        if (dy < 0)
            dy = 0;
        setMoveBy(0, dy);
    }

    @Override
    public void onTouchUp(float x, float y) {
        // The offset reached at release decides the outcome: with mMaxMove 96, a release at 100
        // slides the panel to the screen height and a release at 50 animates it back to 0.
        float start = mMoveY;
        float end = 0;
        // The target is the screen_height variable scaled like the bounds, which moves the group
        // fully below the visible area.
        if (start >= mMaxMove)
            end = Float.parseFloat(mEngineUtil.mVariableManager.getValue("screen_height"))
                    * mEngineUtil.mScale;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end).setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setMoveBy(0, (Float)animation.getAnimatedValue());
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // An offset of 0 at the end means the panel snapped back, so only the child
                // animations need restarting; any other offset means the pull completed.
                if (mMoveY == 0) {
                    for (ElementViewInterface view : mChilds) {
                        if (view instanceof ElementView) {
                            ((ElementView) view).startAnimation();
                        }
                    }
                } else {
                    // The global animation manager is halted while the panel covers the screen;
                    // hide() starts it again.
                    mEngineUtil.mAnimationManager.stop();
                    mPulled = true;
                    if(mSliderDownStateListener != null)
                        mSliderDownStateListener.onPullDown();
                }
            }
        });
        valueAnimator.start();
    }

    @Override
    public void onTouchCancel(float x, float y) {
        // Cancelling jumps straight back to rest without animating and restarts the children that
        // onTouchDown stopped.
        setMoveBy(0, 0);
        for (ElementViewInterface view : mChilds) {
            if (view instanceof ElementView) {
                ((ElementView) view).startAnimation();
            }
        }
    }

    @Override
    public boolean isDisable() {
        // A visibility of 0, the value State.setUnActive gives hidden views, reports the slider as
        // disabled.
        if (getVisibility() == 0)
            return true;
        return false;
    }

    @Override
    public void onDoubleDown() {

    }

    @Override
    public void onClick() {

    }

    public void hide() {
        // Without a completed pull there is nothing to undo, and starting the manager below would
        // be unbalanced.
        if(!mPulled)
            return;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mMoveY, 0).setDuration(HIDEDURATION);
        // The overshoot lets the panel slightly pass its rest position before settling at 0.
        valueAnimator.setInterpolator(new OvershootInterpolator(1.2f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setMoveBy(0, (Float)animation.getAnimatedValue());
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Restores everything the completed pull changed: the manager, the pulled flag and
                // the child animations, then tells the listener.
                mEngineUtil.mAnimationManager.start();
                mPulled = false;
                for (ElementViewInterface view : mChilds) {
                    if (view instanceof ElementView) {
                        ((ElementView) view).startAnimation();
                    }
                }
                if(mSliderDownStateListener != null)
                    mSliderDownStateListener.onHide();
            }
        });
        valueAnimator.start();
    }

}
