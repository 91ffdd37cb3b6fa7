/*
 * Holds the state of one loaded theme: variables, animations, named elements, videos and the views
 * that use each bitmap. loadView and loadViewAsync create a fresh EngineView, then parseView
 * checks the file, sets the scale and screen size variables from the root element and has a root
 * group parse the tree, calling back into parseElement for the tags listed there; animations start
 * after a full parse. Host reports of battery, calls, music and time feed variables, always set on
 * the main thread, and the lifecycle methods start and stop animations and videos.
 */
package com.galrator.engine.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.View;

import com.galrator.engine.animation.Animation;
import com.galrator.engine.animation.AnimationManager;
import com.galrator.engine.interfaces.IBattery;
import com.galrator.engine.interfaces.ICallAndMms;
import com.galrator.engine.interfaces.IControl;
import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.interfaces.IMusic;
import com.galrator.engine.interfaces.IParseCallBack;
import com.galrator.engine.interfaces.IVideoState;
import com.galrator.engine.music.MusicControl;
import com.galrator.engine.sdk.interfaces.Clickable;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;
import com.galrator.engine.sdk.interfaces.TriggeAble;
import com.galrator.engine.unlock.SliderDown;
import com.galrator.engine.variable.VarArray;
import com.galrator.engine.variable.Variable;
import com.galrator.engine.variable.VariableBinders;
import com.galrator.engine.variable.VariableChangeListener;
import com.galrator.engine.variable.VariableManager;
import com.galrator.engine.view.DateTimeView;
import com.galrator.engine.view.ElementView;
import com.galrator.engine.view.EngineVideoView;
import com.galrator.engine.view.EngineView;
import com.galrator.engine.view.GroupElementView;
import com.galrator.engine.view.UserDefineTextView;
import com.galrator.engine.view.VirtualScreen;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the engine's state: the variables, the animations, the named elements and the engine view.
 * It loads a theme file into views and answers the calls of Engine and of the elements.
 */
public class EngineUtil {
	public static final String TAG = "EngineUtil";

	public Context mContext;
	public IControl mControl;
	public VariableManager mVariableManager;
	public AnimationManager mAnimationManager;
	public EngineView mEngineView;
	public HashMap<String, TriggeAble> mTriggeAbles;
	public ArrayList<Clickable> mClickAbles;
	public String mXmlPath;
	/**
	 * Display width over the theme's screenWidth, 1 without it. Example: a 1080-pixel display with
	 * screenWidth 720 gives 1.5.
	 */
	public float mScale = 1;
	// milliseconds of one animation tick
	public int mFrameRate = 30;
	public boolean mDestroyed;
	public MusicControl mMusicControl;
	public HashMap<String, VirtualScreen> mVirtualScreens;
	/**
	 * True only when the root attribute pressure is exactly "true".
	 */
	public boolean mPressure;
	public IVideoState mVideoState;

	/**
	 * Null until a parse has got this far; onStart and onStop then do nothing.
	 */
	private GroupElementView mRootGroup;
	private HashMap<String, EngineVideoView> mVideoViews;
	/**
	 * For each bitmap, the views that asked for it; entries are only added, and a view that asks
	 * twice is listed twice.
	 */
	private HashMap<IEngineBitmap, ArrayList<View>> mBitmapUsers;
	private ValueSharedPreferences mValuePreferences;
	private boolean mNeedToDoParseViewException;
	private boolean mTimeStarted;
	/**
	 * Main-looper handler for the async parse, for variable sets from other threads and for the
	 * minute timer.
	 */
	private Handler mHandler;

	public EngineUtil(Context context, IControl control) {
		mContext = context;
		mControl = control;
		mVariableManager = new VariableManager(this);
		mAnimationManager = new AnimationManager(this);
		mTriggeAbles = new HashMap<String, TriggeAble>();
		mClickAbles = new ArrayList<Clickable>();
		mVirtualScreens = new HashMap<String, VirtualScreen>();
		mVideoViews = new HashMap<String, EngineVideoView>();
		mBitmapUsers = new HashMap<IEngineBitmap, ArrayList<View>>();
		mHandler = new Handler(Looper.getMainLooper());
		mValuePreferences = ValueSharedPreferences.getSharedPreferences(context.getFilesDir().getPath(), this, "values");
	}

	public void setNeedToDoParseViewException(boolean needToDo) {
		mNeedToDoParseViewException = needToDo;
	}

	/**
	 * A missing file or broken XML gives null, or throws when setNeedToDoParseViewException(true).
	 */
	public View loadView(String xmlPath) {
		// Each load replaces the engine view, while elements registered in the maps by an earlier
		// load stay.
		mEngineView = new EngineView(this);
		try {
			parseView(xmlPath);
			return mEngineView;
		} catch (Exception e) {
			if (mNeedToDoParseViewException) {
				throw new RuntimeException("parse " + xmlPath + " failed", e);
			}
			return null;
		}
	}

	/**
	 * Returns the engine view at once; the theme is parsed on the main looper, which then tells
	 * the callback.
	 */
	public View loadViewAsync(final String xmlPath, final IParseCallBack parseCallBack) {
		mEngineView = new EngineView(this);
		// The parse runs later on the main thread, after this method returns when called there;
		// exceptions are always swallowed here, whatever setNeedToDoParseViewException says.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				View view = mEngineView;
				try {
					parseView(xmlPath);
				} catch (Exception e) {
					view = null;
				}
				if (parseCallBack != null) {
					parseCallBack.onParseFinished(view);
				}
			}
		});
		return mEngineView;
	}

	private void parseView(String xmlPath) throws Exception {
		File file = new File(xmlPath);
		// Bitmap names are resolved against the theme file's directory, kept with a trailing
		// separator.
		mXmlPath = file.getParent() + File.separator;
		String xml = new String(Files.readAllBytes(file.toPath()), "utf-8");
		// Broken XML throws here: the element loops below would run on past the document's end.
		XmlPullParser check = Xml.newPullParser();
		check.setInput(new StringReader(xml));
		while (check.next() != XmlPullParser.END_DOCUMENT) {
		}
		// a file cut off inside an element also reaches END_DOCUMENT, without an error
		if (check.getDepth() != 0) {
			throw new IllegalStateException("theme file ends inside an element " + xmlPath);
		}
		mControl.parseManifestStart();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// Moves to the root start tag, whose attributes are read next.
			parser.nextTag();
			String root = parser.getName();
			String screenWidth = parser.getAttributeValue(null, "screenWidth");
			int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			int displayHeight = mContext.getResources().getDisplayMetrics().heightPixels;
			if (screenWidth != null) {
				mScale = displayWidth / Float.parseFloat(screenWidth);
			}
			mPressure = "true".equals(parser.getAttributeValue(null, "pressure"));
			// Screen size in theme units: 1080 by 1920 pixels at scale 1.5 gives 720 and 1280.
			mVariableManager.setValue("screen_width", "" + displayWidth / mScale);
			mVariableManager.setValue("screen_height", "" + displayHeight / mScale);

			mRootGroup = new GroupElementView(this);
			// The group swallows its errors and returns false when one stopped it short of its end.
			if (!mRootGroup.parseElement(parser, root)) {
				throw new IllegalStateException("broken theme file " + xmlPath);
			}
		} finally {
			mControl.parseManifestEnd();
		}
		// Reached only after a full parse, so a failed theme never starts its animations.
		onStart();
	}

	/**
	 * The tags GroupElementView does not know itself, at top level and inside groups alike.
	 */
	public void parseElement(XmlPullParser parser, GroupElementView group) {
		// Tags that match none of the branches are ignored here.
		String tag = parser.getName();
		if (tag.equals(Variable.TAG)) {
			String name = parser.getAttributeValue(null, "name");
			// A Variable tag naming an existing variable parses into that same object rather than
			// adding a second.
			Variable variable = mVariableManager.getVariable(name);
			if (variable == null) {
				variable = new Variable(this, name);
				mVariableManager.addVariable(variable);
			}
			variable.parseElement(parser);
		} else if (tag.equals(VarArray.TAG)) {
			new VarArray(this).parseElement(parser);
		} else if (tag.equals(VariableBinders.TAG)) {
			new VariableBinders(this).parseElement(parser, VariableBinders.TAG);
		} else if (tag.equals(MusicControl.TAG)) {
			MusicControl musicControl = new MusicControl(this);
			if (musicControl.parseElement(parser, MusicControl.TAG)) {
				musicControl.setParentGroup(group);
				// Only one music control is kept; a later one replaces an earlier.
				mMusicControl = musicControl;
				// the state the keys answer to, before the host reports one
				musicControl.onSetIsPlaying(musicControl.mIsPlaying);
			}
		} else if (tag.equals(SliderDown.TAG)) {
			SliderDown sliderDown = new SliderDown(this);
			if (sliderDown.parseElement(parser, SliderDown.TAG)) {
				sliderDown.setParentGroup(group);
				mClickAbles.add(sliderDown);
				if (sliderDown.getName() != null) {
					// Unnamed elements cannot be reached by name, and a later element with the
					// same name replaces the earlier one in the map.
					mTriggeAbles.put(sliderDown.getName(), sliderDown);
				}
			}
		} else if (tag.equals(UserDefineTextView.TAG)) {
			UserDefineTextView text = new UserDefineTextView(this);
			if (text.parseElement(parser)) {
				// The host's text is set once, at parse time.
				text.setText(mControl.getUserDefineText());
				mEngineView.addElementView(text);
				if (text.getName() != null) {
					mTriggeAbles.put(text.getName(), text);
				}
			}
		} else if (tag.equals(EngineVideoView.TAG)) {
			EngineVideoView video = new EngineVideoView(this);
			if (video.parseElement(parser, EngineVideoView.TAG)) {
				mEngineView.addView(video);
				if (video.getName() != null) {
					// Only named videos are kept, so unnamed ones are left out of the pause,
					// resume and video calls below.
					mVideoViews.put(video.getName(), video);
					mTriggeAbles.put(video.getName(), video);
				}
			}
		} else if (tag.equals(VirtualScreen.TAG)) {
			new VirtualScreen(this).parseElement(parser, VirtualScreen.TAG);
		}
	}

	public void addAnimation(Animation animation) {
		mAnimationManager.addAnimation(animation);
	}

	public void addVariableChangeListener(String name, VariableChangeListener listener) {
		mVariableManager.addVariableChangeListener(name, listener);
	}

	/**
	 * Sets the variable on the main thread; calls from other threads are posted there.
	 */
	public void onVariableValueChange(final String name, final String value) {
		// Off the main thread the set is posted, so a read right after the call may still see the
		// old value.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mVariableManager.setValue(name, value);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mVariableManager.setValue(name, value);
				}
			});
		}
	}

	/**
	 * 0 when unset or not a number.
	 */
	public float getVariableValue(String key) {
		try {
			// Example: "12.5" gives 12.5; null or "abc" throws inside and gives 0.
			return Float.parseFloat(mVariableManager.getValue(key));
		} catch (Exception e) {
			return 0;
		}
	}

	public float getScaleVariableValue(String key) {
		// Example: a value of 100 at scale 1.5 gives 150.
		return getVariableValue(key) * mScale;
	}

	public String getValueFromFile(String key) {
		return mValuePreferences.getString(key, null);
	}

	public void saveValueToFile(String key, String value) {
		mValuePreferences.edit().putString(key, value).commit();
	}

	public void onChangePoints(String points) {
		// Sets only the live variable; getLastPoints reads the stored value, which changes only
		// through saveValueToFile.
		onVariableValueChange("point_count", points);
	}

	public float getLastPoints() {
		try {
			return Float.parseFloat(getValueFromFile("point_count"));
		} catch (Exception e) {
			return 0;
		}
	}

	private Runnable mTimeRunnable = new Runnable() {
		@Override
		public void run() {
			Calendar calendar = Calendar.getInstance();
			// Two digits with a leading zero, e.g. 9 becomes "09".
			mVariableManager.setValue("hour24", String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)));
			mVariableManager.setValue("minute", String.format("%02d", calendar.get(Calendar.MINUTE)));
			// again at the start of the next minute
			long now = System.currentTimeMillis();
			// Example: at 45300 ms into a minute the delay is 14700 ms, so the next run lands on
			// the minute boundary.
			mHandler.postDelayed(this, 60000 - now % 60000);
		}
	};

	/**
	 * Sets hour24 and minute and keeps them current until onDestroy. Later calls change nothing.
	 */
	public void initTime() {
		// The flag is never reset, so a call after onDestroy does not restart the updates.
		if (!mTimeStarted) {
			mTimeStarted = true;
			mTimeRunnable.run();
		}
	}

	/**
	 * Throws when the file gives no bitmap. The view is redrawn by onBitmapUpdate of that bitmap.
	 */
	public IEngineBitmap getScaledBitmap(String name, View view) {
		IEngineBitmap bitmap = mControl.getBitmap(mXmlPath + name, mScale);
		// A view whose bitmap fails is not recorded as a user.
		if (bitmap == null || bitmap.getBitmap() == null) {
			throw new IllegalArgumentException("no bitmap " + mXmlPath + name);
		}
		// The bitmap object is the key, so views share an entry only when the host returns equal
		// bitmap objects.
		ArrayList<View> users = mBitmapUsers.get(bitmap);
		if (users == null) {
			users = new ArrayList<View>();
			mBitmapUsers.put(bitmap, users);
		}
		users.add(view);
		return bitmap;
	}

	public void onBitmapUpdate(IEngineBitmap bitmap) {
		ArrayList<View> users = mBitmapUsers.get(bitmap);
		if (users != null) {
			for (View view : users) {
				view.invalidate();
			}
		}
	}

	/**
	 * A fresh bitmap each call: the caller recycles it.
	 */
	public Bitmap decodeBitmap(String fullPath) {
		return BitmapFactory.decodeFile(fullPath);
	}

	public void showTargetByName(String name) {
		TriggeAble target = mTriggeAbles.get(name);
		if (target != null) {
			target.onVisibilityTrigge("true");
		}
	}

	public void hideTargetByName(String name) {
		TriggeAble target = mTriggeAbles.get(name);
		if (target != null) {
			target.onVisibilityTrigge("false");
		}
	}

	public Object getObjectByName(String name) {
		return mTriggeAbles.get(name);
	}

	public View getViewByName(String name) {
		ArrayList<View> views = getViewsByName(name);
		// The first match in child order, or null when none matches.
		return views.isEmpty() ? null : views.get(0);
	}

	/**
	 * The element views on the engine view that carry this name.
	 */
	public ArrayList<View> getViewsByName(String name) {
		ArrayList<View> views = new ArrayList<View>();
		if (mEngineView != null) {
			// Only direct children of the engine view are searched.
			for (int i = 0; i < mEngineView.getChildCount(); i++) {
				View view = mEngineView.getChildAt(i);
				if (view instanceof TriggeAble && name != null && name.equals(((TriggeAble) view).getName())) {
					views.add(view);
				}
			}
		}
		return views;
	}

	public float getElementViewWidthValue(ElementView view) {
		return view.getWidthValue();
	}

	public float getElementViewHeightValue(ElementView view) {
		return view.getHeightValue();
	}

	/**
	 * The element's screen position and its own width and height.
	 */
	public Rect getElementViewRect(ElementView view) {
		int left = (int) view.getTranslationX();
		int top = (int) view.getTranslationY();
		// The translation serves as the element's position here.
		return new Rect(left, top, left + (int) view.getWidthValue(), top + (int) view.getHeightValue());
	}

	public Rect getVideoViewRect(EngineVideoView view) {
		// Videos use their own x and y values instead of a translation.
		int left = (int) view.getXValue();
		int top = (int) view.getYValue();
		return new Rect(left, top, left + (int) view.getWidthValue(), top + (int) view.getHeightValue());
	}

	public boolean isDownOnButton() {
		return mEngineView != null && mEngineView.isDownOnButton();
	}

	public void vibrate(long milliseconds) {
		mControl.vibrate(milliseconds);
	}

	public IBattery getBatteryInterface() {
		return new IBattery() {
			@Override
			public void onBatteryLevelChange(int level) {
				// The count is sent as decimal text, e.g. 85 becomes "85".
				onVariableValueChange("battery_level", "" + level);
			}

			@Override
			public void onBatteryStateChange(int state) {
				onVariableValueChange("battery_state", "" + state);
			}
		};
	}

	public ICallAndMms getCallAndMmsInterface() {
		return new ICallAndMms() {
			@Override
			public void onMissedCallChange(int count) {
				onVariableValueChange("call_missed_count", "" + count);
			}

			@Override
			public void onUnreadSmsChange(int count) {
				onVariableValueChange("sms_unread_count", "" + count);
			}
		};
	}

	/**
	 * Forwards to the theme's MusicControl; without one the calls do nothing.
	 */
	public IMusic getMusicInterface() {
		// mMusicControl is read at each call, so an interface taken before the parse still reaches
		// a music control parsed later.
		return new IMusic() {
			@Override
			public void onSetCover(IEngineBitmap cover) {
				if (mMusicControl != null)
					mMusicControl.onSetCover(cover);
			}

			@Override
			public void onSetTitle(String title) {
				if (mMusicControl != null)
					mMusicControl.onSetTitle(title);
			}

			@Override
			public void onSetSinger(String singer) {
				if (mMusicControl != null)
					mMusicControl.onSetSinger(singer);
			}

			@Override
			public void onSetIsPlaying(boolean isPlaying) {
				if (mMusicControl != null)
					mMusicControl.onSetIsPlaying(isPlaying);
			}
		};
	}

	public void onResume() {
		// These tick or halt the animation manager; onStart and onStop start or stop the elements'
		// own animations.
		mAnimationManager.start();
		for (EngineVideoView video : mVideoViews.values()) {
			video.onResume();
		}
	}

	public void onPause() {
		mAnimationManager.stop();
		for (EngineVideoView video : mVideoViews.values()) {
			video.onPause();
		}
	}

	public void onStart() {
		setAnimationPlaying(mRootGroup, true);
	}

	public void onStop() {
		setAnimationPlaying(mRootGroup, false);
	}

	/**
	 * Starts the animations of every shown element and group below the group, or stops them all.
	 */
	private void setAnimationPlaying(GroupElementView group, boolean play) {
		if (group == null) {
			return;
		}
		if (!play) {
			group.stopAnimation();
		} else if (group.getVisibility() != 0) {
			group.startAnimation();
		}
		// Child groups are always recursed into, and each decides for itself whether to start.
		for (ElementViewInterface child : group.getChild()) {
			if (child instanceof GroupElementView) {
				setAnimationPlaying((GroupElementView) child, play);
			} else if (!play) {
				child.stopAnimation();
			} else if (!(child instanceof View) || ((View) child).getVisibility() == View.VISIBLE) {
				child.startAnimation();
			}
		}
	}

	/**
	 * Stops all ticking and the time updates, and releases the videos.
	 */
	public void onDestroy() {
		mDestroyed = true;
		mAnimationManager.stop();
		// Ends the minute updates; mTimeStarted stays true.
		mHandler.removeCallbacks(mTimeRunnable);
		for (EngineVideoView video : mVideoViews.values()) {
			video.onPause();
		}
	}

	public void onLanguageChange() {
		if (mEngineView != null) {
			for (int i = 0; i < mEngineView.getChildCount(); i++) {
				// Only date and time views that are direct children are refreshed.
				if (mEngineView.getChildAt(i) instanceof DateTimeView) {
					((DateTimeView) mEngineView.getChildAt(i)).refresh();
				}
			}
		}
	}

	public void setVideoStateListener(IVideoState videoState) {
		// Null until set; videoSoundChangedByUser then does nothing.
		mVideoState = videoState;
	}

	public void setVideoSound(String name, float sound) {
		// An unknown name does nothing, and the queries below then give false or 0.
		EngineVideoView video = mVideoViews.get(name);
		if (video != null) {
			video.setSound(sound);
		}
	}

	public void videoSoundChangedByUser(String name, float sound) {
		if (mVideoState != null) {
			mVideoState.onSoundChangedByUser(name, sound);
		}
	}

	public void loadVideo(String name, String path) {
		EngineVideoView video = mVideoViews.get(name);
		if (video != null) {
			video.loadVideo(path);
		}
	}

	public void playVideo(String name, boolean play) {
		EngineVideoView video = mVideoViews.get(name);
		if (video != null) {
			video.playVideo(play);
		}
	}

	public boolean isVideoPlaying(String name) {
		EngineVideoView video = mVideoViews.get(name);
		return video != null && video.isVideoPlaying();
	}

	public float getCurProcess(String name) {
		EngineVideoView video = mVideoViews.get(name);
		return video != null ? video.getCurProcess() : 0;
	}

	public int getCurPlayCount(String name) {
		EngineVideoView video = mVideoViews.get(name);
		return video != null ? video.getCurPlayCount() : 0;
	}
}
