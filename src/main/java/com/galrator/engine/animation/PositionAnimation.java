/*
 * Moves an element through timed x/y key frames read from XML. parseElement turns each Position
 * tag into a pair of expressions plus a time and records the largest time. onCurTime interpolates
 * x and y linearly between the surrounding frames and hands the pair to the view as an extra
 * translation. The call is skipped when neither coordinate has changed.
 */
package com.galrator.engine.animation;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PositionAnimation extends Animation {
	public static final String TAG = "PositionAnimation";

	private ElementViewInterface mElementView;
	private ArrayList<KeyFrame> mKeyFrame;
	/**
	 * Largest parsed frame time, starting at 0; the base class loops playback when elapsed time
	 * reaches it.
	 */
	private long mMaxTime;
	private float mLastX;
	private float mLastY;

	public PositionAnimation(ElementViewInterface elementView) {
		mElementView = elementView;
		mKeyFrame = new ArrayList<KeyFrame>();
		
		// Starting at -1 makes a first position other than (-1, -1) get pushed.
		mLastX = -1;
		mLastY = -1;
	}

	/**
	 * Returns true at the closing PositionAnimation tag and false on a parser or IO error; a
	 * missing or non-numeric time attribute throws NumberFormatException out of the method.
	 */
	public boolean parseElement(XmlPullParser xmlParser) {
		try {
			int eventType = xmlParser.next();

			while (true) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xmlParser.getName().equals("Position")) {
							Expression x = new Expression(mElementView.getEngineUtil(), null, 
								xmlParser.getAttributeValue(null, "x"), 0, null, true);
							Expression y = new Expression(mElementView.getEngineUtil(), null, 
								xmlParser.getAttributeValue(null, "y"), 0, null, true);
							long time = Long.parseLong(xmlParser.getAttributeValue(null, "time"));
							if (time > mMaxTime) {
								mMaxTime = time;
							}
							addKeyFrame(x, y, time);
						}
						break;
						
					case XmlPullParser.END_TAG:
						if (xmlParser.getName().equals("PositionAnimation")) {
							return true;
						}
						break;

					default:
						break;
				}

				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}

		return false;
	}

	private class KeyFrame {
		Expression mX;
		Expression mY;
		long mTime;

		public KeyFrame(Expression x, Expression y, long time) {
			mX = x;
			mY = y;
			mTime = time;
		}
	}

	private void addKeyFrame(Expression x, Expression y, long time) {
		KeyFrame keyFrame = new KeyFrame(x, y, time);
		mKeyFrame.add(keyFrame);
	}

	@Override
	public void onCurTime(long time) {
		float preX = 0;
		float preY = 0;
		long preTime = 0;
		int keyFrameCount = mKeyFrame.size();
		// Frames must ascend in time. Before the first frame the starting point is (0, 0) at time
		// 0, and past the last frame nothing is set.
		for (int i = 0; i < keyFrameCount; ++i) {
			KeyFrame keyFrame = mKeyFrame.get(i);
			if (time > keyFrame.mTime) {
				preX = keyFrame.mX.getValue();
				preY = keyFrame.mY.getValue();
				preTime = keyFrame.mTime;
			} else if (time == keyFrame.mTime) {
				// Both coordinates are sent together, so a change in either one triggers the call.
				if (!Float.valueOf(keyFrame.mX.getValue()).equals(mLastX) 
						|| !Float.valueOf(keyFrame.mY.getValue()).equals(mLastY)) {
					mElementView.setExtraTranslate(keyFrame.mX.getValue(), keyFrame.mY.getValue());
					mLastX = keyFrame.mX.getValue();
					mLastY = keyFrame.mY.getValue();
				}	
				return;
			} else {
				// Example: from (0, 0) at 200 to (100, 50) at 600, time 400 gives 200/400 = 0.5,
				// so (50, 25).
				float interpolation = (time - preTime) / (float)(keyFrame.mTime - preTime);
				float extraX = preX + (keyFrame.mX.getValue() - preX) * interpolation;
				float extraY = preY + (keyFrame.mY.getValue() - preY) * interpolation;
				if (!Float.valueOf(extraX).equals(mLastX) || !Float.valueOf(extraY).equals(mLastY)) {
					mElementView.setExtraTranslate(extraX, extraY);
					mLastX = extraX;
					mLastY = extraY;
				}
				return;
			}
		}
	}

	@Override
	public long maxTime() {
		return mMaxTime;
	}
}
