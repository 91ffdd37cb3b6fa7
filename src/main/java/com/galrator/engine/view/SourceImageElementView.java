/*
 * Plays a numbered image sequence whose file names are the source path, the frame index and the
 * format. Each draw decodes and paints the current frame; while animating, it then steps the index
 * up or down, handles the bounds by stopping, wrapping, bouncing or triggering an unlock, and
 * posts a delayed redraw through a main-looper handler. When unlockTo is set, touch events and
 * touch pressure change the direction and step size. Changes to the from and to expressions pull
 * the current index back into range.
 */
package com.galrator.engine.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.variable.VariableChangeListener;

import org.xmlpull.v1.XmlPullParser;

public class SourceImageElementView extends ElementView implements
		VariableChangeListener, View.OnTouchListener {

	public static final String TAG = "SourceImage";
	private String mSourceName;
	private String mSourceFormat;
	private Expression mFromSource;
	private Expression mToSource;
	private Expression mUnlockToSource;
	private long mSpaceTime;
	private int mCurSource;
	private Bitmap mBitmap;
	private Paint mPaint = null;
	private boolean mLoop;
	private boolean mAnimate;
	private int mNextSourceAdd;
	private long mLastDrawTime;
	private int mDirection;

	public SourceImageElementView(EngineUtil engineUtil) {
		super(engineUtil);
		try {
			mLoop = true;
			mSourceUp = true;
			mNextSourceAdd = 1;
			mSpaceTime = 30;
			mDirection = 1;
			// The pressure listener is registered only when the engine's pressure flag is set.
			if (mEngineUtil.mPressure) {
				mEngineUtil.addVariableChangeListener("touch_pressure", this);
			}
			// Every instance registers for touches; onTouch acts only when unlockTo is set.
			mEngineUtil.mEngineView.addOnTouchListener(this);
		} catch (Exception e) {
		}
	}

	public boolean parseElement(XmlPullParser parser, String tag) {
		parseBaseElement(parser);

		try {
			String sourceName = parser.getAttributeValue(null, "sourceName");
			if (sourceName != null) {
				// The file name is built at draw time, so sourceName "frame" with format ".png"
				// and index 7 reads mXmlPath + "frame7.png".
				this.mSourceName = mEngineUtil.mXmlPath + sourceName;
			} else {
				this.mSourceName = mEngineUtil.mXmlPath;
			}

			this.mSourceFormat = parser.getAttributeValue(null, "format");

			mFromSource = new Expression(mEngineUtil, "from",
					parser.getAttributeValue(null, "from"), 0, this, false);

			mToSource = new Expression(mEngineUtil, "to",
					parser.getAttributeValue(null, "to"), 0, this, false);

			// Defaults set in the constructor hold unless overridden: loop true, space 30 ms,
			// direction 1. A malformed number here makes the parse return false.
			String loop = parser.getAttributeValue(null, "loop");
			if (loop != null) {
				this.mLoop = Boolean.parseBoolean(loop);
			}

			String space = parser.getAttributeValue(null, "space");
			if (space != null) {
				this.mSpaceTime = Long.parseLong(space);
			}

			String direction = parser.getAttributeValue(null, "direction");
			if (direction != null) {
				this.mDirection = Integer.parseInt(direction);
			}

			String unlockTo = parser.getAttributeValue(null, "unlockTo");
			if (unlockTo != null) {
				this.mUnlockToSource = new Expression(mEngineUtil, "unlockTo",
						unlockTo, 0, this, false);
			}
			return parseAnimation(parser, tag);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		mLastDrawTime = SystemClock.uptimeMillis();
		// Each frame is decoded from its file on every draw and recycled right after drawing, so
		// no frame bitmap is kept between draws. A frame without a readable file draws nothing.
		mBitmap = mEngineUtil.decodeBitmap(mSourceName + mCurSource
				+ mSourceFormat);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, null, mShowRect, mPaint);
			mBitmap.recycle();
		}

		if (!mAnimate) {
			return;
		}

		// The index moves first; the bounds are checked after the step.
		if (mSourceUp) {
			mCurSource += mNextSourceAdd;
		} else {
			mCurSource -= mNextSourceAdd;
		}

		int to = (int) mToSource.getValue();
		// While a touch is held and unlockTo is set, the upper bound is unlockTo instead of to.
		if (mTouched && mUnlockToSource != null) {
			to = (int) mUnlockToSource.getValue();
		}
		if (mSourceUp && mCurSource > to) {
			// Without looping, the index clamps to the bound and the method returns before posting
			// another redraw, so playback stops.
			if (!mLoop) {
				mCurSource = to;
				return;
			}

			// Direction 1 wraps to from. Any other direction bounces: from 0 to 10, the index runs
			// 0..10, overshoots to 11, is set back to 10 and then counts down.
			if (mDirection == 1) {
				mCurSource = (int) mFromSource.getValue();
			} else {
				// Reaching unlockTo while bouncing pauses the engine, unlocks, and resets to from
				// going up.
				if (mUnlockToSource != null
						&& to == (int) mUnlockToSource.getValue()) {
					mEngineUtil.onPause();
					mEngineUtil.mControl.unlock();
					mSourceUp = true;
					mCurSource = (int) mFromSource.getValue();
					return;
				}

				mCurSource = to;
				mSourceUp = false;
			}
		} else if (mCurSource < mFromSource.getValue()) {
			mNextSourceAdd = 1;
			if (!mLoop) {
				mCurSource = (int) mFromSource.getValue();
				return;
			}
			mCurSource = (int) mFromSource.getValue();
			mSourceUp = true;
		}

		// The delay is shortened by the time this draw took. With space 30 and 12 ms spent, the
		// next frame is 18 ms away; the delay never drops below 0.
		long spaceTime = mSpaceTime - (SystemClock.uptimeMillis() - mLastDrawTime);
		if (spaceTime < 0) {
			spaceTime = 0;
		}
		// One pending redraw at a time, however often the view is drawn in between.
		mDrawHandler.removeMessages(0);
		mDrawHandler.sendEmptyMessageDelayed(0, spaceTime);
	}
	
	/**
	 * Messages run on the main looper, so invalidate is called on the UI thread.
	 */
	private Handler mDrawHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			SourceImageElementView.this.invalidate();
		}
	};

	@Override
	public void startAnimation() {
		super.startAnimation();
		// The flag is set before invalidating so the next draw starts stepping and scheduling.
		mAnimate = true;
		invalidate();
	}

	@Override
	public void stopAnimation() {
		super.stopAnimation();

		mAnimate = false;
		// Stopping rewinds to the first frame.
		mCurSource = (int) mFromSource.getValue();
	}

	@Override
	public void onExpressionChange(String variableName, float value) {
		if (variableName != null && variableName.equals("from")) {
			// An index below the new from is raised to it.
			if (mCurSource < value) {
				mCurSource = (int) value;
			}

			// With no explicit size, only the bounds of the current frame file are read, then
			// scaled and rounded: 100 px at scale 1.5 gives 150.5, truncated to 150.
			if (this.width.getValue() == 0 || this.height.getValue() == 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(
						mSourceName + mCurSource + mSourceFormat, options);
				this.setSize(
						(int) (options.outWidth * mEngineUtil.mScale + 0.5f),
						(int) (options.outHeight * mEngineUtil.mScale + 0.5f));
			}
			this.invalidate();
		} else if (variableName != null && variableName.equals("to")) {
			// An index beyond the new to restarts at from.
			if (mCurSource > value) {
				mCurSource = (int) mFromSource.getValue();
			}
			this.invalidate();
		}
		super.onExpressionChange(variableName, value);
	}

	@Override
	public void onVariableChange(String name, String value) {
		float pressure = Float.parseFloat(value);
		// Pressure sets the step: 0 gives 1, 0.5 gives 3, 1.0 gives 6.
		this.mNextSourceAdd = 1 + (int) (pressure * 5);
	}
	
	private boolean mTouched;
	private boolean mSourceUp;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press plays forward toward unlockTo; releasing or cancelling plays backward in steps
		// of 3.
		if (mUnlockToSource != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mTouched = true;
				mSourceUp = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL) {
				mTouched = false;
				mSourceUp = false;
				mNextSourceAdd = 3;
			}
		}
		
		// Returning false leaves the touch event unconsumed for other listeners.
		return false;
	}
	

}
