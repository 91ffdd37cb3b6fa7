/*
 * Gives a group of elements an offscreen ARGB_8888 bitmap instead of drawing them on screen.
 * parseElement sizes the bitmap from the w and h attributes before super.parseElement builds the
 * children, registers the screen by name and draws once. invalidate clears the bitmap, walks the
 * child tree, draws every visible leaf with its own translation, rotation and alpha, and then
 * invalidates each image added through addUsedView so that it shows the new pixels.
 */
package com.galrator.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * A group whose children draw only into its bitmap, which images with useVirtualScreen="true"
 * show. The children carry it as their tag, so their changes redraw it.
 */
public class VirtualScreen extends GroupElementView {
	public static final String TAG = "VirtualScreen";
	private IEngineBitmap mBitmap;
	private ArrayList<ImageElementView> mUsedViews;

	public VirtualScreen(EngineUtil engineUtil) {
		super(engineUtil);
		mUsedViews = new ArrayList<ImageElementView>();
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String endTag) {
		// w and h are evaluated once, with no name and no listener, so later changes to them never
		// resize the bitmap.
		Expression w = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "w"), 0, null, true);
		Expression h = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "h"), 0, null, true);
		mBitmap = mEngineUtil.mControl.getBitmap((int) w.getValue(), (int) h.getValue(), Bitmap.Config.ARGB_8888);
		// The tag is set before super.parseElement builds the children.
		setTag(this);
		boolean result = super.parseElement(parser, endTag);
		// An unnamed screen is not put in mVirtualScreens.
		if (name != null) {
			mEngineUtil.mVirtualScreens.put(name, this);
		}
		invalidate();
		return result;
	}

	public IEngineBitmap getBitmap() {
		return mBitmap;
	}

	public void addUsedView(ImageElementView view) {
		mUsedViews.add(view);
	}

	/**
	 * Redraws the children into the bitmap, then the images that show it.
	 */
	public void invalidate() {
		// With no bitmap nothing is drawn, and the images that use it are not invalidated either.
		if (mBitmap == null || mBitmap.getBitmap() == null) {
			return;
		}
		Canvas canvas = new Canvas(mBitmap.getBitmap());
		// Clearing to transparent first drops the previous drawing, because children drawn with
		// alpha would otherwise blend over it.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		drawChildren(canvas, this);
		for (ImageElementView view : mUsedViews) {
			view.invalidate();
		}
	}

	private void drawChildren(Canvas canvas, GroupElementView group) {
		// Nested groups are only recursed into; their own translation, rotation and alpha are not
		// applied here, only each leaf's.
		for (ElementViewInterface child : group.getChild()) {
			if (child instanceof GroupElementView) {
				drawChildren(canvas, (GroupElementView) child);
			} else if (child instanceof ElementView && ((ElementView) child).getVisibility() == android.view.View.VISIBLE) {
				ElementView view = (ElementView) child;
				// Two states are pushed, the transform by save and the alpha layer by
				// saveLayerAlpha, and the two restores pop them in reverse order. For example,
				// alpha 0.5 gives a layer alpha of 127.
				canvas.save();
				canvas.translate(view.getTranslationX(), view.getTranslationY());
				canvas.rotate(view.getRotation(), view.getPivotX(), view.getPivotY());
				canvas.saveLayerAlpha(null, (int) (view.getAlpha() * 255));
				view.draw(canvas);
				canvas.restore();
				canvas.restore();
			}
		}
	}
}
