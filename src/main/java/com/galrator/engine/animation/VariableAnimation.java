/*
 * Reads a list of Value key frames, each a value expression with a time, and on every animation
 * tick sets one variable to the value interpolated linearly between the frames around the current
 * time. parseElement collects the frames until the closing VariableAnimation tag and then starts
 * the animation. onCurTime walks the frames in list order, so they must be listed in ascending
 * time. maxTime returns the largest frame time seen.
 */
package com.galrator.engine.animation;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.variable.Variable;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sets its variable to a value interpolated between Value key frames, listed in ascending time.
 * It starts playing once parsed.
 */
public class VariableAnimation extends Animation {
	public static final String TAG = "VariableAnimation";

	private EngineUtil mEngineUtil;
	private Variable mVariable;
	private ArrayList<Expression> mValues;
	private ArrayList<Long> mTimes;
	private long mMaxTime;

	public VariableAnimation(EngineUtil engineUtil, Variable variable) {
		mEngineUtil = engineUtil;
		mVariable = variable;
		mValues = new ArrayList<Expression>();
		mTimes = new ArrayList<Long>();
	}

	public boolean parseElement(XmlPullParser xmlParser) {
		try {
			int eventType = xmlParser.next();
			while (true) {
				if (eventType == XmlPullParser.START_TAG && xmlParser.getName().equals("Value")) {
					// The expression has no name, no listener and a default of 0, and is unscaled;
					// a missing value attribute gives a null expression that always reads 0.
					mValues.add(new Expression(mEngineUtil, null, xmlParser.getAttributeValue(null, "value"), 0, null, false));
					// A missing or non-numeric time throws NumberFormatException, which the two
					// catches below do not cover, so it leaves this method.
					long time = Long.parseLong(xmlParser.getAttributeValue(null, "time"));
					mMaxTime = Math.max(mMaxTime, time);
					mTimes.add(time);
				} else if (eventType == XmlPullParser.END_TAG && xmlParser.getName().equals(TAG)) {
					// The animation starts only once the whole element is read, so no tick sees a
					// partial frame list.
					start();
					return true;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Before the first frame the start point is 0 at time 0, as in AlphaAnimation.
	 */
	@Override
	public void onCurTime(long time) {
		float preValue = 0;
		long preTime = 0;
		for (int i = 0; i < mTimes.size(); ++i) {
			long frameTime = mTimes.get(i);
			float frameValue = mValues.get(i).getValue();
			// A frame whose time has passed becomes the start point; the first frame at or after
			// the time ends the walk. Example: frames 100→10 and 300→50 at time 200 give 10 +
			// 40*100/200 = 30.
			if (time > frameTime) {
				preValue = frameValue;
				preTime = frameTime;
			} else {
				float value = frameValue;
				// A time exactly on a frame takes that frame's value as it is.
				if (time < frameTime) {
					value = preValue + (frameValue - preValue) * (time - preTime) / (float) (frameTime - preTime);
				}
				// Past the last frame the loop ends without a call, so the variable keeps the last
				// value set.
				mVariable.setValue("" + value);
				return;
			}
		}
	}

	@Override
	public long maxTime() {
		return mMaxTime;
	}
}
