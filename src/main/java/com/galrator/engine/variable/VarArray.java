/*
 * Maps numeric index expressions onto a list of item strings to drive one or more variables.
 * Parsing takes Var children as shared variables from the variable manager, along with their index
 * expressions. Item children become either literal values or @-bearing string-expression values.
 * At the closing tag one Expression per variable is built under the name variable.index. Each
 * index change picks the matching item and sets that variable, and a changed string item refreshes
 * its cached text and re-applies every index.
 */
package com.galrator.engine.variable;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.expression.StringExpression;
import com.galrator.engine.sdk.EngineUtil;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VarArray implements Expression.ExpressionChangeListener, StringExpression.StringExpressionChangeListener {
	public static final String TAG = "VarArray";
	
	private EngineUtil mEngineUtil;
	private String mType;
	private ArrayList<Variable> mVariables;
	/**
	 * Parallel to mVariables: entry i holds the index expression text for variable i.
	 */
	private ArrayList<String> mIndex;
	private ArrayList<String> mItems;
	private ArrayList<Expression> mExpression;
	/**
	 * Parallel to mItems; null marks a literal item, so positions stay aligned.
	 */
	private ArrayList<StringExpression> mStringExpressions;
	
	public VarArray(EngineUtil engineUtil){
		mEngineUtil = engineUtil;
		mVariables = new ArrayList<Variable>();
		mIndex = new ArrayList<String>();
		mItems = new ArrayList<String>();
		mStringExpressions = new ArrayList<StringExpression>();
		mExpression = new ArrayList<Expression>();
	}		
			
	public boolean parseElement(XmlPullParser parser) {
		mType = parser.getAttributeValue(null, "type");
		try {
			int eventType = parser.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_TAG:					
					if (parser.getName().equals("Var")) {
						String name = parser.getAttributeValue(null, "name");
						Variable variable = mEngineUtil.mVariableManager.getVariable(name);
						if (variable == null) {
							variable = new Variable(mEngineUtil, name);
							mEngineUtil.mVariableManager.addVariable(variable);
						}
						// The array's type overwrites the type of a variable that already existed.
						variable.mType = mType;
						mVariables.add(variable);
						mIndex.add(parser.getAttributeValue(null, "index"));
					}
					else if (parser.getName().equals("Item")) {
						String value = parser.getAttributeValue(null, "value");
						// A missing value attribute throws here, and the catch below turns that
						// into a false result.
						if (value.contains("@")) {							
							StringExpression exp = new StringExpression(mEngineUtil, value, this);
							mItems.add(exp.getValue());				
							mStringExpressions.add(exp);
						}
						else {
							mItems.add(value);
							mStringExpressions.add(null);
						}
					}
					break;
					
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("VarArray")) {
						for (int i = 0; i < mVariables.size(); i++) {
							Variable var = mVariables.get(i);
							Expression exp = new Expression(mEngineUtil, var.getName() + ".index", mIndex.get(i), 0, this, false);					
							mExpression.add(exp);
						}
						return true;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException x) {
		} catch (Throwable e) {			
		}
		return false;
	}
	
	public boolean isNumber() {
		return (mType == null || mType.equals("number"));
	}

	@Override
	public void onExpressionChange(String expressionName, float value) {
		// Strips the suffix at the last dot, so clock.hour.index gives clock.hour.
		String name = expressionName.substring(0, expressionName.lastIndexOf('.'));
		for (Variable iter : mVariables) {
			if (iter.getName().equals(name)) {
				// An index of 2.7 with four items truncates to item 2; negative or too-large
				// values leave the variable unchanged.
				if (value >= 0 && value < mItems.size()) {
					iter.setValue(mItems.get((int) value));
					return;
				}
			}
		}
	}
	
	@Override
	public void onStringExpressionChange(String newValue) {
		int index = 0;
		for (StringExpression exp : mStringExpressions) {
			// The first string expression whose current text equals the new value has its cached
			// item replaced at the same position.
			if (exp != null && exp.getValue().equals(newValue)) {
				mItems.remove(index);
				mItems.add(index, newValue);
				break;
			}
			index++;
		}
		
		for (Expression exp : mExpression) {
			onExpressionChange(exp.mName, exp.getValue());			
		}
	}	
}
