/*
 * Loads the src bitmap from the theme folder at scale -1, reports that path and scale to the host
 * control, and sizes the element to the loaded bitmap so that draw stretches it into mShowRect.
 */
package com.galrator.engine.view;

import android.graphics.Canvas;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shows src fitted to the screen width, and tells the host which file that is.
 */
public class Wallpaper extends ElementView {
	public static final String TAG = "Wallpaper";
	private IEngineBitmap mBitmap;

	public Wallpaper(EngineUtil engineUtil) {
		super(engineUtil);
	}

	public boolean parseElement(XmlPullParser parser, String endTag) {
		try {
			parseBaseElement(parser);
			String path = mEngineUtil.mXmlPath + parser.getAttributeValue(null, "src");
			// scale -1 fits the screen width
			mBitmap = mEngineUtil.mControl.getBitmap(path, -1);
			// A missing or unreadable file fails parsing before the host is told about any
			// wallpaper.
			if (mBitmap == null || mBitmap.getBitmap() == null) {
				return false;
			}
			mEngineUtil.mControl.setWallpaperInfo(path, -1);
			setSize(mBitmap.getWidth(), mBitmap.getHeight());
			return parseAnimation(parser, endTag);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The pixels can be gone by draw time, and then nothing is drawn.
		if (mBitmap.getBitmap() != null) {
			canvas.drawBitmap(mBitmap.getBitmap(), null, mShowRect, null);
		}
	}
}
