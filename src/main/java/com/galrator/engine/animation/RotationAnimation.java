/*
 * Rotates an element through timed angle key frames read from XML, around the plain, X or Y axis.
 * parseElement records each frame's angle expression and time and sets mType from the tag names it
 * sees. onCurTime interpolates the angle between the surrounding frames and sends it to the setter
 * chosen by mType, but only when it differs from the last angle sent.
 */
package com.galrator.engine.animation;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RotationAnimation extends Animation {
	public static final String TAG = "RotationAnimation";
	private static final int TYPE_ROTATION = 0;
	private static final int TYPE_ROTATIONX = 1;
	private static final int TYPE_ROTATIONY = 2;

	private ElementViewInterface mElementView;
	private ArrayList<KeyFrame> mKeyFrame;
	private long mMaxTime;
	/**
	 * Starts at 0, so a first angle of exactly 0 is not sent to the view.
	 */
	private float mLastAngle;
	/**
	 * One axis for the whole animation, set by whichever Rotation, RotationX or RotationY tag was
	 * read last; it stays TYPE_ROTATION if none appear.
	 */
	private int mType;

	public RotationAnimation(ElementViewInterface elementView) {
		mElementView = elementView;
		mKeyFrame = new ArrayList<KeyFrame>();
		mLastAngle = 0;
	}

	public boolean parseElement(XmlPullParser xmlParser) {
		try {
			int eventType = xmlParser.next();

			while (true) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// Any start tag adds a key frame, whatever its name, and unknown names
						// leave mType unchanged. A missing or non-numeric time attribute throws
						// NumberFormatException, which is not caught.
						if (xmlParser.getName().equals("Rotation")) {
							mType = TYPE_ROTATION;
						} else if (xmlParser.getName().equals("RotationX")) {
							mType = TYPE_ROTATIONX;
						} else if (xmlParser.getName().equals("RotationY")) {
							mType = TYPE_ROTATIONY;
						}
						Expression angle = new Expression(mElementView.getEngineUtil(), null, 
								xmlParser.getAttributeValue(null, "angle"), 0, null, false);
						long time = Long.parseLong(xmlParser.getAttributeValue(null, "time"));
						if (time > mMaxTime) {
							mMaxTime = time;
						}
						addKeyFrame(angle, time);
						break;

					case XmlPullParser.END_TAG:
						if (xmlParser.getName().equals("RotationAnimation")) {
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
		Expression mAngle;
		long mTime;

		public KeyFrame(Expression angle, long time) {
			mAngle = angle;
			mTime = time;
		}
	}

	private void addKeyFrame(Expression angle, long time) {
		KeyFrame keyFrame = new KeyFrame(angle, time);
		mKeyFrame.add(keyFrame);
	}

	@Override
	public void onCurTime(long time) {
		float preAngle = 0;
		long preTime = 0;
		int keyFrameCount = mKeyFrame.size();
		// Frames must ascend in time. Before the first frame the starting point is angle 0 at time
		// 0, and past the last frame nothing is set.
		for (int i = 0; i < keyFrameCount; ++i) {
			KeyFrame keyFrame = mKeyFrame.get(i);
			if (time > keyFrame.mTime) {
				preAngle = keyFrame.mAngle.getValue();
				preTime = keyFrame.mTime;
			} else if (time == keyFrame.mTime) {
				if (!Float.valueOf(keyFrame.mAngle.getValue()).equals(mLastAngle)) {
					if (mType == TYPE_ROTATION) {
						mElementView.setExtraRotation(keyFrame.mAngle.getValue());	
					} else if (mType == TYPE_ROTATIONX) {
						mElementView.setExtraRotationX(keyFrame.mAngle.getValue());
					} else if (mType == TYPE_ROTATIONY) {
						mElementView.setExtraRotationY(keyFrame.mAngle.getValue());
					}
					mLastAngle = keyFrame.mAngle.getValue();
				}	
					
				return;
			} else {
				// Example: from 90 at 1000 to 180 at 2000, time 1250 gives 250/1000 = 0.25, so 90
				// + 90 * 0.25 = 112.5.
				float interpolation = (time - preTime) / (float)(keyFrame.mTime - preTime);
				float extraAngle = preAngle + (keyFrame.mAngle.getValue() - preAngle) * interpolation;
				if (!Float.valueOf(extraAngle).equals(mLastAngle)) {
					if (mType == TYPE_ROTATION) {
						mElementView.setExtraRotation(extraAngle);
					} else if (mType == TYPE_ROTATIONX) {
						mElementView.setExtraRotationX(extraAngle);
					} else if (mType == TYPE_ROTATIONY) {
						mElementView.setExtraRotationY(extraAngle);
					}
					mLastAngle = extraAngle;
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
