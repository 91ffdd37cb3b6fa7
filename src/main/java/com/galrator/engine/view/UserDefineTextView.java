/*
 * Shows a single-line, endlessly scrolling marquee text element whose position, size, opacity and
 * visibility come from Expression objects built out of XML attributes in parseElement. When an
 * expression changes, onExpressionChange maps it onto the view: translation for x and y, a fresh
 * measure for width and height, alpha for opacity and shown or hidden for visibility. onMeasure
 * reads the width and height expressions, so parseElement must succeed before the view is laid
 * out. Visibility triggers change the visibility expression, which then calls back into
 * onExpressionChange.
 */
package com.galrator.engine.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;
import com.galrator.engine.sdk.interfaces.TriggeAble;

import org.xmlpull.v1.XmlPullParser;

/**
 * 
 * 文件说明 ： 用户定制文字
 */
public class UserDefineTextView extends TextView implements Expression.ExpressionChangeListener,ElementViewInterface,TriggeAble{

	public static final String TAG="UserDefineText";
	private  EngineUtil mEngineUtil;
	private String name;
	
	private Expression x;
	private Expression y;
	private Expression width;
	private Expression height;
	private Expression alpha;
	private Expression visibility;
	
	public UserDefineTextView(EngineUtil engineUtil) {
		super(engineUtil.mContext);
		mEngineUtil = engineUtil;
	}
	

	/**
	 * 解析属性：name x y w(width) h(height) alpha visibility size color
	 * 
	 */
	public boolean parseElement(XmlPullParser parser){
		
		try {
			name = parser.getAttributeValue(null, "name");
			
			x = new Expression(mEngineUtil, "x", parser.getAttributeValue(null, "x"), 0, this, true);
			y = new Expression(mEngineUtil, "y", parser.getAttributeValue(null, "y"), 0, this, true);
			
			// The short attribute "w" wins over "width", and "h" over "height" below; a missing
			// attribute passes null to Expression.
			String temp = parser.getAttributeValue(null, "w");
			if(temp == null){
				temp= parser.getAttributeValue(null, "width");
			}
			width = new Expression(mEngineUtil, "width", temp, 0, null, true);
			
			
			temp = parser.getAttributeValue(null, "h");
			if(temp==null){
				temp = parser.getAttributeValue(null, "height");
			}
			height = new Expression(mEngineUtil, "height", temp, 0, null, true);
			// Width and height are created without a listener and get this view as listener here,
			// so their changes also reach onExpressionChange.
			width.setExpressionChangeListener(this);
			height.setExpressionChangeListener(this);
			
			// Alpha is on a 0–255 scale with default 255; onExpressionChange divides by 255, so
			// 128 gives an alpha of about 0.5.
			alpha = new Expression(mEngineUtil, "alpha", parser.getAttributeValue(null, "alpha"), 255, this, false);
			
			visibility = new Expression(mEngineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1, this, false);
			
			String color = parser.getAttributeValue(null, "color");
			// An unparsable colour or size makes Color.parseColor or Float.parseFloat throw; the
			// catch returns false, and the gravity and marquee setup after it is skipped.
			if(color!=null) setTextColor(Color.parseColor(color));
			
			String size = parser.getAttributeValue(null, "size");
			// The size is read as density-independent pixels, so "14" means 14dp.
			if(size!=null) setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(size));
			
			
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			setSingleLine(true);//滚动条得单行，记住了
			setEllipsize(TextUtils.TruncateAt.MARQUEE);// MARQUEE走马灯，必须获取焦点!!!
			setMarqueeRepeatLimit(-1);//无限次
			setFocusable(true);
			
			setFocusableInTouchMode(true);
			
			
			return true;
		} catch (Throwable e) {
			return false;
		}
		
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The parent's measure specs are ignored; the size is the expression values cast to int,
		// so a width of 120.7 gives 120 pixels.
		setMeasuredDimension((int)width.getValue(), (int)height.getValue());
	}
	
	
	
	@Override
	public EngineUtil getEngineUtil() {
		
		return mEngineUtil;
	}

	@Override
	public void startAnimation() {
		
	}

	@Override
	public void stopAnimation() {
		
	}

	@Override
	public void pauseAnimation() {
		
	}

	@Override
	public void setMoveBy(float x, float y) {
		
	}

	@Override
	public void setExtraTranslate(float x, float y) {
		
	}

	@Override
	public void setExtraAlpha(float alpha) {
		
	}

	@Override
	public void setExtraRotation(float degrees) {
		
	}

	@Override
	public void setExtraRotationX(float degrees) {
		
	}

	@Override
	public void setExtraRotationY(float degrees) {
		
	}

	@Override
	public void setSize(int width, int height) {
		
	}

	@Override
	public void setAnimationSize(float width, float height) {
		
	}

	@Override
	public void setSource(String source) {

	}

	@Override
	public void onParentValueChange(String name) {

	}

	@Override
	public void setVisibility(float visibility) {

	}

	@Override
	public void setActive(float active) {

	}

	@Override
	public String getName() {
		
		return name;
	}

	
	/**
	 * visibility属性修改
	 * @param valueString 可取值 true false toggle
	 */
	@Override
	public void onVisibilityTrigge(String valueString) {
		
		// Any string other than true, false or toggle is ignored.
		if(valueString.equals("true")){
			
			visibility.setValue(1);
			
		}else if (valueString.equals("false")){
			
			visibility.setValue(0);
		}else if (valueString.equals("toggle")) {
			
			// Toggle checks for exactly 1, so a value such as 0.5 becomes 1.
			if(visibility.getValue()==1) visibility.setValue(0);
			else visibility.setValue(1);
		}
		
	}

	
	@Override
	public void onAnimationTrigge(String animationID) {
		
		
	}

	
	@Override
	public void onClickableTrigge(String valueString) {
		
		
	}
	@Override
	public void onExpressionChange(String name, float value) {
		
		// The names tested here are the names given to each Expression in parseElement.
		if(name.equals("x")){
			
			setTranslationX(value);
		}else if(name.equals("y")){
			
			setTranslationY(value);
			
		}else if(name.equals("width")){
			
			//强制重绘
			measure(0, 0);
			requestLayout();
		}else if(name.equals("height")){
			//强制重绘
			measure(0, 0);
			requestLayout();
		}else if(name.equals("alpha")){
			
			setAlpha(value/255f);
		}else if(name.equals("visibility")){
			
			// Only exactly 1 shows the view; any other value makes it INVISIBLE, so it still takes
			// up its space.
			if(value==1) setVisibility(VISIBLE);
			else setVisibility(INVISIBLE);
		}
		
		
	}

}
