/*
 * A recursive-descent evaluator: comparison over sum over product over unary, all moving the
 * shared cursor mPos through the text. The constructor registers as a listener for each #name the
 * regex finds, evaluates once and notifies. Each variable change re-evaluates the whole text and
 * notifies only when the result differs. Any parse failure or leftover text yields mDefaultValue,
 * and the engine scale is applied only to results that parsed.
 */
package com.galrator.engine.expression;

import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.variable.VariableChangeListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A numeric expression over the engine's variables: numbers, #name, + - * / %, parentheses, unary
 * minus and the comparisons == != < <= > >= (1 or 0). It listens to every variable it names and
 * tells its listener when its value changes. A null or unparsable expression is its default.
 */
public class Expression implements VariableChangeListener {
	public static final String TAG = "Expression";
	private static final Pattern VARIABLE = Pattern.compile("#([A-Za-z0-9_.]+)");

	public String mName;
	private EngineUtil mEngineUtil;
	private String mExpression;
	private float mDefaultValue;
	private boolean mScale;
	private float mValue;
	private ExpressionChangeListener mListener;
	/**
	 * Parse cursor shared by all the parse methods; evaluate resets it and is synchronized so two
	 * evaluations never move it at once.
	 */
	private int mPos;

	public interface ExpressionChangeListener {
		void onExpressionChange(String name, float value);
	}

	public Expression(EngineUtil engineUtil, String name, String expression, float defaultValue,
			ExpressionChangeListener listener, boolean scale) {
		mEngineUtil = engineUtil;
		mName = name;
		mExpression = expression;
		mDefaultValue = defaultValue;
		mListener = listener;
		mScale = scale;
		if (expression != null) {
			Matcher matcher = VARIABLE.matcher(expression);
			while (matcher.find()) {
				mEngineUtil.addVariableChangeListener(matcher.group(1), this);
			}
		}
		// The listener hears the first value even when it is only the default.
		mValue = evaluate();
		if (mListener != null) {
			mListener.onExpressionChange(mName, mValue);
		}
	}

	public void setExpressionChangeListener(ExpressionChangeListener listener) {
		mListener = listener;
	}

	public float getValue() {
		return mValue;
	}

	/**
	 * Sets the value as it is, without scaling, until the next re-evaluation.
	 */
	public void setValue(float value) {
		// Float comparison: a NaN result never equals the stored one, so it notifies on every set.
		if (value != mValue) {
			mValue = value;
			if (mListener != null) {
				mListener.onExpressionChange(mName, mValue);
			}
		}
	}

	/**
	 * Any call re-evaluates; (null, null) is used to force it.
	 */
	@Override
	public void onVariableChange(String name, String value) {
		setValue(evaluate());
	}

	private synchronized float evaluate() {
		if (mExpression == null) {
			return mDefaultValue;
		}
		try {
			mPos = 0;
			float value = parseComparison();
			skipSpaces();
			// Leftover text gives the default, e.g. "1 2" parses 1 and stops before "2".
			if (mPos != mExpression.length()) {
				return mDefaultValue;
			}
			// The default is returned unscaled. Example: "#x*2" with x = 3 and a scale of 1.5
			// gives 9.
			return mScale ? value * mEngineUtil.mScale : value;
		} catch (Exception e) {
			return mDefaultValue;
		}
	}

	private float parseComparison() {
		float left = parseSum();
		// Two-character operators are tried first so "<=" is not read as "<". Only one comparison
		// is taken: "1<2<3" leaves "<3" unread, which gives the default.
		String[] operators = { "==", "!=", "<=", ">=", "<", ">" };
		for (String operator : operators) {
			if (accept(operator)) {
				float right = parseSum();
				boolean result;
				if (operator.equals("==")) {
					result = left == right;
				} else if (operator.equals("!=")) {
					result = left != right;
				} else if (operator.equals("<=")) {
					result = left <= right;
				} else if (operator.equals(">=")) {
					result = left >= right;
				} else if (operator.equals("<")) {
					result = left < right;
				} else {
					result = left > right;
				}
				return result ? 1 : 0;
			}
		}
		return left;
	}

	/**
	 * Left-associative: "8-3-2" is (8-3)-2 = 3.
	 */
	private float parseSum() {
		float value = parseProduct();
		while (true) {
			if (accept("+")) {
				value += parseProduct();
			} else if (accept("-")) {
				value -= parseProduct();
			} else {
				return value;
			}
		}
	}

	private float parseProduct() {
		float value = parseUnary();
		while (true) {
			if (accept("*")) {
				value *= parseUnary();
			} else if (accept("/")) {
				// Float division, so "1/0" gives Infinity rather than an exception, and "0/0"
				// gives NaN.
				value /= parseUnary();
			} else if (accept("%")) {
				value %= parseUnary();
			} else {
				return value;
			}
		}
	}

	private float parseUnary() {
		if (accept("-")) {
			// Recursion allows repeated signs: "--2" is 2.
			return -parseUnary();
		}
		if (accept("(")) {
			float value = parseComparison();
			if (!accept(")")) {
				throw new IllegalArgumentException(mExpression);
			}
			return value;
		}
		// An unset or non-numeric variable reads as 0 here, not as the default.
		if (accept("#")) {
			int start = mPos;
			while (mPos < mExpression.length() && isNameChar(mExpression.charAt(mPos))) {
				mPos++;
			}
			try {
				return Float.parseFloat(mEngineUtil.mVariableManager.getValue(mExpression.substring(start, mPos)));
			} catch (Exception e) {
				return 0;
			}
		}
		int start = mPos;
		while (mPos < mExpression.length()
				&& (Character.isDigit(mExpression.charAt(mPos)) || mExpression.charAt(mPos) == '.')) {
			mPos++;
		}
		// Only digits and dots are read, with no exponent; an empty run or text like "1.2.3" makes
		// parseFloat throw, which gives the default.
		return Float.parseFloat(mExpression.substring(start, mPos));
	}

	private boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.';
	}

	private void skipSpaces() {
		while (mPos < mExpression.length() && Character.isWhitespace(mExpression.charAt(mPos))) {
			mPos++;
		}
	}

	/**
	 * Whitespace is skipped before every token; trailing whitespace is skipped by evaluate before
	 * its end check.
	 */
	private boolean accept(String token) {
		skipSpaces();
		if (mExpression.startsWith(token, mPos)) {
			mPos += token.length();
			return true;
		}
		return false;
	}
}
