package com.galrator.engine.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.galrator.engine.expression.StringExpression;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Draws its text (a StringExpression, so @name works) in color at size. Without a width or height
 * in the file, the view takes the size of its text.
 */
public class TextElementView extends ElementView implements StringExpression.StringExpressionChangeListener {
	public static final String TAG = "Text";
	protected String mText = "";
	protected Paint mPaint;
	private boolean mAutoSize;

	public TextElementView(EngineUtil engineUtil) {
		super(engineUtil);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public boolean parseElement(XmlPullParser parser, String endTag) {
		try {
			parseBaseElement(parser);
			mAutoSize = width.getValue() == 0 || height.getValue() == 0;
			String color = parser.getAttributeValue(null, "color");
			if (color != null) {
				mPaint.setColor(Color.parseColor(color));
			}
			String size = parser.getAttributeValue(null, "size");
			if (size != null) {
				// design px, scaled like the coordinates
				mPaint.setTextSize(Float.parseFloat(size) * mEngineUtil.mScale);
			}
			String text = parser.getAttributeValue(null, "text");
			if (text != null) {
				new StringExpression(mEngineUtil, text, this);
			}
			return parseAnimation(parser, endTag);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onStringExpressionChange(String newValue) {
		mText = newValue == null ? "" : newValue;
		if (mAutoSize) {
			setSize((int) (mPaint.measureText(mText) + 0.5f), (int) (mPaint.getFontSpacing() + 0.5f));
		}
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawText(mText, 0, -mPaint.ascent(), mPaint);
	}
}
