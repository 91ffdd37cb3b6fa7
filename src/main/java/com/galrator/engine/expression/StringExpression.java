/*
 * Replaces each @name in a text with the current value of that variable. The constructor registers
 * for every name it finds, builds the text and notifies; each later variable change rebuilds the
 * whole text and notifies only when it differs. A null text is treated as empty.
 */
package com.galrator.engine.expression;

import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.variable.VariableChangeListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text in which each @name is replaced by that variable's value, empty while it is unset. The
 * listener hears the text from the constructor and again on every change.
 */
public class StringExpression implements VariableChangeListener {
	public static final String TAG = "StringExpression";
	private static final Pattern VARIABLE = Pattern.compile("@([A-Za-z0-9_]+)");

	private EngineUtil mEngineUtil;
	private String mText;
	private String mValue;
	private StringExpressionChangeListener mListener;

	public interface StringExpressionChangeListener {
		void onStringExpressionChange(String newValue);
	}

	public StringExpression(EngineUtil engineUtil, String text, StringExpressionChangeListener listener) {
		mEngineUtil = engineUtil;
		mText = text == null ? "" : text;
		mListener = listener;
		Matcher matcher = VARIABLE.matcher(mText);
		while (matcher.find()) {
			mEngineUtil.addVariableChangeListener(matcher.group(1), this);
		}
		mValue = evaluate();
		if (mListener != null) {
			mListener.onStringExpressionChange(mValue);
		}
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public void onVariableChange(String name, String value) {
		String newValue = evaluate();
		// evaluate always returns a string, so mValue is never null here.
		if (!newValue.equals(mValue)) {
			mValue = newValue;
			if (mListener != null) {
				mListener.onStringExpressionChange(mValue);
			}
		}
	}

	private String evaluate() {
		Matcher matcher = VARIABLE.matcher(mText);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = mEngineUtil.mVariableManager.getValue(matcher.group(1));
			// quoteReplacement makes a $ or \ in a value come through as it is instead of being
			// read as a group reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		// Adds the text after the last match; with no @name the whole text is copied.
		matcher.appendTail(result);
		return result.toString();
	}
}
