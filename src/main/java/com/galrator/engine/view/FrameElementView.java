/*
 * Parses a frame element from XML: base attributes, a background given as a color or a scaled
 * bitmap, an optional resource with scale, ad URL, ad resource name and a local-only flag, and
 * then animations. Getters resolve stored names into paths under mXmlPath. Drawing paints the
 * background bitmap before the inherited drawing, and touch delivery depends on a clickable flag
 * that onClickableTrigge sets or toggles.
 */
package com.galrator.engine.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public class FrameElementView extends ElementView {
	public static final String TAG = "Frame";
	private IEngineBitmap mBackground;
	private String mResource;
	private float  mNeedScale = 1.0f;
	private String mAdUrl = null;
	private String mAdResourceName = null;
	private boolean mOnlyShowLocal = false;
	private boolean mClickable = true;
	
	public FrameElementView(EngineUtil util) {
		super(util);
	}
	
	/**
	 * Any exception, such as a bad color, a non-numeric needscale or an empty bg, makes this
	 * return false. Fields assigned before the failure keep their values.
	 */
	public boolean parseElement(XmlPullParser parser, String endTag) {
		try {
			parseBaseElement(parser);

			// "bg" is either a color starting with '#' or a bitmap name
			String bg = parser.getAttributeValue(null, "bg");
			if(bg!=null) {
				if(bg.charAt(0) == '#') {
					setBackgroundColor(Color.parseColor(bg));
				} else {
					mBackground = mEngineUtil.getScaledBitmap(bg, this);
				}
			}

			String temp = parser.getAttributeValue(null, "resource");
			if(temp != null) {
				mResource = temp;
				temp = parser.getAttributeValue(null, "needscale");
				if (temp != null) {
					mNeedScale = Float.parseFloat(temp);
				}
				
				mAdUrl = parser.getAttributeValue(null, "adurl");
				mAdResourceName = parser.getAttributeValue(null, "adresourcename");
				temp = parser.getAttributeValue(null, "onlylocal");
				// Only the exact lowercase "true" enables local-only mode.
				if(temp != null && temp.equals("true")) {
					mOnlyShowLocal = true;
				} else {
					mOnlyShowLocal = false;
				}
			}
			
			return parseAnimation(parser, endTag);
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(mBackground!=null && mBackground.getBitmap()!=null) {
			// The bitmap is drawn unscaled at the origin, and super.draw then paints over it.
			canvas.drawBitmap(mBackground.getBitmap(), 0, 0, null);
		}
		
		super.draw(canvas);
	}
	
	public boolean hasResource() {
		return mResource != null;
	}
	
	public float getNeedScale() {
		return mNeedScale;
	}
	
	/**
	 * A separator is added only when mXmlPath lacks a trailing one, so "/x" and "/x/" both give
	 * "/x/v.mp4". Check hasResource first, or the name "null" is appended.
	 */
	public String getResourcePath() {
		return mEngineUtil.mXmlPath.endsWith(File.separator) ? 
				mEngineUtil.mXmlPath + mResource : 
					mEngineUtil.mXmlPath + File.separator + mResource;
	}

	public String getAdUrl() {
		return mAdUrl;
	}
	
	public String getAdResourceName() {
		// A separator is always inserted, so "/x/" yields "/x//ad.png". Returns null when no ad
		// resource name was parsed.
		return mAdResourceName != null ? 
				mEngineUtil.mXmlPath + File.separator + mAdResourceName : 
					null;
	}
	
	public boolean isOnlyShowLocal() {
		return mOnlyShowLocal;		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(!mClickable) {
			// Returning false keeps the event from this frame and its children.
			return false;
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onClickableTrigge(String clickable) {
		// Values other than true, false and toggle leave the flag unchanged, and a null argument
		// throws NullPointerException.
		if(clickable.equals("true")) {
			mClickable = true;
		} else if(clickable.equals("false")) {
			mClickable = false;
		} else if(clickable.equals("toggle")) {
			mClickable = !mClickable;
		}
	}
}
