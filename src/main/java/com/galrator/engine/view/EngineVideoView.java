/*
 * Wraps a single VideoTextureView child in a layout container that takes the child's measured size
 * and stretches it over its own bounds. Parsing reads the resource, needscale and adurl attributes
 * and then hands the same element to the child. Until the child reports prepared, a placeholder
 * bitmap loaded from a path under mXmlPath is drawn over it. onPrepared releases that bitmap and
 * schedules a redraw. Playback control, visibility triggers and size or position queries are
 * forwarded to the child, and animation and clickable triggers are ignored.
 */
package com.galrator.engine.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.ViewGroup;

import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.TriggeAble;

import org.xmlpull.v1.XmlPullParser;

public class EngineVideoView extends ViewGroup implements TriggeAble {
	public static final String TAG = "Video";
	private EngineUtil mEngineUtil;
	private VideoTextureView mVideoTextureView;
	
	private String mResource;
	private float  mNeedScale = 1.0f;
	private String mAdUrl = null;
	
	private Bitmap mDefaultBitmap;
	private String mDefaultBitmapPath;
	
	public EngineVideoView(EngineUtil util) {
		super(util.mContext);
		mEngineUtil = util;
		mVideoTextureView = new VideoTextureView(util);
		this.addView(mVideoTextureView);
	}
	
	/**
	 * needscale and adurl are read only when a resource attribute exists. A non-numeric needscale
	 * throws NumberFormatException out of this method, and the result is whatever the child's
	 * parse returns.
	 */
	public boolean parseElement(XmlPullParser parser, String endTag) {
		String temp = parser.getAttributeValue(null, "resource");
		if(temp != null) {
			mResource = temp;
			temp = parser.getAttributeValue(null, "needscale");
			if (temp != null) {
				mNeedScale = Float.parseFloat(temp);
			}
			
			mAdUrl = parser.getAttributeValue(null, "adurl");
		}
		
		return mVideoTextureView.parseElement(parser, endTag);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mVideoTextureView.measure(widthMeasureSpec, heightMeasureSpec);
		// The group adopts the child's measured size exactly, so the child alone decides how large
		// this view becomes.
		setMeasuredDimension(mVideoTextureView.getMeasuredWidth(), mVideoTextureView.getMeasuredHeight());
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child fills the group from the origin, matching the rectangle the placeholder is
		// drawn into.
		mVideoTextureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	public void addDefaultBitmap(String bgBitmapPath) {
		// The path is plain concatenation with no separator added, e.g. "a/" and "bg.png" give
		// "a/bg.png" but "a" gives "abg.png".
		mDefaultBitmapPath = mEngineUtil.mXmlPath + bgBitmapPath;
	}
	
	public void onPrepared() {
		if(mDefaultBitmap != null) {
			// Nulling after recycle stops dispatchDraw from drawing a recycled bitmap; if the
			// child is still unprepared on a later draw, the file is decoded again.
			mDefaultBitmap.recycle();
			mDefaultBitmap = null;
		}
		
		// redraw shortly after the video is ready so the placeholder disappears
		Handler handler = getHandler();
		// getHandler returns null while the view is detached, and then no delayed redraw is
		// posted.
		if(handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			}, 200);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The child draws first so the placeholder is painted on top of the video.
		super.dispatchDraw(canvas);
		
		// show the default bitmap until the video is prepared
		if(!mVideoTextureView.mPrepared && mDefaultBitmapPath != null) {
			// Decoded lazily on the first draw and cached until onPrepared recycles it. A file that
			// gives no bitmap is not tried again.
			if(mDefaultBitmap == null) {
				mDefaultBitmap = BitmapFactory.decodeFile(mDefaultBitmapPath);
			}
			
			if(mDefaultBitmap == null) {
				mDefaultBitmapPath = null;
			} else {
				// A null source rect takes the whole bitmap and scales it to the view's bounds
				// without keeping its aspect ratio.
				canvas.drawBitmap(mDefaultBitmap, null, new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()), null);
			}
		}
	}

	@Override
	public String getName() {
		return mVideoTextureView.getName();
	}

	@Override
	public void onAnimationTrigge(String animation) {}

	@Override
	public void onVisibilityTrigge(String visibility) {
		mVideoTextureView.onVisibilityTrigge(visibility);
	}

	@Override
	public void onClickableTrigge(String clickable) {}
	
	public void loadVideo(String videoPath) {
		mVideoTextureView.loadVideo(videoPath);
	}
	
	public void playVideo(boolean play) {
		mVideoTextureView.playVideo(play);
	}
	
	public void setSound(float sound) {
		mVideoTextureView.setSound(sound);
	}
	
	public void onResume() {
		mVideoTextureView.onResume();
	}
	
	public void onPause() {
		mVideoTextureView.onPause();
	}
	
	public float getWidthValue() {
		return mVideoTextureView.getWidthValue();
	}
	
	public float getHeightValue() {
		return mVideoTextureView.getHeightValue();
	}
	
	public float getXValue() {
		return mVideoTextureView.getXValue();
	}
	
	public float getYValue() {
		return mVideoTextureView.getYValue();
	}
	
	public boolean isVideoPlaying() {
		return mVideoTextureView.isVideoPlaying();
	}

	public float getCurProcess() {
		return mVideoTextureView.getCurProcess();
	}

	public int getCurPlayCount() {
		return mVideoTextureView.getCurPlayCount();
	}
}
