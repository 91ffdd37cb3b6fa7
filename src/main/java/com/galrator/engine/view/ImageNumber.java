/*
 * Draws an integer as a row of digit images. Parsing splits src into a base name and extension,
 * loads one image per digit 0 to 9, and binds the "number" expression to this view. The view size
 * is the summed digit widths and the tallest digit height, and it is recomputed whenever the
 * number changes. Drawing lays the digits out left to right from x 0.
 */
package com.galrator.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class ImageNumber extends ElementView {

	public static final String TAG = "ImageNumber";
	private String mSrc;
	private String mFormat;
	private IEngineBitmap mBitmap[];
	private Paint mPaint = null;
	private Expression mNumber;
	
	public ImageNumber(EngineUtil engineUtil) {
		super(engineUtil);

		mBitmap = new IEngineBitmap[10];
	}
	
	public boolean parseElement(XmlPullParser parser, String tag) {
		parseBaseElement(parser );
		try {
			String src = parser.getAttributeValue(null, "src");
			// For "num.png", mSrc is "num" and mFormat is ".png", so the digit files are
			// "num_0.png" to "num_9.png".
			int i = src.lastIndexOf('.');
			mSrc = src.substring(0, i);
			mFormat = src.substring(i);
			
			mNumber = new Expression(mEngineUtil, "number", parser.getAttributeValue(null, "number"), 0, null, false);
			
			try {
				// If one load throws, the loop stops there; digits loaded before it are kept and
				// the rest stay null.
				for (i = 0; i < 10; i++) {
					mBitmap[i] = mEngineUtil.getScaledBitmap(mSrc + "_" + i + mFormat, this);
				}
			} catch (Exception e) {
			}

			mNumber.setExpressionChangeListener(this);
			setViewSize();
		} catch (Exception e1) {
		}

		return parseAnimation(parser, tag);
	}

	private void setViewSize() {
		try {
			int width = 0;
			int height = 0;
			// The value is truncated to int before being turned into text: 42.9 gives "42", which
			// uses digit images 4 and 2.
			String number = "" + (int)mNumber.getValue();
			IEngineBitmap bmp;
			for (int i = 0; i < number.length(); i++) {
				// Subtracting '0' turns a digit character into its array index.
				bmp = mBitmap[number.charAt(i) - '0'];
				width += bmp.getWidth();
				if (height < bmp.getHeight()) {
					height = bmp.getHeight();
				}
			}

			setSize(width, height);
		} catch (Exception e) {
		}
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			Bitmap bitmap = null;
			int width = 0;
			IEngineBitmap bmp;
			int i;
			String number = "" + (int)mNumber.getValue();
			for (i = 0; i < number.length(); i++) {
				bmp = mBitmap[number.charAt(i) - '0'];
				bitmap = bmp.getBitmap();
				if (bitmap != null) {
					// Each digit is drawn at y 0, and x advances by the width of the bitmap just
					// drawn; a digit with no bitmap is skipped and takes no space.
					canvas.drawBitmap(bitmap, width, 0, mPaint);
					width += bitmap.getWidth();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onExpressionChange(String variableName, float value) {
		// A "number" change only resizes the view and is not passed to the base class.
		if (variableName.equals("number")) {
			setViewSize();
		} else {
			super.onExpressionChange(variableName, value);
		}

	}
	
}
