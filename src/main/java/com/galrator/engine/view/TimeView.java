/*
 * Shows the current time as images: two hour24 digits, a separator image, then two minute digits.
 * Parsing loads base_0 to base_9 plus base_dot and subscribes to the hour24 and minute variables.
 * The size is the sum of the five image widths and the tallest digit height, recomputed on each
 * variable change. Drawing reads the variables fresh and places the five images left to right.
 */
package com.galrator.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.variable.VariableChangeListener;

import org.xmlpull.v1.XmlPullParser;

public class TimeView extends ElementView implements VariableChangeListener {

	public static final String TAG = "Time";
	private String mSrc;
	private String mFormat;
	private IEngineBitmap mBitmap[];
	private Paint mPaint = null;
	
	public TimeView(EngineUtil engineUtil) {
		super(engineUtil);
		// Time variables are set up here, before parsing reads hour24 and minute.
		this.mEngineUtil.initTime();
		// Slots 0 to 9 hold the digits; slot 10 holds the separator.
		mBitmap = new IEngineBitmap[11];
	}

	public boolean parseElement(XmlPullParser parser, String tag) {
		parseBaseElement(parser);
		try {
			String src = parser.getAttributeValue(null, "src");
			// For "time.png" the files are "time_0.png" to "time_9.png" and "time_dot.png".
			int i = src.lastIndexOf('.');
			mSrc = src.substring(0, i);
			mFormat = src.substring(i);

			try {
				for (i = 0; i < 10; i++) {
					mBitmap[i] = mEngineUtil.getScaledBitmap(mSrc + "_" + i + mFormat, this);
				}
				mBitmap[10] = mEngineUtil.getScaledBitmap(mSrc + "_dot" + mFormat, this);
			} catch (Exception e) {
				// A failed load returns false before the listeners are added or animations parsed.
				return false;
			}
			setViewSize();
			mEngineUtil.addVariableChangeListener("hour24", this);
			mEngineUtil.addVariableChangeListener("minute", this);
		} catch (Throwable t) {
		}

		// Any other failure above is swallowed and animation parsing still runs.
		return parseAnimation(parser, tag);
	}

	private void setViewSize() {
		int width = 0;
		int height = 0;
		// The value must have at least two digit characters: "09" uses digit images 0 and 9.
		String hour = mEngineUtil.mVariableManager.getValue("hour24");
		IEngineBitmap bmp = mBitmap[hour.charAt(0) - '0'];
		width += bmp.getWidth();
		if (height < bmp.getHeight()) {
			height = bmp.getHeight();
		}
		bmp = mBitmap[hour.charAt(1) - '0'];
		width += bmp.getWidth();
		if (height < bmp.getHeight()) {
			height = bmp.getHeight();
		}
		// The separator adds width but is left out of the height.
		bmp = mBitmap[10];
		width += bmp.getWidth();

		String minute = mEngineUtil.mVariableManager.getValue("minute");
		bmp = mBitmap[minute.charAt(0) - '0'];
		width += bmp.getWidth();
		if (height < bmp.getHeight()) {
			height = bmp.getHeight();
		}
		bmp = mBitmap[minute.charAt(1) - '0'];
		width += bmp.getWidth();
		if (height < bmp.getHeight()) {
			height = bmp.getHeight();
		}

		this.setSize(width, height);
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			Bitmap bitmap = null;
			int width = 0;
			IEngineBitmap bmp;
			String hour = mEngineUtil.mVariableManager.getValue("hour24");
			bmp = mBitmap[hour.charAt(0) - '0'];
			bitmap = bmp.getBitmap();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, width, 0, mPaint);
			}

			// x advances by the engine bitmap's width even when no bitmap was drawn, so each slot
			// keeps the space setViewSize counted for it.
			width += bmp.getWidth();
			bmp = mBitmap[hour.charAt(1) - '0'];
			bitmap = bmp.getBitmap();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, width, 0, mPaint);
			}

			width += bmp.getWidth();
			bmp = mBitmap[10];
			bitmap = bmp.getBitmap();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, width, 0, mPaint);
			}

			width += bmp.getWidth();
			String minute = mEngineUtil.mVariableManager.getValue("minute");
			bmp = mBitmap[minute.charAt(0) - '0'];
			bitmap = bmp.getBitmap();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, width, 0, mPaint);
			}

			width += bmp.getWidth();
			bmp = mBitmap[minute.charAt(1) - '0'];
			bitmap = bmp.getBitmap();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, width, 0, mPaint);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onVariableChange(String name, String value) {
		// Either variable only triggers a resize here; draw picks up the new digits itself.
		setViewSize();
	}	
}
