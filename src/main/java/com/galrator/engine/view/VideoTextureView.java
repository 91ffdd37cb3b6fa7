package com.galrator.engine.view;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Plays one video of the theme through a MediaPlayer onto its SurfaceTexture.
 * The player is prepared at once; the surface is given to it whenever it becomes available.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener,
		Expression.ExpressionChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public static final String TAG = "VideoTextureView";
	private EngineUtil mEngineUtil;
	private String mName;

	private Expression mX;
	private Expression mY;
	private Expression mWidth;
	private Expression mHeight;
	private Expression mVisibility;
	private boolean mLoop;

	private MediaPlayer mPlayer;
	private Surface mSurface;
	public boolean mPrepared;
	private boolean mPlay = true;
	private boolean mEnginePaused;
	private float mSound = 1.0f;
	private int mPlayCount;

	public VideoTextureView(EngineUtil util) {
		super(util.mContext);
		mEngineUtil = util;
		setSurfaceTextureListener(this);
	}

	/**
	 * Parses name x y w h src loop visibility. src is relative to mXmlPath.
	 */
	public boolean parseElement(XmlPullParser parser, String endTag) {
		try {
			mName = parser.getAttributeValue(null, "name");
			mLoop = Boolean.parseBoolean(parser.getAttributeValue(null, "loop"));

			mX = new Expression(mEngineUtil, "x", parser.getAttributeValue(null, "x"), 0, this, true);
			mY = new Expression(mEngineUtil, "y", parser.getAttributeValue(null, "y"), 0, this, true);
			mWidth = new Expression(mEngineUtil, "width", parser.getAttributeValue(null, "w"), 0, this, true);
			mHeight = new Expression(mEngineUtil, "height", parser.getAttributeValue(null, "h"), 0, this, true);
			mVisibility = new Expression(mEngineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1, this, false);

			String src = parser.getAttributeValue(null, "src");
			if (src != null) {
				loadVideo(mEngineUtil.mXmlPath + src);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void loadVideo(String path) {
		releasePlayer();
		mPlayCount = 0;
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setDataSource(path);
			mPlayer.setVolume(mSound, mSound);
			if (mSurface != null) {
				mPlayer.setSurface(mSurface);
			}
			mPlayer.prepareAsync();
		} catch (Exception e) {
			releasePlayer();
		}
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	/**
	 * The player runs only when it is prepared, play is wanted and the engine is not paused.
	 * pause() is called only while playing, since it is an error in the prepared state.
	 */
	private void applyPlayState() {
		if (mPlayer == null || !mPrepared) {
			return;
		}
		if (mPlay && !mEnginePaused) {
			mPlayer.start();
		} else if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public void playVideo(boolean play) {
		mPlay = play;
		applyPlayState();
	}

	public void setSound(float sound) {
		mSound = sound;
		if (mPlayer != null) {
			mPlayer.setVolume(sound, sound);
		}
	}

	public void onResume() {
		mEnginePaused = false;
		applyPlayState();
	}

	/**
	 * Also releases the player when the engine is being destroyed.
	 */
	public void onPause() {
		mEnginePaused = true;
		applyPlayState();
		if (mEngineUtil.mDestroyed) {
			releasePlayer();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		applyPlayState();
		if (getParent() instanceof EngineVideoView) {
			((EngineVideoView) getParent()).onPrepared();
		}
		if (mEngineUtil.mVideoState != null) {
			mEngineUtil.mVideoState.onPrepared(mName);
		}
	}

	/**
	 * Counts a play and restarts a looping video. A video that does not loop stays stopped
	 * until play is asked for again, so onResume does not replay it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mPlayCount++;
		if (mEngineUtil.mVideoState != null) {
			mEngineUtil.mVideoState.onCompletion(mName);
		}
		if (mPlayer == null) {
			return;
		}
		if (mLoop) {
			mPlayer.seekTo(0);
			applyPlayState();
		} else {
			mPlay = false;
		}
	}

	public float getWidthValue() {
		return mWidth.getValue();
	}

	public float getHeightValue() {
		return mHeight.getValue();
	}

	public float getXValue() {
		return mX.getValue();
	}

	public float getYValue() {
		return mY.getValue();
	}

	public boolean isVideoPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	/**
	 * Position over duration, 0 to 1; 0 before the player is prepared or with no duration.
	 */
	public float getCurProcess() {
		if (mPlayer == null || !mPrepared) {
			return 0;
		}
		int duration = mPlayer.getDuration();
		if (duration <= 0) {
			return 0;
		}
		return Math.min(1f, Math.max(0f, (float) mPlayer.getCurrentPosition() / duration));
	}

	public int getCurPlayCount() {
		return mPlayCount;
	}

	public String getName() {
		return mName;
	}

	/**
	 * @param value true, false or toggle; other values are ignored
	 */
	public void onVisibilityTrigge(String value) {
		if (value.equals("true")) {
			mVisibility.setValue(1);
		} else if (value.equals("false")) {
			mVisibility.setValue(0);
		} else if (value.equals("toggle")) {
			mVisibility.setValue(mVisibility.getValue() != 0 ? 0 : 1);
		}
	}

	/**
	 * The parent is laid out at 0,0, so x and y move it by translation. Visibility also applies
	 * to the parent, so its placeholder bitmap hides too.
	 */
	@Override
	public void onExpressionChange(String name, float value) {
		if (name.equals("x")) {
			if (getParent() instanceof View) {
				((View) getParent()).setTranslationX(value);
			}
		} else if (name.equals("y")) {
			if (getParent() instanceof View) {
				((View) getParent()).setTranslationY(value);
			}
		} else if (name.equals("width") || name.equals("height")) {
			requestLayout();
		} else if (name.equals("visibility")) {
			View view = getParent() instanceof View ? (View) getParent() : this;
			view.setVisibility(value != 0 ? VISIBLE : INVISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size comes only from the expressions; this requires a successful parseElement first.
		setMeasuredDimension((int) mWidth.getValue(), (int) mHeight.getValue());
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		mSurface = new Surface(texture);
		if (mPlayer != null) {
			mPlayer.setSurface(mSurface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		if (mPlayer != null) {
			mPlayer.setSurface(null);
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}
}
