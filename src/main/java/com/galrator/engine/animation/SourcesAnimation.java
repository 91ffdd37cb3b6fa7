/*
 * Swaps an image element's source through timed key frames read from XML, with no blending between
 * them. parseElement records each Source tag's src and time. onCurTime picks one frame for the
 * elapsed time and calls setSource only when the chosen source differs from the last one set.
 */
package com.galrator.engine.animation;

import com.galrator.engine.view.ImageElementView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SourcesAnimation extends Animation {
	public static final String TAG = "SourcesAnimation";

	private ImageElementView mImageElementView;
	private ArrayList<KeyFrame> mKeyFrame;
	private long mMaxTime;
	private String mLastSource;

	public SourcesAnimation(ImageElementView imageElementView) {
		mImageElementView = imageElementView;
		mKeyFrame = new ArrayList<KeyFrame>();
		// Starting empty means the first non-empty source chosen is always applied.
		mLastSource = "";
	}

	public boolean parseElement(XmlPullParser xmlParser) {
		try {
			int eventType = xmlParser.next();

			while (true) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xmlParser.getName().equals("Source")) {
							String source = xmlParser.getAttributeValue(null, "src");
							long time = Long.parseLong(xmlParser.getAttributeValue(null, "time"));
							if (time > mMaxTime) {
								mMaxTime = time;
							}
							addKeyFrame(source, time);
						}
						break;
						
					case XmlPullParser.END_TAG:
						if (xmlParser.getName().equals("SourcesAnimation")) {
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
		String mSrc;
		long mTime;

		public KeyFrame(String src, long time) {
			mSrc = src;
			mTime = time;
		}
	}

	private void addKeyFrame(String src, long time) {
		KeyFrame keyFrame = new KeyFrame(src, time);
		mKeyFrame.add(keyFrame);
	}

	@Override
	public void onCurTime(long time) {
		int keyFrameCount = mKeyFrame.size();
		// With no frames there is nothing to show, and the get call below would fail on an empty
		// list.
		if (keyFrameCount == 0) {
			return;
		}
		// first key frame not earlier than time, or the last one
		int maxLeftIndex = 0;
		for (int i = 0; i < keyFrameCount; ++i) {
			KeyFrame keyFrame = mKeyFrame.get(i);
			maxLeftIndex = i;
			// Frame times must ascend. The next frame at or after the time wins: with frames a at
			// 0, b at 500 and c at 1000, time 300 chooses b, and anything past 1000 stays on c.
			if (time <= keyFrame.mTime) {
				break;
			}
		}
		
		KeyFrame curKeyFrame = mKeyFrame.get(maxLeftIndex);
		if (!mLastSource.equals(curKeyFrame.mSrc)) {
			mLastSource = curKeyFrame.mSrc;
			mImageElementView.setSource(mLastSource);
		}
	}

	@Override
	public long maxTime() {
		return mMaxTime;
	}
}
