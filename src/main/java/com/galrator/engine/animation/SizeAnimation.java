/*
 * Resizes an element through timed width/height key frames read from XML. parseElement turns each
 * Size tag into width and height expressions plus a time, and tracks the largest time. onCurTime
 * interpolates both dimensions linearly between the surrounding frames and passes them to
 * setAnimationSize, but only when either one differs from the last pair sent.
 */
package com.galrator.engine.animation;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SizeAnimation extends Animation {
	public static final String TAG = "SizeAnimation";

	private ElementViewInterface mElementView;
	private ArrayList<KeyFrame> mKeyFrame;
	/**
	 * Largest parsed frame time, starting at 0; the base class restarts playback when elapsed time
	 * reaches it.
	 */
	private long mMaxTime;
	private float mLastW;
	private float mLastH;

	public SizeAnimation(ElementViewInterface elementView) {
		mElementView = elementView;
		mKeyFrame = new ArrayList<KeyFrame>();
		
		// Starting at -1 makes a first size other than (-1, -1) get pushed.
		mLastW = -1;
		mLastH = -1;
	}

	/**
	 * Returns true at the closing SizeAnimation tag and false on a parser or IO error; a missing
	 * or non-numeric time attribute throws NumberFormatException out of the method.
	 */
	public boolean parseElement(XmlPullParser xmlParser) {
		try {
			int eventType = xmlParser.next();

			while (true) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xmlParser.getName().equals("Size")) {
							Expression w = new Expression(mElementView.getEngineUtil(), null, 
								xmlParser.getAttributeValue(null, "w"), 0, null, true);
							Expression h = new Expression(mElementView.getEngineUtil(), null, 
								xmlParser.getAttributeValue(null, "h"), 0, null, true);
							long time = Long.parseLong(xmlParser.getAttributeValue(null, "time"));
							if (time > mMaxTime) {
								mMaxTime = time;
							}
							addKeyFrame(w, h, time);
						}
						break;
						
					case XmlPullParser.END_TAG:
						if (xmlParser.getName().equals("SizeAnimation")) {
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
		Expression mW;
		Expression mH;
		long mTime;

		public KeyFrame(Expression w, Expression h, long time) {
			mW = w;
			mH = h;
			mTime = time;
		}
	}

	private void addKeyFrame(Expression w, Expression h, long time) {
		KeyFrame keyFrame = new KeyFrame(w, h, time);
		mKeyFrame.add(keyFrame);
	}

	@Override
	public void onCurTime(long time) {
		float preW = 0;
		float preH = 0;
		long preTime = 0;
		int keyFrameCount = mKeyFrame.size();
		// Frames must ascend in time. Before the first frame the starting point is 0 by 0 at time
		// 0, and past the last frame nothing is set.
		for (int i = 0; i < keyFrameCount; ++i) {
			KeyFrame keyFrame = mKeyFrame.get(i);
			if (time > keyFrame.mTime) {
				preW = keyFrame.mW.getValue();
				preH = keyFrame.mH.getValue();
				preTime = keyFrame.mTime;
			} else if (time == keyFrame.mTime) {
				if (!Float.valueOf(keyFrame.mW.getValue()).equals(mLastW) 
						|| !Float.valueOf(keyFrame.mH.getValue()).equals(mLastH)) {
					mElementView.setAnimationSize(keyFrame.mW.getValue(), keyFrame.mH.getValue());
					mLastW = keyFrame.mW.getValue();
					mLastH = keyFrame.mH.getValue();
				}	
				return;
			} else {
				// Example: from 100 by 40 at 0 to 200 by 80 at 400, time 100 gives 100/400 = 0.25,
				// so 125 by 50.
				float interpolation = (time - preTime) / (float)(keyFrame.mTime - preTime);
				float extraW = preW + (keyFrame.mW.getValue() - preW) * interpolation;
				float extraH = preH + (keyFrame.mH.getValue() - preH) * interpolation;
				if (!Float.valueOf(extraW).equals(mLastW) || !Float.valueOf(extraH).equals(mLastH)) {
					mElementView.setAnimationSize(extraW, extraH);
					mLastW = extraW;
					mLastH = extraH;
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
