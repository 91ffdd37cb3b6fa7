/*
 * Builds a container element from XML and passes its values down to the elements inside it.
 * parseElement reads the group's own attributes into expressions, then creates each nested element
 * by tag, parses it, links it with setParentGroup and registers named ones with the engine.
 * Sliders, buttons and animations go to separate lists. A child's final position, alpha, rotation
 * and visibility combine its own values with this group's getters, which recurse up through
 * mParentGroup. When a group value changes, onExpressionChange tells every child to re-read, moves
 * buttons, and starts or stops animations as the combined visibility turns on or off.
 */
package com.galrator.engine.view;

import com.galrator.engine.animation.AlphaAnimation;
import com.galrator.engine.animation.Animation;
import com.galrator.engine.animation.PositionAnimation;
import com.galrator.engine.animation.RotationAnimation;
import com.galrator.engine.command.Button;
import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;
import com.galrator.engine.sdk.interfaces.TriggeAble;
import com.galrator.engine.unlock.Slider;
import com.galrator.engine.unlock.SliderEx;
import com.galrator.engine.unlock.Unlocker;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupElementView implements Expression.ExpressionChangeListener, ElementViewInterface, TriggeAble {

	public static final String TAG = "Group";
	protected String name;
	protected EngineUtil mEngineUtil;
	/**
	 * Elements told through onParentValueChange whenever a value of this group changes; filled
	 * through addElementViewInterface, which a nested group's setParentGroup calls.
	 */
	protected ArrayList<ElementViewInterface> mChilds;
	
	protected Expression x;
	protected Expression y;
	protected Expression alpha;
	protected Expression rotation;
	protected Expression rotationX;
	protected Expression rotationY;
	protected Expression visibility;
	/**
	 * Offset set by setMoveBy; it is added to x and y together with mExtraX and mExtraY, so the
	 * two kinds of offset sum rather than replace each other.
	 */
	protected float mMoveX;
	protected float mMoveY;
	protected float mExtraX;
	protected float mExtraY;
	/**
	 * Extra values from the setExtra methods; each is added to the matching expression, except
	 * mExtraAlpha, which scales alpha as a factor out of 255.
	 */
	protected float mExtraAlpha;
	protected float mExtraRotation;
	protected float mExtraRotationX;
	protected float mExtraRotationY;
	/**
	 * Animations declared inside this group; started when the combined visibility is non-zero and
	 * stopped when it is zero.
	 */
	protected ArrayList<Animation> mAnimation;
	/**
	 * Slider, SliderEx and Unlocker elements declared here; they only hear about visibility, as
	 * "true" or "false".
	 */
	protected ArrayList<Slider> mSlider;
	/**
	 * Buttons told about position changes through onPosChange; filled through addButton, since
	 * parseElement itself does not add buttons here.
	 */
	protected ArrayList<Button> mButtons;
	protected float mActive;
	protected GroupElementView mParentGroup;
	/**
	 * Handed to nested views and groups through setTag; sliders, buttons and animations parsed
	 * here do not receive it.
	 */
	protected Object mTag;
	
	public GroupElementView(EngineUtil engineUtil) {
		mEngineUtil = engineUtil;
		mChilds = new ArrayList<ElementViewInterface>();
		// 255 makes the extra alpha a neutral factor in getAlpha, which divides it by 255.
		mExtraAlpha = 255;
		mAnimation = new ArrayList<Animation>();
		
		mSlider = new ArrayList<Slider>();
		mButtons = new ArrayList<Button>();
	}
	
	/**
	 * Links this group under a parent and replays every value through onParentValueChange, which
	 * also refreshes buttons and restarts or stops animations and sliders for the current combined
	 * visibility.
	 */
	public void setParentGroup(GroupElementView group){
		mParentGroup = group;
		mParentGroup.addElementViewInterface(this);
		// The children were parsed before this group joined, so they show the parent's values now.
		for (String exp : new String[] { "x", "y", "alpha", "rotation", "rotationX", "rotationY", "visibility" })
			onParentValueChange(exp);
	}
	
	public void addElementViewInterface(ElementViewInterface childInterface){
		mChilds.add(childInterface);
	}
	
	public void addButton(Button button){
		mButtons.add(button);
	}
	
	/**
	 * Reads events until the END_TAG named endTag and returns true there, after onParseEnd().
	 * Returns false when parsing throws before it.
	 */
	public boolean parseElement(XmlPullParser parser, String endTag){
		try {
			name = parser.getAttributeValue(null, "name");
			x = new Expression(mEngineUtil, "x", parser.getAttributeValue(null, "x"), 0, null, true);
			y = new Expression(mEngineUtil, "y", parser.getAttributeValue(null, "y"), 0, null, true);
			
			alpha = new Expression(mEngineUtil, "alpha", parser.getAttributeValue(null, "alpha"), 255, null, false);
			// rotation falls back to the angle attribute; when both are present, rotation wins.
			String temp = parser.getAttributeValue(null, "rotation");
			if (temp == null)
				temp = parser.getAttributeValue(null, "angle");
			rotation = new Expression(mEngineUtil, "rotation", temp, 0, null, false);
			rotationX = new Expression(mEngineUtil, "rotationX", parser.getAttributeValue(null, "rotationX"), 0, null, false);
			rotationY = new Expression(mEngineUtil, "rotationY", parser.getAttributeValue(null, "rotationY"), 0, null, false);
			// active is evaluated once and only its number kept, so mActive changes afterwards
			// only through setActive.
			mActive = new Expression(mEngineUtil, "active", parser.getAttributeValue(null, "active"), 1, null, false).getValue();
			
			visibility = new Expression(mEngineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1, null, false);

			// Each nested element is parsed by its own parseElement with its tag as end tag, and
			// this loop continues from wherever that call returns.
			int eventType = parser.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// create and parse the child element matching the tag
					if (parser.getName().equals(
							ImageElementView.TAG)) {
						ImageElementView imageElementView = new ImageElementView(
								mEngineUtil);
						// A child that fails to parse is dropped: it gets no tag, no parent and no
						// name entry.
						if (imageElementView.parseElement(parser,
								ImageElementView.TAG)) {
							imageElementView.setTag(mTag);
							imageElementView.setParentGroup(this);
							if (imageElementView.getName() != null){
								mEngineUtil.mTriggeAbles.put(
										imageElementView.getName(), imageElementView);
							}
						}
					} else if (parser.getName().equals(
							"Frame")) {
						FrameElementView frameElementView = new FrameElementView(
								mEngineUtil);
						if (frameElementView.parseElement(parser,
								"Frame")) {
							frameElementView.setTag(mTag);
							frameElementView.setParentGroup(this);
							if (frameElementView.getName() != null){
								mEngineUtil.mTriggeAbles.put(
										frameElementView.getName(), frameElementView);
							}
						}
					} else if (parser.getName().equals(
							"SourceImage")) {
						SourceImageElementView sourceImageElementView = new SourceImageElementView(
								mEngineUtil);
						if (sourceImageElementView.parseElement(parser,
								"SourceImage")) {
							sourceImageElementView.setTag(mTag);
							sourceImageElementView.setParentGroup(this);
							if (sourceImageElementView.getName() != null){
								mEngineUtil.mTriggeAbles.put(
										sourceImageElementView.getName(), sourceImageElementView);
							}
						}
					} else if (parser.getName().equals(
									"Text")) {
						TextElementView textElementView = new TextElementView(
								mEngineUtil);
						if (textElementView.parseElement(parser,
								"Text")) {
							textElementView.setTag(mTag);
							textElementView.setParentGroup(this);
							if (textElementView.getName() != null)
								mEngineUtil.mTriggeAbles.put(textElementView.getName(),
										textElementView);
						}
					} else if (parser.getName().equals(
							"Time")) {
				
						TimeView timeView = new TimeView(mEngineUtil);
						if (timeView.parseElement(parser,
								"Time")) {
							timeView.setTag(mTag);
							timeView.setParentGroup(this);
							if (timeView.getName() != null)
								mEngineUtil.mTriggeAbles.put(timeView.getName(),
										timeView);
						}
					} else if (parser.getName().equals(
							"DateTime")) {
						
						DateTimeView dateTimeView = new DateTimeView(mEngineUtil);
						if (dateTimeView.parseElement(parser,
								"DateTime")) {
							dateTimeView.setTag(mTag);
							dateTimeView.setParentGroup(this);
							if (dateTimeView.getName() != null)
								mEngineUtil.mTriggeAbles.put(dateTimeView.getName(),
										dateTimeView);
						}
					} else if (parser.getName().equals(
									"ImageNumber")) {
						ImageNumber imageNumber = new ImageNumber(mEngineUtil);
						if (imageNumber.parseElement(parser,
								"ImageNumber")) {
							imageNumber.setTag(mTag);
							imageNumber.setParentGroup(this);
							if (imageNumber.getName() != null)
								mEngineUtil.mTriggeAbles.put(imageNumber.getName(),
										imageNumber);
						}
					} else if (parser.getName().equals(
									"Wallpaper")) {
								// Wallpaper is linked like the other views but never registered by
								// name.
								Wallpaper wallpaper = new Wallpaper(mEngineUtil);
								if (wallpaper.parseElement(parser, "Wallpaper")) {
									wallpaper.setTag(mTag);
									wallpaper.setParentGroup(this);
								}
					}else if (parser.getName().equals("Slider")) {
						// Sliders are not added to mChilds. They go to the click list and mSlider,
						// so they receive visibility changes (a parent's too) but no other value changes.
						Slider slider = new Slider(mEngineUtil);
						if (slider.parseElement(parser, "Slider")) {
							mEngineUtil.mClickAbles.add(slider);
							if (slider.getName() != null){
								mEngineUtil.mTriggeAbles.put(slider.getName(), slider);
							}
							mSlider.add(slider);
						}
					}else if (parser.getName().equals("SliderEx")) {
						SliderEx slider = new SliderEx(mEngineUtil);
						if (slider.parseElement(parser, "SliderEx")) {
							mEngineUtil.mClickAbles.add(slider);
							if (slider.getName() != null){
								mEngineUtil.mTriggeAbles.put(slider.getName(), slider);
							}
							mSlider.add(slider);
						}
					}else if (parser.getName().equals("Unlocker")) {
						Unlocker slider = new Unlocker(mEngineUtil);
						if (slider.parseElement(parser, "Unlocker")) {
							mEngineUtil.mClickAbles.add(slider);
							if (slider.getName() != null){
								mEngineUtil.mTriggeAbles.put(slider.getName(), slider);
							}
							mSlider.add(slider);
						}
					}else if (parser.getName().equals("Button")) {
						Button button = new Button(mEngineUtil);
						// setGroupElementView runs before parseElement, so the group is already
						// known to the button while it parses.
						button.setGroupElementView(this);
						if (button.parseElement(parser, "Button")) {
							mEngineUtil.mClickAbles.add(button);
							if (button.getName() != null){
								mEngineUtil.mTriggeAbles.put(button.getName(), button);
							}
						}
					}else if (parser.getName().equals(TAG)) {
						GroupElementView group = new GroupElementView(mEngineUtil);
						// setTag comes before parseElement here because the nested group hands its
						// mTag to its own children while parsing; the views above receive their
						// tag only after parsing.
						group.setTag(mTag);
						if (group.parseElement(parser,
								TAG)) {
							group.setParentGroup(this);
							if (group.getName() != null){
								mEngineUtil.mTriggeAbles.put(group.getName(),
										group);
							}
						}
					} else {
						// Variables, binders, music, pull-down panels, videos and the like.
						mEngineUtil.parseElement(parser, this);
					}
					// This second chain runs for every START_TAG; animation tags match none of the
					// names above, so they have already been passed to mEngineUtil.parseElement
					// before being parsed here.
					if (parser.getName().equals("PositionAnimation")) {
						PositionAnimation anim = new PositionAnimation(this);
						if (anim.parseElement(parser)) {
							// Each animation is registered both with the engine and in mAnimation,
							// the list that visibility changes and triggers start and stop.
							mEngineUtil.addAnimation(anim);
							mAnimation.add(anim);
						}
					} else if (parser.getName().equals(
							"AlphaAnimation")) {
						AlphaAnimation anim = new AlphaAnimation(this);
						if (anim.parseElement(parser)) {
							mEngineUtil.addAnimation(anim);
							mAnimation.add(anim);
						}
					} else if (parser.getName().equals(
							"RotationAnimation")) {
						RotationAnimation anim = new RotationAnimation(this);
						if (anim.parseElement(parser)) {
							mEngineUtil.addAnimation(anim);
							mAnimation.add(anim);
						}
					} 
					break;
				// A non-matching END_TAG leaves the switch and parsing moves on; nested groups
				// consume their own Group end tag, so the first matching one seen here is this
				// group's.
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(endTag)) {
						onParseEnd();
						return true;
					}
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			
		} catch (Throwable e) {
			
		}
		return false;
	}
	
	/**
	 * The expressions were built with no listener; this attaches one only after every child has
	 * been parsed and linked.
	 */
	public void onParseEnd(){
		x.setExpressionChangeListener(this);
		y.setExpressionChangeListener(this);
		alpha.setExpressionChangeListener(this);
		rotation.setExpressionChangeListener(this);
		rotationX.setExpressionChangeListener(this);
		rotationY.setExpressionChangeListener(this);
		visibility.setExpressionChangeListener(this);
	}

	public ArrayList<ElementViewInterface> getChild(){
		return mChilds;
	}
	
	/**
	 * Sums the whole chain of ancestors recursively: a parent at x 10, own x 5, mExtraX 2 and
	 * mMoveX 0 give 17.
	 */
	public float getX() {
		float parentX = 0;
		if(mParentGroup != null)
			parentX = mParentGroup.getX();
		return x.getValue() + parentX + mExtraX + mMoveX;
	}

	public float getY() {
		float parentY = 0;
		if(mParentGroup != null)
			parentY = mParentGroup.getY();
		return y.getValue() + parentY + mExtraY + mMoveY;
	}
	
	/**
	 * Alpha uses a 0 to 255 scale; the parent's alpha becomes a 0 to 1 factor, mExtraAlpha another
	 * factor out of 255, and the result is rounded. Own 200 under a parent at 128 with extra 255
	 * gives 200 * 128 / 255 = 100.39, plus 0.5, cast to 100.
	 */
	public float getAlpha(){
		float parentAlpha = 1;
		if(mParentGroup != null)
			parentAlpha = mParentGroup.getAlpha() / 255;
		return (int) (alpha.getValue() * parentAlpha * mExtraAlpha / 255 + 0.5f);
	}
	
	/**
	 * Rotations add up along the parent chain like positions; the X and Y axes below work the same
	 * way.
	 */
	public float getRotation(){
		float parentRotation = 0;
		if(mParentGroup != null)
			parentRotation = mParentGroup.getRotation();
		return rotation.getValue() + parentRotation + mExtraRotation;
	}
	
	public float getRotationX(){
		float parentRotation = 0;
		if(mParentGroup != null)
			parentRotation = mParentGroup.getRotationX();
		return rotationX.getValue() + parentRotation + mExtraRotationX;
	}
	
	public float getRotationY(){
		float parentRotation = 0;
		if(mParentGroup != null)
			parentRotation = mParentGroup.getRotationY();
		return rotationY.getValue() + parentRotation + mExtraRotationY;
	}
	
	/**
	 * Any zero factor hides the group and everything under it: its own visibility, any ancestor's,
	 * or mActive.
	 */
	public float getVisibility(){
		float parentVisibility = 1;
		if(mParentGroup != null)
			parentVisibility = mParentGroup.getVisibility();
		return visibility.getValue() * parentVisibility * mActive;
	}
	
	/**
	 * The value argument is ignored; every branch recomputes from the getters. Visibility handling
	 * uses the combined visibility rather than only this group's expression, then publishes it as
	 * the variable name.visibility, for example "1.0" for a shown group.
	 */
	public void onExpressionChange(String exp, float value) {
		for (ElementViewInterface elementViewInterface : mChilds){
			elementViewInterface.onParentValueChange(exp);
		}
		if(exp.equals("x") || exp.equals("y")){
			for (Button button : mButtons){
				button.onPosChange();
			}
		}
		if(exp.equals("visibility")){

			float visibility = getVisibility();
			if (visibility != 0){
				startAnimation();
				for (Slider slider : mSlider){
					slider.onVisibilityTrigge("true");
				}
			}
			else{
				stopAnimation();
				for (Slider slider : mSlider){
					slider.onVisibilityTrigge("false");
				}
			}
			if(name != null)
				mEngineUtil.onVariableValueChange(name + ".visibility", getVisibility() + "");
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void onVisibilityTrigge(String visibility) {
		// Only "true", "false" and "toggle" act; other strings do nothing. Toggle tests the
		// group's own expression for exactly 1, so a value such as 0.5 toggles to 1.
		if(visibility.equals("true"))
			this.visibility.setValue(1);
		else if(visibility.equals("false"))
			this.visibility.setValue(0);
		else if(visibility.equals("toggle")){
			if(this.visibility.getValue() == 1)
				this.visibility.setValue(0);
			else
				this.visibility.setValue(1);
		}
	}

	@Override
	public void onAnimationTrigge(String anim) {
		// Only "play" and "stop" act; nothing in this class's triggers reaches pauseAnimation.
		if(anim.equals("play"))
			startAnimation();
		else if(anim.equals("stop"))
			stopAnimation();
	}

	@Override
	public void onClickableTrigge(String clickable) {
		// Only TriggeAble entries of mChilds are reached; sliders, kept only in mSlider and the
		// click list, are not.
		for (ElementViewInterface elementViewInterface : mChilds){
			if(elementViewInterface instanceof TriggeAble)
				((TriggeAble)elementViewInterface).onClickableTrigge(clickable);
		}
	}
	
	public void startAnimation()
	{
		for(Animation anim : mAnimation)
			anim.start();
	}
	
	public void pauseAnimation()
	{
		for(Animation anim : mAnimation)
			anim.pause();
	}
	
	public void stopAnimation()
	{
		for(Animation anim : mAnimation)
			anim.stop();
	}
	
	public void setAnimationSize(float width, float height){
		
	}

	@Override
	public void setMoveBy(float x, float y) {
		mMoveX = x;
		mMoveY = y;
		for (ElementViewInterface elementViewInterface : mChilds){
			elementViewInterface.onParentValueChange("x");
			elementViewInterface.onParentValueChange("y");
		}
		for (Button button : mButtons){
			button.onPosChange();
		}
	}

	@Override
	public void setExtraTranslate(float x, float y) {
		mExtraX = x;
		mExtraY = y;
		for (ElementViewInterface elementViewInterface : mChilds){
			elementViewInterface.onParentValueChange("x");
			elementViewInterface.onParentValueChange("y");
		}
		for (Button button : mButtons){
			button.onPosChange();
		}
	}
	
	@Override
	public void setExtraAlpha(float alpha) {
		// Expected on the 0 to 255 scale, where 255 leaves alpha unchanged.
		mExtraAlpha = alpha;
		for (ElementViewInterface elementViewInterface : mChilds){
			elementViewInterface.onParentValueChange("alpha");
		}
	}

	@Override
	public void setExtraRotation(float rotation) {
		mExtraRotation = rotation; 
		for (ElementViewInterface elementViewInterface : mChilds){
			elementViewInterface.onParentValueChange("rotation");
		}
	}
	
	@Override
	public void setExtraRotationX(float rotationX) {
		mExtraRotationX = rotationX;
		for (ElementViewInterface elementViewInterface : mChilds){
			elementViewInterface.onParentValueChange("rotationX");
		}
	}

	@Override
	public void setExtraRotationY(float rotationY) {
		mExtraRotationY = rotationY;
		for (ElementViewInterface elementViewInterface : mChilds){
			elementViewInterface.onParentValueChange("rotationY");
		}
	}

	@Override
	public void setSize(int width, int height) {
	}

	@Override
	public void setSource(String source) {
	}

	/**
	 * A parent's value is part of this group's own, so its buttons and sliders follow it too.
	 */
	@Override
	public void onParentValueChange(String exp) {
		onExpressionChange(exp, 0);
	}
	
	public void setVisibility(float visibility){
		this.visibility.setValue(visibility);
	}

	@Override
	public void setActive(float active) {
		// mActive has no listener, so the visibility handling is run by hand to restart or stop
		// animations and update sliders.
		mActive = active;
		onExpressionChange("visibility", 0);
	}
	
	public void setTag(Object tag){
		mTag = tag;
	}

	@Override
	public EngineUtil getEngineUtil() {
		return mEngineUtil;
	}
}
