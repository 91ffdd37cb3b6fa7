/*
 * Draws one bitmap into mShowRect, choosing its source while parsing: a file path from src (or a
 * variable when src starts with @), a numbered variant of that path driven by a srcid expression,
 * a virtual screen's bitmap, or a path from a srcExp string expression. decodeBitmap loads
 * whichever path is current, and the expression callbacks change the path and decode again.
 * setSource and setBitmap replace the parsed source at runtime, and an optional Mask takes over
 * drawing when present.
 */
package com.galrator.engine.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.expression.StringExpression;
import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class ImageElementView extends ElementView implements StringExpression.StringExpressionChangeListener{
	public static final String TAG = "Image";

	protected String src;
	protected String mBitmapFilePath;
	protected IEngineBitmap mBitmap;
	protected Bitmap mCurEnableBitmap = null;// last drawn bitmap, used when
												// getBitmap() returns null
	protected Paint mPaint = null;
	protected Bitmap mSettedBitmap;
	protected ImageMask mMask;
	protected boolean mUseVirtualScreen;
	protected String mSourcePath;

	public ImageElementView(EngineUtil engineUtil) {
		super(engineUtil);
	}

	public boolean parseElement(XmlPullParser parser, String endTag) {
		parseBaseElement(parser);

		try {
			src = parser.getAttributeValue(null, "src");
			if (src != null) {
				// A leading @ names a variable whose current value becomes the path; an empty src
				// throws here and parsing returns false.
				if (src.charAt(0) == '@') {
					src = mEngineUtil.mVariableManager.getValue(src.substring(1));
				}
				String strSrcId = parser.getAttributeValue(null, "srcid");
				if (strSrcId != null) {
					// The expression is not kept; its change callback builds the numbered path and
					// decodes, so nothing is loaded at this point.
					new Expression(mEngineUtil, "srcid", strSrcId, 0, this, false);
				} else {
					String useVS = parser.getAttributeValue(null, "useVirtualScreen");
					if(useVS != null && useVS.equals("true"))
						mUseVirtualScreen = true;
					mBitmapFilePath = src;
					if (!decodeBitmap())
						return false;
				}
			} else {
				String temp = parser.getAttributeValue(null, "srcExp");
				if (temp != null) {
					new StringExpression(mEngineUtil, temp, this);
					
				}
			}
			if(!parseAnimation(parser, endTag))
				return false;
			if (parser.getName().equals("Mask")) {
				mMask = new ImageMask(mEngineUtil, this);
				if (!mMask.parseElement(parser, "Mask")) {
					return false;
				}
			}

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void setTranslationX(float tx) {
		super.setTranslationX(tx);
		if (mMask != null && mMask.getMaskAlign() == ImageMask.ABSOLUTE)
			invalidate();
	}

	@Override
	public void setTranslationY(float ty) {
		super.setTranslationY(ty);
		if (mMask != null && mMask.getMaskAlign() == ImageMask.ABSOLUTE)
			invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			if (mSourcePath != null){
				// A source from setSource wins over every other bitmap and is decoded afresh on
				// each draw, then recycled.
				Bitmap bmp = mEngineUtil.decodeBitmap(mEngineUtil.mXmlPath + mSourcePath);
				canvas.drawBitmap(bmp, null, mShowRect, mPaint);
				bmp.recycle();
				return;
			}
			if (mBitmap == null && mSettedBitmap == null)
				return;
			if (mMask != null) {
				mMask.maskBitmap();
				canvas.drawBitmap(mMask.getMaskedBitmap(), null, mShowRect,
						null);
			} else {
				Bitmap bitmap = getBitmap();
				if (bitmap != null) {
					canvas.drawBitmap(bitmap,
							null, mShowRect, mPaint);
					mCurEnableBitmap = bitmap;
				} else if (mCurEnableBitmap != null&&!mCurEnableBitmap.isRecycled()) {
					canvas.drawBitmap(mCurEnableBitmap, null, mShowRect, mPaint);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onExpressionChange(String expName, float value) {
		if (expName == null)
			return;
		if (expName.equals("srcid")) {
			// Inserts the number before the extension: src a/b.png with value 3 gives a/b_3.png.
			int pos = src.lastIndexOf('.');
			mBitmapFilePath = src.substring(0, pos) + "_" + (int) value + src.substring(pos);
			decodeBitmap();
		} else {
			super.onExpressionChange(expName, value);
		}

	}
	
	@Override
	public void setSource(String source) {
		mSourcePath = source;
		// Only when no size is set, the file's bounds are read without decoding pixels and scaled
		// by mScale with rounding: 100 pixels at scale 1.5 gives 150.
		if(width.getValue() == 0 || height.getValue() == 0){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mEngineUtil.mXmlPath + source, opts);
			setSize((int) (opts.outWidth * mEngineUtil.mScale + 0.5f), (int) (opts.outHeight * mEngineUtil.mScale + 0.5f));
			requestLayout();
		}
		// With a tag set, the tag is cast to VirtualScreen and redrawn instead of this view.
		if(getTag() != null){
			((VirtualScreen)getTag()).invalidate();
		}else{
			invalidate();
		}
	}

	protected boolean decodeBitmap() {
		try {
			// In virtual-screen mode the path is a key into mVirtualScreens and the size always
			// follows that screen's bitmap; otherwise an already set size is kept.
			if(mUseVirtualScreen){
				VirtualScreen vs = mEngineUtil.mVirtualScreens.get(mBitmapFilePath);
				if(vs == null)
					return false;
				vs.addUsedView(this);
				mBitmap = vs.getBitmap();
				if (mBitmap == null)
					return false;
				setSize(mBitmap.getWidth(), mBitmap.getHeight());
				return true;
			}else{
				try{
					mBitmap = mEngineUtil.getScaledBitmap(mBitmapFilePath, this);
					if(width.getValue() == 0 || height.getValue() == 0)
						setSize(mBitmap.getWidth(), mBitmap.getHeight());
					invalidate();
					return true;
				}catch(Exception e){
					return false;
				}
			}
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public void onStringExpressionChange(String newValue) {
		mBitmapFilePath = newValue;
		decodeBitmap();
	}

	public Bitmap getBitmap() {
		// A bitmap from setBitmap overrides the decoded one until another is set.
		if (mSettedBitmap != null)
			return mSettedBitmap;
		else
			return mBitmap.getBitmap();
	}

	public void setBitmap(String url, Bitmap bmp){
		src = url;
		mSettedBitmap = bmp;
		invalidate();
	}
	
	public String getSrc(){
		return src;
	}
}
