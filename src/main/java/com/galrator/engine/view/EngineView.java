/*
 * Holds the element views as children laid out at (0,0) and routes touches to the engine's
 * Clickables. For each event, dispatchTouchEvent first feeds the touch listeners and, if enabled,
 * the pressure variable. It then picks a target on down and keeps sending it moves until up or
 * cancel. Finally it passes the event to the child views and always returns true, so the whole
 * gesture keeps arriving.
 */
package com.galrator.engine.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.galrator.engine.command.Button;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.Clickable;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;

import java.util.ArrayList;

/**
 * The view the host shows. Every element view is laid out at (0,0) with its own size and placed by
 * its translation. Touches go to the topmost enabled Clickable that the down landed on.
 */
public class EngineView extends ViewGroup {
	public static final String TAG = "EngineView";
	private EngineUtil mEngineUtil;
	private ArrayList<View.OnTouchListener> mOnTouchListeners;
	private Clickable mTouchTarget;
	private Clickable mLastDownTarget;
	private long mLastDownTime;
	private boolean mDownOnButton;

	public EngineView(EngineUtil engineUtil) {
		super(engineUtil.mContext);
		mEngineUtil = engineUtil;
		mOnTouchListeners = new ArrayList<View.OnTouchListener>();
	}

	/**
	 * A group needs nothing here: its children join on their own.
	 */
	public void addElementView(ElementViewInterface elementView) {
		if (elementView instanceof View) {
			addView((View) elementView);
		}
	}

	public void addOnTouchListener(View.OnTouchListener listener) {
		mOnTouchListeners.add(listener);
	}

	public boolean isDownOnButton() {
		return mDownOnButton;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured UNSPECIFIED; ElementView ignores this and uses its own size. The
		// engine view itself takes the size it is given.
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child sits at the origin, and its position comes only from its translation.
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The list is iterated over a copy, so a listener that adds a listener during the call
		// does not break the loop.
		for (View.OnTouchListener listener : new ArrayList<View.OnTouchListener>(mOnTouchListeners)) {
			listener.onTouch(this, event);
		}
		if (mEngineUtil.mPressure) {
			// The pressure is passed as a string, such as "0.5".
			mEngineUtil.onVariableValueChange("touch_pressure", "" + event.getPressure());
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouchTarget = null;
			// The last one in the list is the topmost.
			for (int i = mEngineUtil.mClickAbles.size() - 1; i >= 0; i--) {
				Clickable clickable = mEngineUtil.mClickAbles.get(i);
				// A disabled clickable is skipped, so one below it can take the touch.
				if (clickable.isTouched(x, y) && !clickable.isDisable()) {
					mTouchTarget = clickable;
					break;
				}
			}
			// This is false when nothing was hit.
			mDownOnButton = mTouchTarget instanceof Button;
			if (mTouchTarget != null) {
				mTouchTarget.onTouchDown(x, y);
				// A double down needs the same target within the timeout. mLastDownTarget is
				// updated even when it is null, so a down on empty space breaks the pair.
				if (mTouchTarget == mLastDownTarget
						&& event.getEventTime() - mLastDownTime <= ViewConfiguration.getDoubleTapTimeout()) {
					mTouchTarget.onDoubleDown();
				}
			}
			mLastDownTarget = mTouchTarget;
			mLastDownTime = event.getEventTime();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchTarget != null) {
				mTouchTarget.onTouchMove(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchTarget != null) {
				mTouchTarget.onTouchUp(x, y);
				// A click needs the up to stay inside.
				if (mTouchTarget.isTouched(x, y)) {
					mTouchTarget.onClick();
				}
				mTouchTarget = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchTarget != null) {
				mTouchTarget.onTouchCancel(x, y);
				mTouchTarget = null;
			}
			break;
		}
		// The child views still get the event, but their result is ignored.
		super.dispatchTouchEvent(event);
		return true;
	}
}
