/*
 * Holds one named engine value as a string and propagates its changes. parseElement reads the
 * type, threshold, expression and persist attributes and restores a persisted value. It then
 * collects VariableAnimation and Trigger children until the closing Var tag. Every accepted
 * setValue, whether from code, a bound Expression or a StringExpression, saves persisted values,
 * notifies the registered listeners and may fire the triggers.
 */
package com.galrator.engine.variable;

import com.galrator.engine.animation.Animation;
import com.galrator.engine.animation.VariableAnimation;
import com.galrator.engine.command.Trigger;
import com.galrator.engine.expression.Expression;
import com.galrator.engine.expression.StringExpression;
import com.galrator.engine.sdk.EngineUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Variable implements Expression.ExpressionChangeListener, StringExpression.StringExpressionChangeListener{
	public static final String TAG = "Var";

	private EngineUtil mEngineUtil;
	private ArrayList<VariableChangeListener> mVariableChangeListener;
	
	private String mName;
	private String mValue;
	public String mType;
	/**
	 * Compared against the string true; the variable point_count starts persisted without any
	 * attribute.
	 */
	public String mPersist = "false";
	private float mThreshold;
	private ArrayList<Animation> mAnimation;
	private ArrayList<Trigger> mTriggers;	
	
	public Variable(EngineUtil engineUtil, String name){
		mEngineUtil = engineUtil;
		mName = name;
		mVariableChangeListener = new ArrayList<VariableChangeListener>();
		mAnimation = new ArrayList<Animation>();
		if (name.equals("point_count")) {
			mPersist = "true";
		}
	}		
			
	public boolean parseElement(XmlPullParser parser) {
		mType = parser.getAttributeValue(null, "type");
		String v = parser.getAttributeValue(null, "threshold");
		if (v != null) {
			mThreshold = Float.parseFloat(v);
			// mTriggers is created when a threshold or a Trigger is given; setValue fires triggers
			// only while it is non-null. Without a threshold every numeric change fires.
			mTriggers = new ArrayList<Trigger>();
		}
				
		v = parser.getAttributeValue(null, "expression");
		if (v != null) {
			if (isNumber()) {
				// The expression reports under this variable's name, and its changes arrive
				// through onExpressionChange or onStringExpressionChange into setValue.
				new Expression(mEngineUtil, mName, v, 0, this, false);
			}
			else {
				new StringExpression(mEngineUtil, v, this);
			}
		}
		
		v = parser.getAttributeValue(null, "persist");
		if (v != null) {
			mPersist = v;
		}
		
		// Persist is settled before this restore; the restored value passes through setValue, so
		// it is written back and current listeners are told.
		if (mPersist.equals("true")) {
			String value = mEngineUtil.getValueFromFile(mName);
			if (value != null) {
				setValue(value);
			}
		}

		try {
			int eventType = parser.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_TAG:					
					if (parser.getName().equals("VariableAnimation")) {
						VariableAnimation animation = new VariableAnimation(mEngineUtil, this);
						if (animation.parseElement(parser)) {
							mEngineUtil.mAnimationManager.addAnimation(animation);
							mAnimation.add(animation);
						}
					}
					else if (parser.getName().equals("Trigger")) {
						Trigger trigger = new Trigger(mEngineUtil);
						if (trigger.parseElement(parser, "Trigger")) {
							if (mTriggers == null) {
								mTriggers = new ArrayList<Trigger>();
							}
							mTriggers.add(trigger);
						}
					}
					break;
				
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("Var")) {
						return true;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException x) {
		} catch (IOException e) {			
		}
		
		return false;
	}
	
	public boolean isNumber() {
		return (mType == null || mType.equals("number"));
	}
	
	public void addVariableChangeListener(VariableChangeListener variableChangeListener) {
		// A listener added twice is kept once.
		if (!mVariableChangeListener.contains(variableChangeListener)) {
			mVariableChangeListener.add(variableChangeListener);
		}
	}
	
	public void removeVariableChangeListener(VariableChangeListener variableChangeListener) {
		mVariableChangeListener.remove(variableChangeListener);
	}
	
	public void setValue(String v){
		// Unchanged values are ignored, so repeated expression results cause no notifications; the
		// first value, set while mValue is null, always passes.
		if (mValue != null && mValue.equals(v)) {
			return;
		}
		String oldValue= mValue;
		mValue = v;		
		if (mPersist.equals("true")) {
			mEngineUtil.saveValueToFile(mName, v);
		}
		
		for(VariableChangeListener listener:mVariableChangeListener){
			listener.onVariableChange(mName, v);
		}
		
		try {
			// The first set has a null old value, and non-numeric values fail to parse; both throw
			// and skip the triggers. With threshold 5, a change from 10 to 14.9 differs by 4.9 and
			// fires nothing, while 10 to 15 fires every trigger.
			if (mTriggers != null && Math.abs(Float.parseFloat(oldValue) - Float.parseFloat(v)) >= mThreshold) {
				for (Trigger trigger : mTriggers) {
					trigger.onTrigger();
				}
			}
		} catch (Exception x) { 
		}
	}
	
	public String getValue() {
		return mValue;
	}
	
	public String getName() {
		return mName;
	}

	@Override
	public void onExpressionChange(String expressionName, float value) {
		// Float concatenation yields text such as 3.0 for a value of 3.
		setValue("" + value);
	}

	@Override
	public void onStringExpressionChange(String newValue) {
		setValue(newValue);
	}	
}
