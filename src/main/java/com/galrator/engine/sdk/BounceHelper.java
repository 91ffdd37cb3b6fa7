/*
 * Animates a scroll-back on the main looper and reports each frame's offset to a BounceListener.
 * bounceView resets the per-run fields and posts a tick every 16 ms. Each tick first computes the
 * fraction of distance left under constant acceleration. When that goes negative, it switches to a
 * speed that grows every tick and maps it onto the keyPoint segments in order. The run stops once
 * the last key point is reached.
 */
package com.galrator.engine.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class BounceHelper {

    /**
     * Shared by all instances and used when no key points are given; with {0, 0} the first
     * non-positive tick clamps to 0, steps past the last index and ends the bounce.
     */
    private static float[] mDefaultKeyPoint = { 0f, 0f };
    private Handler mHandler;
    private int mCurKey;
    private float mCurScaled;
    private float mCurSpeed;
    /**
     * Growth of the fallback speed per tick; it shrinks by mSpeedDownSlow each tick and is held at
     * 0.01, a floor reached from 0.036 after 44 ticks.
     */
    private float mSpeedDown;
    private float mSpeedDownSlow;
    private float[] mKeyPoint;

    /**
     * 回弹
     */
    public void bounceView(final float initSpeed, final float acceleration, final float distance, final BounceListener listener, float[] keyPoint) {
        // keyPoint needs at least two entries, because stepping starts at index 1 and also reads
        // the entry before it. Null falls back to {0, 0}. distance is a divisor below, so it must
        // not be zero.
        // A bounce still ticking is replaced by this one.
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
        mKeyPoint = keyPoint;
        if (mKeyPoint == null) {
            mKeyPoint = mDefaultKeyPoint;
        }
        mCurKey = 1;
        mCurScaled = 0f;
        mCurSpeed = 0f;
        mSpeedDown = 0.036f;
        mSpeedDownSlow = 0.0006f;
        final long startBounceTime = SystemClock.uptimeMillis();
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                float time = (SystemClock.uptimeMillis() - startBounceTime) / 1000f;
                // Fraction of distance still left after covering initSpeed*t + acceleration*t²/2:
                // with distance 100, initSpeed 0 and acceleration 200, t = 0.5 gives 0.75 and t =
                // 1 gives 0.
                float curScale = (distance - (initSpeed * time + acceleration * time * time / 2f)) / distance;
                if (curScale < 0) {
                    // While the formula is negative its value is replaced by mCurSpeed, which goes
                    // -0.036, then -0.0714, and so on, so the overshoot keeps growing until a key
                    // point clamps it.
                    mCurSpeed -= mSpeedDown;
                    mSpeedDown -= mSpeedDownSlow;
                    if (mSpeedDown < 0.01f) {
                        mSpeedDown = 0.01f;
                    }
                    curScale = mCurSpeed;
                }

                // Exactly zero also takes the downward branch.
                if (curScale > 0) {
                    //正在继续向上滚动
                    sendEmptyMessageDelayed(0, 16);
                } else {
                    //向下滚动
                    if (mKeyPoint[mCurKey] >= mKeyPoint[mCurKey - 1]) {
                        //从上向下加载
                        float tempScale = mKeyPoint[mCurKey - 1] - curScale - mCurScaled;
                        if (tempScale >= mKeyPoint[mCurKey]) {
                            curScale = mKeyPoint[mCurKey];
                            // Each finished segment adds its length |key - previous key| to the
                            // offset, so the next segment is measured from its own key point.
                            mCurScaled += Math.abs(mKeyPoint[mCurKey] - mKeyPoint[mCurKey - 1]);
                            mCurKey++;
                        } else {
                            curScale = tempScale;
                        }

                        if (mCurKey < mKeyPoint.length) {
                            sendEmptyMessageDelayed(0, 16);
                        }
                    } else {
                        //从下向上加载
                        float tempScale = mKeyPoint[mCurKey - 1] + curScale + mCurScaled;
                        if (tempScale <= mKeyPoint[mCurKey]) {
                            curScale = mKeyPoint[mCurKey];
                            mCurScaled += Math.abs(mKeyPoint[mCurKey] - mKeyPoint[mCurKey - 1]);
                            mCurKey++;
                        } else {
                            curScale = tempScale;
                        }

                        if (mCurKey < mKeyPoint.length) {
                            sendEmptyMessageDelayed(0, 16);
                        }
                    }
                }
                // Offset in distance units, e.g. scale 0.75 with distance 100 reports 75; the
                // message being handled is already dequeued, so hasMessages only sees a tick
                // posted in this call.
                listener.onBounce(distance * curScale);
                if (!hasMessages(0)) {
                    listener.onBounceEnd();
                }
            }
        };
        mHandler.sendEmptyMessageDelayed(0, 16);
    }

    public interface BounceListener {
        void onBounce(float distance);
        void onBounceEnd();
    }

    public boolean isBounceing() {
        if (mHandler != null && mHandler.hasMessages(0)) {
            return true;
        }
        return false;
    }
}
