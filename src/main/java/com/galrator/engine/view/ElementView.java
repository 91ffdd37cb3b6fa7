/*
 * parseBaseElement builds one Expression per property and registers this view as their listener.
 * Each change comes back through onExpressionChange and is routed by property name to apply, which
 * merges the view's own value with the parent group's value, the extras that animations set and
 * the move offset. parseBaseElement must run before setParentGroup or any setter, because apply
 * dereferences the expressions. Visibility also drives the animations: they start when the
 * combined visibility is non-zero and stop when it is zero.
 */
package com.galrator.engine.view;

import android.graphics.Rect;
import android.widget.FrameLayout;

import com.galrator.engine.animation.AlphaAnimation;
import com.galrator.engine.animation.Animation;
import com.galrator.engine.animation.PositionAnimation;
import com.galrator.engine.animation.RotationAnimation;
import com.galrator.engine.animation.SizeAnimation;
import com.galrator.engine.animation.SourcesAnimation;
import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;
import com.galrator.engine.sdk.interfaces.TriggeAble;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the element views. Its own expressions, the parent group's values, the animation extras
 * and the move offsets combine as in GroupElementView; the result is the view's translation,
 * alpha, rotation and visibility. The view is laid out at (0,0) with its width and height.
 */
public class ElementView extends FrameLayout implements ElementViewInterface, TriggeAble,
		Expression.ExpressionChangeListener {

	public static final String TAG = "ElementView";
	protected EngineUtil mEngineUtil;
	protected String name;
	protected Expression x;
	protected Expression y;
	protected Expression width;
	protected Expression height;
	protected Expression alpha;
	protected Expression rotation;
	protected Expression pivotX;
	protected Expression pivotY;
	protected Expression visibility;
	/**
	 * Always (0,0,width,height), rebuilt when width or height is applied.
	 */
	protected Rect mShowRect;
	protected GroupElementView mParentGroup;
	protected ArrayList<Animation> mAnimation;
	protected float mMoveX;
	protected float mMoveY;
	protected float mExtraX;
	protected float mExtraY;
	/**
	 * Uses a 0..255 scale, where 255 leaves the alpha unchanged.
	 */
	protected float mExtraAlpha = 255;
	protected float mExtraRotation;
	protected float mExtraRotationX;
	protected float mExtraRotationY;
	/**
	 * A multiplier on visibility, so zero hides the view whatever the visibility expression says.
	 */
	protected float mActive = 1;

	public ElementView(EngineUtil engineUtil) {
		super(engineUtil.mContext);
		mEngineUtil = engineUtil;
		mShowRect = new Rect();
		mAnimation = new ArrayList<Animation>();
		// A FrameLayout skips draw() otherwise, and the subclasses draw there.
		setWillNotDraw(false);
	}

	/**
	 * Reads name x y w|width h|height alpha rotation|angle pivotX pivotY visibility active. The
	 * listeners are attached once all exist, and every property is then applied.
	 */
	public void parseBaseElement(XmlPullParser parser) {
		name = parser.getAttributeValue(null, "name");
		x = new Expression(mEngineUtil, "x", parser.getAttributeValue(null, "x"), 0, null, true);
		y = new Expression(mEngineUtil, "y", parser.getAttributeValue(null, "y"), 0, null, true);
		String temp = parser.getAttributeValue(null, "w");
		if (temp == null)
			temp = parser.getAttributeValue(null, "width");
		width = new Expression(mEngineUtil, "width", temp, 0, null, true);
		temp = parser.getAttributeValue(null, "h");
		if (temp == null)
			temp = parser.getAttributeValue(null, "height");
		height = new Expression(mEngineUtil, "height", temp, 0, null, true);
		// Alpha uses 0..255 with a default of 255, and visibility defaults to 1.
		alpha = new Expression(mEngineUtil, "alpha", parser.getAttributeValue(null, "alpha"), 255, null, false);
		temp = parser.getAttributeValue(null, "rotation");
		if (temp == null)
			temp = parser.getAttributeValue(null, "angle");
		rotation = new Expression(mEngineUtil, "rotation", temp, 0, null, false);
		pivotX = new Expression(mEngineUtil, "pivotX", parser.getAttributeValue(null, "pivotX"), 0, null, true);
		pivotY = new Expression(mEngineUtil, "pivotY", parser.getAttributeValue(null, "pivotY"), 0, null, true);
		visibility = new Expression(mEngineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1, null, false);
		// This is evaluated once and gets no listener, so later changes arrive only through
		// setActive.
		mActive = new Expression(mEngineUtil, "active", parser.getAttributeValue(null, "active"), 1, null, false).getValue();

		// Listeners are attached only after all expressions exist, because a callback reaches
		// apply, which reads other expressions (width and height are applied together).
		for (Expression expression : getExpressions()) {
			expression.setExpressionChangeListener(this);
		}
		applyAll();
	}

	private Expression[] getExpressions() {
		return new Expression[] { x, y, width, height, alpha, rotation, pivotX, pivotY, visibility };
	}

	/**
	 * Reads the animations up to the END_TAG endTag, or up to a Mask START_TAG, which
	 * ImageElementView parses next.
	 */
	public boolean parseAnimation(XmlPullParser parser, String endTag) {
		try {
			int eventType = parser.next();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					Animation anim = null;
					// Returns without consuming the Mask tag, so the parser is left on it for the
					// caller.
					if (tag.equals(ImageMask.TAG)) {
						return true;
					} else if (tag.equals(PositionAnimation.TAG)) {
						PositionAnimation position = new PositionAnimation(this);
						anim = position.parseElement(parser) ? position : null;
					} else if (tag.equals(AlphaAnimation.TAG)) {
						AlphaAnimation alphaAnimation = new AlphaAnimation(this);
						anim = alphaAnimation.parseElement(parser) ? alphaAnimation : null;
					} else if (tag.equals(RotationAnimation.TAG)) {
						RotationAnimation rotationAnimation = new RotationAnimation(this);
						anim = rotationAnimation.parseElement(parser) ? rotationAnimation : null;
					} else if (tag.equals(SizeAnimation.TAG)) {
						SizeAnimation size = new SizeAnimation(this);
						anim = size.parseElement(parser) ? size : null;
					} else if (tag.equals(SourcesAnimation.TAG) && this instanceof ImageElementView) {
						SourcesAnimation sources = new SourcesAnimation((ImageElementView) this);
						anim = sources.parseElement(parser) ? sources : null;
					}
					// A failed parse yields null and is dropped. Each animation goes to the
					// engine's list and to mAnimation, the list that start, stop and pause walk.
					if (anim != null) {
						mEngineUtil.addAnimation(anim);
						mAnimation.add(anim);
					}
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(endTag)) {
					return true;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any exception ends parsing with false, but animations already added stay registered.
			return false;
		}
	}

	/**
	 * Joins the group and, unless the view draws into a VirtualScreen (its tag), the engine view,
	 * so the screen keeps the document order.
	 */
	public void setParentGroup(GroupElementView group) {
		mParentGroup = group;
		mParentGroup.addElementViewInterface(this);
		if (getTag() == null) {
			mEngineUtil.mEngineView.addElementView(this);
		}
		// Applied again because every combined value now includes the parent group's values.
		applyAll();
	}

	private void applyAll() {
		for (Expression expression : getExpressions()) {
			apply(expression.mName);
		}
		// The X and Y rotations have no expressions and are applied by name; applying either one
		// sets both.
		apply("rotationX");
		apply("rotationY");
	}

	/**
	 * Shows the combined value of one property.
	 */
	protected void apply(String property) {
		if (property.equals("x")) {
			float parentX = mParentGroup != null ? mParentGroup.getX() : 0;
			// For example, x 10, parent 20, extra 5 and move 3 give a translationX of 38.
			setTranslationX(x.getValue() + parentX + mExtraX + mMoveX);
		} else if (property.equals("y")) {
			float parentY = mParentGroup != null ? mParentGroup.getY() : 0;
			setTranslationY(y.getValue() + parentY + mExtraY + mMoveY);
		} else if (property.equals("width") || property.equals("height")) {
			// The int casts truncate, so a width of 12.7 becomes 12. requestLayout makes onMeasure
			// pick up the new size.
			mShowRect.set(0, 0, (int) width.getValue(), (int) height.getValue());
			requestLayout();
		} else if (property.equals("alpha")) {
			float parentAlpha = mParentGroup != null ? mParentGroup.getAlpha() / 255 : 1;
			// The own alpha (0..255) is scaled by the parent and extra factors, rounded, then
			// divided by 255 for View's 0..1 range. For example, alpha 200, parent factor 1 and
			// extra 128 give 200*128/255 = 100.4, which becomes 100 and then 0.392.
			setAlpha((int) (alpha.getValue() * parentAlpha * mExtraAlpha / 255 + 0.5f) / 255f);
		} else if (property.equals("rotation")) {
			float parentRotation = mParentGroup != null ? mParentGroup.getRotation() : 0;
			setRotation(rotation.getValue() + parentRotation + mExtraRotation);
		} else if (property.equals("rotationX") || property.equals("rotationY")) {
			float parentRotationX = mParentGroup != null ? mParentGroup.getRotationX() : 0;
			float parentRotationY = mParentGroup != null ? mParentGroup.getRotationY() : 0;
			setRotationX(parentRotationX + mExtraRotationX);
			setRotationY(parentRotationY + mExtraRotationY);
		} else if (property.equals("pivotX")) {
			setPivotX(pivotX.getValue());
		} else if (property.equals("pivotY")) {
			setPivotY(pivotY.getValue());
		} else if (property.equals("visibility")) {
			float parentVisibility = mParentGroup != null ? mParentGroup.getVisibility() : 1;
			// Any zero factor hides the view. INVISIBLE keeps its layout, and startAnimation is
			// called again each time visibility is applied while the view is visible.
			if (visibility.getValue() * parentVisibility * mActive != 0) {
				setVisibility(VISIBLE);
				startAnimation();
			} else {
				setVisibility(INVISIBLE);
				stopAnimation();
			}
		}
		// This goes through the override below, so a view drawing into a VirtualScreen redraws
		// that screen.
		invalidate();
	}

	/**
	 * Takes value as the property's new value; Command sets target.property through this.
	 */
	@Override
	public void onExpressionChange(String property, float value) {
		// The property is matched against each expression's mName. Unknown names, "active" and the
		// X and Y rotations do nothing here.
		for (Expression expression : getExpressions()) {
			if (expression != null && expression.mName.equals(property)) {
				// setValue calls back here when the value changes.
				if (expression.getValue() != value) {
					expression.setValue(value);
				} else {
					// An unchanged value is still applied, so the view is refreshed.
					apply(property);
				}
				return;
			}
		}
	}

	/**
	 * A view drawing into a VirtualScreen redraws that screen instead.
	 */
	@Override
	public void invalidate() {
		if (getTag() instanceof VirtualScreen) {
			((VirtualScreen) getTag()).invalidate();
		} else {
			super.invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view's own truncated width and height are forced as EXACTLY, whatever the parent
		// asks for.
		super.onMeasure(MeasureSpec.makeMeasureSpec((int) width.getValue(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) height.getValue(), MeasureSpec.EXACTLY));
	}

	public float getWidthValue() {
		return width.getValue();
	}

	public float getHeightValue() {
		return height.getValue();
	}

	@Override
	public EngineUtil getEngineUtil() {
		return mEngineUtil;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void startAnimation() {
		for (Animation anim : mAnimation)
			anim.start();
	}

	@Override
	public void stopAnimation() {
		for (Animation anim : mAnimation)
			anim.stop();
	}

	@Override
	public void pauseAnimation() {
		for (Animation anim : mAnimation)
			anim.pause();
	}

	@Override
	public void setMoveBy(float dx, float dy) {
		// The offsets are replaced, not added to.
		mMoveX = dx;
		mMoveY = dy;
		apply("x");
		apply("y");
	}

	@Override
	public void setExtraTranslate(float x, float y) {
		mExtraX = x;
		mExtraY = y;
		apply("x");
		apply("y");
	}

	@Override
	public void setExtraAlpha(float extraAlpha) {
		mExtraAlpha = extraAlpha;
		apply("alpha");
	}

	@Override
	public void setExtraRotation(float extraRotation) {
		mExtraRotation = extraRotation;
		apply("rotation");
	}

	@Override
	public void setExtraRotationX(float extraRotationX) {
		mExtraRotationX = extraRotationX;
		apply("rotationX");
	}

	@Override
	public void setExtraRotationY(float extraRotationY) {
		mExtraRotationY = extraRotationY;
		apply("rotationY");
	}

	@Override
	public void setSize(int width, int height) {
		// Each setValue that changes a value calls back into onExpressionChange, so width and
		// height are applied there.
		this.width.setValue(width);
		this.height.setValue(height);
	}

	@Override
	public void setAnimationSize(float width, float height) {
		// The fractional parts are truncated.
		setSize((int) width, (int) height);
	}

	@Override
	public void setSource(String source) {
	}

	@Override
	public void onParentValueChange(String name) {
		// The parent passes the name of the property it changed, one of the names apply knows.
		apply(name);
	}

	@Override
	public void setVisibility(float visibility) {
		// This float overload goes through the visibility expression. apply calls
		// View.setVisibility(int) with VISIBLE or INVISIBLE.
		this.visibility.setValue(visibility);
	}

	@Override
	public void setActive(float active) {
		// This leaves the visibility expression unchanged and recomputes only the combined result.
		mActive = active;
		apply("visibility");
	}

	@Override
	public void onVisibilityTrigge(String visibility) {
		// For toggle, only exactly 1 counts as shown, so a visibility of 0.5 toggles to 1.
		if (visibility.equals("true"))
			setVisibility(1f);
		else if (visibility.equals("false"))
			setVisibility(0f);
		else if (visibility.equals("toggle"))
			setVisibility(this.visibility.getValue() == 1 ? 0f : 1f);
	}

	@Override
	public void onAnimationTrigge(String anim) {
		// Other strings are ignored.
		if (anim.equals("play"))
			startAnimation();
		else if (anim.equals("stop"))
			stopAnimation();
	}

	@Override
	public void onClickableTrigge(String clickable) {
	}
}
