/*
 * Builds a masked copy of the owning image view. Parsing reads the mask source and alignment,
 * loads the mask scaled against the owner, and prepares a DST_IN paint and a target bitmap the
 * size of the owner. Each maskBitmap call clears the target, draws the owner's current bitmap into
 * its show rect, then draws the mask on top, translated and rotated, so the owner's pixels keep
 * only the mask's alpha. getMaskedBitmap returns the result of the last maskBitmap call.
 * parseElement must have succeeded before maskBitmap runs, because that call relies on the mask
 * and target bitmaps.
 */
package com.galrator.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class ImageMask extends ElementView {

	public static final String TAG = "Mask";
	public static final int RELATIVE = 0;
	public static final int ABSOLUTE = 1;
	
	private String mMaskSrc;
	private Paint mMaskPaint;
	private ImageElementView mImageElementView;
	private IEngineBitmap mMask;
	private int mMaskAlign;
	private Canvas mMaskedBitmapCanvas;
	private Bitmap mMaskedBitmap;
	private IEngineBitmap mMaskedEngineBitmap;
	
	public ImageMask(EngineUtil engineUtil, ImageElementView owner) {
		super(engineUtil);
		this.mImageElementView = owner;
	}

	public boolean parseElement(XmlPullParser parser, String tag) {
		parseBaseElement(parser);
		
		this.mMaskSrc = parser.getAttributeValue(null, "src");
		String align = parser.getAttributeValue(null, "align");
		// Only the exact value "absolute" selects ABSOLUTE; a missing attribute or any other value
		// falls back to RELATIVE.
		mMaskAlign = (align != null && align.equals("absolute")) ? ABSOLUTE
				: RELATIVE;
		// On a failed decode, parsing stops before the paint and target bitmap are created.
		if (!decodeMaskBitmap())
			return false;
		
		mMaskPaint = new Paint();
		// DST_IN keeps the destination pixels and scales their alpha by the source alpha, so
		// wherever the mask is transparent the image is erased.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		// The target is sized from the owner's width and height as they are at parse time,
		// truncated to int.
		mMaskedEngineBitmap = mEngineUtil.mControl.getBitmap((int)mImageElementView.width.getValue(), (int)mImageElementView.height.getValue(), Bitmap.Config.ARGB_8888);
		
		return true;
	}
	
	private boolean decodeMaskBitmap() {
		try {
			this.mMask = mEngineUtil.getScaledBitmap(mMaskSrc, this.mImageElementView);
			// If either dimension is unset, both are replaced by the mask's own size.
			if (this.width.getValue() == 0 || this.height.getValue() == 0) {
				this.setSize(mMask.getWidth(), mMask.getHeight());
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public int getMaskAlign() {
		return this.mMaskAlign;
	}

	public void maskBitmap() {
		Bitmap bitmap = this.mMaskedEngineBitmap.getBitmap();
		if (bitmap == null) {
			return;
		}
		
		// The canvas is rebuilt only when the engine hands back a different bitmap object;
		// otherwise the same canvas is reused.
		if (bitmap != mMaskedBitmap) {
			mMaskedBitmap = bitmap;
			mMaskedBitmapCanvas = new Canvas(this.mMaskedBitmap);
		}
		
		// Clearing first keeps pixels from the previous call out of this result.
		mMaskedBitmap.eraseColor(Color.TRANSPARENT);
		
		// bitmap before mask
		bitmap = this.mImageElementView.getBitmap();
		if (bitmap != null) {
			mMaskedBitmapCanvas.drawBitmap(bitmap, null,
					this.mImageElementView.mShowRect, null);
		}
		// save and restore bracket the mask transform so translate and rotate do not pile up
		// across calls.
		mMaskedBitmapCanvas.save();
		
		// mask
		if (mMaskAlign == ABSOLUTE) {
			// Subtracting the owner's translation moves the mask into the owner's space: mask x
			// 100 with owner translationX 40 draws the mask at 60.
			mMaskedBitmapCanvas.translate(this.x.getValue()
					- this.mImageElementView.getTranslationX(), this.y.getValue()
					- this.mImageElementView.getTranslationY());
		} else {
			mMaskedBitmapCanvas.translate(this.x.getValue(), this.y.getValue());
		}
		// Rotation is applied after the translation, so the pivot is measured from the mask's
		// translated origin.
		mMaskedBitmapCanvas.rotate(this.rotation.getValue(), this.pivotX.getValue(), this.pivotY.getValue());
		
		bitmap = this.mMask.getBitmap();
		if (bitmap != null) {
			mMaskedBitmapCanvas.drawBitmap(bitmap, null, this.mShowRect, mMaskPaint);
		}
		mMaskedBitmapCanvas.restore();
	}
	
	public Bitmap getMaskedBitmap() {
		return mMaskedBitmap;
	}

	@Override
	public void onExpressionChange(String variableName, float value) {
		super.onExpressionChange(variableName, value);
		// In ABSOLUTE mode any expression change invalidates the owner; in RELATIVE mode only
		// width and height changes do.
		if (this.mMaskAlign == ABSOLUTE || variableName.equals("width") || variableName.equals("height")) {
			this.mImageElementView.invalidate();
		}
	}
}
