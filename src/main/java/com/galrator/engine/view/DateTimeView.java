/*
 * Formats the current time with the element's date pattern and shows the result as its text. After
 * the base parse succeeds, it starts the engine's time values and listens for the "minute"
 * variable, so each change to that variable reformats the text.
 */
package com.galrator.engine.view;

import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.variable.VariableChangeListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Text showing the current time in its format (a date pattern), refreshed when the minute changes
 * and on a language change.
 */
public class DateTimeView extends TextElementView implements VariableChangeListener {
	public static final String TAG = "DateTime";
	private String mFormat;

	public DateTimeView(EngineUtil engineUtil) {
		super(engineUtil);
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String endTag) {
		// This is read before super.parseElement moves the parser on, because attributes are
		// readable only while the parser sits on the start tag.
		mFormat = parser.getAttributeValue(null, "format");
		if (!super.parseElement(parser, endTag)) {
			return false;
		}
		mEngineUtil.initTime();
		mEngineUtil.addVariableChangeListener("minute", this);
		refresh();
		return true;
	}

	public void refresh() {
		try {
			// A new formatter is built on each call, so the current default locale is used, and
			// "HH:mm" at 9:05 gives "09:05". A null or invalid pattern makes it throw, and the
			// catch leaves the previous text.
			onStringExpressionChange(new SimpleDateFormat(mFormat, Locale.getDefault()).format(new Date()));
		} catch (Exception e) {
		}
	}

	@Override
	public void onVariableChange(String name, String value) {
		refresh();
	}
}
