/*
 * Fades an element through timed alpha key frames read from XML. parseElement stores each Alpha
 * tag's expression and time, and keeps the largest time so the animation can loop. The base class
 * then calls onCurTime with elapsed milliseconds. onCurTime interpolates between the surrounding
 * frames and sets the view's extra alpha only when the value has changed.
 */
package com.galrator.engine.animation;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlphaAnimation extends Animation {
	public static final String TAG = "AlphaAnimation";

	private ElementViewInterface mElementView;
	private ArrayList<KeyFrame> mKeyFrame;
	private long mMaxTime;
	/**
	 * Starting at -1 makes a first alpha other than -1 get pushed to the view.
	 */
	private float mLastAlpha;

	public AlphaAnimation(ElementViewInterface elementView) {
		mElementView = elementView;
		mKeyFrame = new ArrayList<KeyFrame>();
		mLastAlpha = -1;
	}

	/**
	 * Returns true at the closing AlphaAnimation tag and false on a parser or IO error; a missing
	 * or non-numeric time attribute throws NumberFormatException, which is not caught here.
	 */
	public boolean parseElement(XmlPullParser xmlParser) {
		try {
			int eventType = xmlParser.next();

			while (true) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xmlParser.getName().equals("Alpha")) {
							Expression alpha = new Expression(mElementView.getEngineUtil(), null, 
								xmlParser.getAttributeValue(null, "a"), 0, null, false);
							long time = Long.parseLong(xmlParser.getAttributeValue(null, "time"));
							if (time > mMaxTime) {
								mMaxTime = time;
							}
							addKeyFrame(alpha, time);
						}
						break;
						
					case XmlPullParser.END_TAG:
						if (xmlParser.getName().equals("AlphaAnimation")) {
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
		Expression mAlpha;
		long mTime;

		public KeyFrame(Expression alpha, long time) {
			mAlpha = alpha;
			mTime = time;
		}
	}

	private void addKeyFrame(Expression alpha, long time) {
		KeyFrame keyFrame = new KeyFrame(alpha, time);
		mKeyFrame.add(keyFrame);
	}

	@Override
	public void onCurTime(long time) {
		float preAlpha = 0;
		long preTime = 0;
		int keyFrameCount = mKeyFrame.size();
		// Frames must ascend in time. Before the first frame the starting point is alpha 0 at time
		// 0, and past the last frame nothing is set.
		for (int i = 0; i < keyFrameCount; ++i) {
			KeyFrame keyFrame = mKeyFrame.get(i);
			if (time > keyFrame.mTime) {
				preAlpha = keyFrame.mAlpha.getValue();
				preTime = keyFrame.mTime;
			} else if (time == keyFrame.mTime) {
				if (!Float.valueOf(keyFrame.mAlpha.getValue()).equals(mLastAlpha)) {
					mElementView.setExtraAlpha(keyFrame.mAlpha.getValue());
					mLastAlpha = keyFrame.mAlpha.getValue();
				}
				
				return;
			} else {
				// Example: from alpha 0 at time 0 to alpha 1 at 1000, time 250 gives 250/1000 =
				// 0.25, so alpha 0.25.
				float interpolation = (time - preTime) / (float)(keyFrame.mTime - preTime);
				float extraAlpha = preAlpha + (keyFrame.mAlpha.getValue() - preAlpha) * interpolation;
				if (!Float.valueOf(extraAlpha).equals(mLastAlpha)) {
					mElementView.setExtraAlpha(extraAlpha);
					mLastAlpha = extraAlpha;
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
