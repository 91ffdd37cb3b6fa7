/*
 * Implements the engine's control callbacks on top of Android services. It decodes and caches
 * bitmaps by file path, plays short sounds through a SoundPool made on first use, feeds
 * accelerometer readings into engine variables, vibrates the device and starts activities. The
 * constructor creates the Engine with this object as its control, so the engine calls back into
 * these methods. Lifecycle calls are forwarded to the engine. onResume and onPause also register
 * and unregister the sensor listener, and onDestroy releases the sound pool, unregisters the
 * sensor and recycles each cached bitmap. Many methods catch and drop failures, so callers see a
 * null or unchanged result instead of an exception.
 */
package com.galrator.engine.interfaces.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.galrator.engine.interfaces.IControl;
import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.Engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaseEngineControl implements IControl, SensorEventListener{

	private Engine 		  mEngine;
	/**
	 * Keyed by file path. Once an entry is stored, later requests for that path get the same
	 * EngineBitmap object back until onDestroy recycles and clears the cache.
	 */
	private HashMap<String, EngineBitmap> mBitmapCache;
	private Context		  mContext;
	private SoundPool 	  mSoundPool;
	private HashMap<String, Integer> mSoundsId;
	/**
	 * Stream id of the last sound started here. Zero means none, and playSound relies on that to
	 * decide whether there is a stream to stop.
	 */
	private int			  mStreamId;
	private SensorManager mSensorManager;
	private Sensor		  mSensor;
	/**
	 * Engine variable names for the sensor's x, y and z axes by index. A null entry means that
	 * axis is not published.
	 */
	private String 		  mSensorVariables[];
	/**
	 * Smoothed per-axis values, reset to zero on each registSensorBinder call.
	 */
	private float		  mLastSensorValue[];
	/**
	 * Tracks whether this listener is registered, so registration and unregistration are not
	 * repeated.
	 */
	private boolean		  mRegisted;
	
	public BaseEngineControl(Context context) {
		mContext = context;
		// The engine receives this object as its control, so it can call the methods below.
		mEngine  = new Engine(context, this);
		mBitmapCache = new HashMap<String, BaseEngineControl.EngineBitmap>();
	}
	
	public Engine getEngine() {
		return mEngine;
	}
	
	/**
	 * Reads only the image header. With inJustDecodeBounds set, decodeFile fills outWidth and
	 * outHeight without allocating pixels.
	 */
	private synchronized Options decodeBitmapBounds(String path) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}
	
	/**
	 * Scales both axes by scale. A scale of 1 returns the decoded bitmap as is, and -1 fits the
	 * screen width: a 540 px wide image on a 1080 px screen gets scale 2.0. Any failure, including
	 * an unreadable file, yields null.
	 */
	private synchronized Bitmap decodeBitmap(String path, float scale) {
		Bitmap result = null;
		
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (scale != 1.0f) {
				Matrix matrix = new Matrix();
				if (scale == -1.0f) {
					scale = (float)mContext.getResources().getDisplayMetrics().widthPixels / (float)bitmap.getWidth();
				}
				 
				matrix.postScale(scale, scale);
				result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// createBitmap can hand back its source when nothing changes. Recycling the source
				// in that case would destroy the result, so only a distinct source is recycled.
				if (result != bitmap) {
					bitmap.recycle();
				}
			}
			else {
				result = bitmap;
			}
		}
		catch (Throwable e) {
			// Nothing todo
		}
		return result;
	}
	
	@Override
	public void unlock() {
	}

	@Override
	public void vibrate(long milliseconds) {
		try {
			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(milliseconds);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IEngineBitmap getBitmap(String filename, float scale, int mmType) {
		return null;
	}

	@Override
	public IEngineBitmap getBitmap(String filename, float scale) {
		// On a miss a fresh entry is made. Decoding runs only when the entry has no bitmap, so an
		// entry whose bitmap was recycled or failed to decode is filled again on the next call.
		EngineBitmap engineBitmap = mBitmapCache.get(filename);
		if (engineBitmap == null) {
			engineBitmap = new EngineBitmap();
		}
		if (engineBitmap.mBitmap == null) {
			try {
				Options opts = decodeBitmapBounds(filename);
				// The size comes from the file bounds rounded to nearest. For example, 101 px at
				// scale 0.5 gives 50.5 + 0.5, truncated to 51. Scale -1 fits the screen width.
				float sizeScale = scale == -1.0f ? (float)mContext.getResources().getDisplayMetrics().widthPixels / opts.outWidth : scale;
				engineBitmap.mWidth = (int)(opts.outWidth * sizeScale + 0.5f);
				engineBitmap.mHeight = (int)(opts.outHeight * sizeScale + 0.5f);
				// The stored size comes from the file bounds, not from the decoded bitmap, so
				// width and height are set even when decoding returns null.
				engineBitmap.mBitmap = decodeBitmap(filename, scale);
				// On a re-decode this stores the same entry again, which leaves the map unchanged.
				mBitmapCache.put(filename, engineBitmap);
			}
			catch (Exception e) {
				// Nothing todo
			}
		}
		
		return engineBitmap;
	}

	@Override
	public IEngineBitmap getBitmap(String drawableString) {
		
		return null;
	}

	@Override
	public IEngineBitmap getBitmap(int width, int height, Bitmap.Config config) {
		// Blank bitmaps are not cached, and onDestroy does not recycle them.
		EngineBitmap engineBitmap = new EngineBitmap();
		
		try {
			engineBitmap.mWidth = width;
			engineBitmap.mHeight = height;
			// If createBitmap throws, for example on a zero size, the size fields are already set
			// but mBitmap stays null.
			engineBitmap.mBitmap = Bitmap.createBitmap(width, height, config);
		}
		catch (Exception e) {
		}
		
		return engineBitmap;
	}
	
	/**
	 * Holds a bitmap together with the size reported to the engine. The size can differ from the
	 * bitmap's own dimensions by the rounding in getBitmap.
	 */
	private class EngineBitmap implements IEngineBitmap{
		
		public Bitmap mBitmap;
		public int mWidth;
		public int mHeight;
		
		@Override
		public int getWidth() {
			return mWidth;
		}

		@Override
		public int getHeight() {
			return mHeight;
		}

		@Override
		public Bitmap getBitmap() {
			return mBitmap;
		}

		@Override
		public void recycle() {
			// Clearing the field after recycling makes getBitmap(String, float) treat the cached
			// entry as empty and decode it again.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}			
		}
		
	}
	
	@Override
	public void loadSound(String filename) {
		try {
			// The id map and the pool are both created on first use, so neither loading nor
			// playing needs a setup call first.
			if (mSoundsId == null) {
				mSoundsId = new HashMap<String, Integer>();
			}
			
			if (mSoundPool == null) {
				// Allows up to 10 simultaneous streams on the music audio stream.
				mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			}
			
			// load returns a sound id at once while decoding continues in the background. The id
			// is stored under the file path.
			mSoundsId.put(filename, mSoundPool.load(filename, 1));
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}

	@Override
	public void playSound(String filename, float volume, boolean loop, boolean notStopOther) {
		try {
			// Unless notStopOther is set, the stream this object started last is stopped first.
			if (!notStopOther) {
				if (mStreamId != 0) {
					mSoundPool.stop(mStreamId);
					mStreamId = 0;
				}
			}
			
			// SoundPool treats -1 as loop forever and 0 as play once.
			int loopTimes = loop ? -1 : 0;
			Integer soundId = mSoundsId.get(filename);
			// A path that was never loaded is loaded on demand.
			if (soundId == null) {
				loadSound(filename);
				soundId = mSoundsId.get(filename);
			}
			// The new stream id replaces the old one, so a later call can stop only the most
			// recent stream.
			mStreamId = mSoundPool.play(soundId, volume, volume, 0, loopTimes, 1.0f);
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}

	@Override
	public boolean isMusicSupport() {
		return false;
	}

	@Override
	public void musicPlay() {
	}
	
	@Override
	public void musicPause() {
	}

	@Override
	public void musicNext() {
	}

	@Override
	public void musicPrev() {
	}

	@Override
	public void registContentProvider(String type, String fields[], String where, String extraWhere[], String orderBy, String nameField,
			String valueFields[], String errors[]) {
	}

	@Override
	public void registSensorBinder(String type, String[] variables) {
		try {
			mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager == null) {
				return;
			}
	
			int nSensorType = 0;
			// Only the name accelerometer selects a sensor type.
			if (type.equals("accelerometer")) {
				nSensorType = Sensor.TYPE_ACCELEROMETER;
			}
			mSensor = mSensorManager.getDefaultSensor(nSensorType);
			if (mSensor == null) {
				return;
			}
			
			// The variables and the smoothed values are replaced on every call, so smoothing
			// restarts from zero.
			mSensorVariables = variables;
			mLastSensorValue = new float[3];
			
			// Registers once at UI rate. onResume registers again at game rate after an onPause.
			if (!mRegisted) {
				mRegisted = true;
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}
	
	@Override
	public void parseManifestStart() {
	}

	@Override	
	public void parseManifestEnd() {
	}	
	
	@Override
	public void makeDefaultTheme(String path) {
	}
	@Override
	public void setWallpaperInfo(String filename, float scale) {
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			mContext.startActivity(intent);
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}

	@Override
	public void doExtraCommand(String command) {
		if (command == null) {
			return;
		}
	}
	
	@Override
	public void unlockWithStartActivity(Intent intent) {
		unlock();
		startActivity(intent);	
	}

	@Override
	public void onResume() {
		try {
			mEngine.onResume();
			
			// Re-registers the sensor that onPause removed. The flag prevents a second
			// registration when registSensorBinder has already registered it.
			if (mSensor != null && !mRegisted) {
				mRegisted = true;
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}

	@Override
	public void onPause() {
		try {
			mEngine.onPause();
			
			if (mSensor != null && mRegisted) {
				mRegisted = false;
				// Unregisters this listener from all its sensors, which here is the single bound
				// sensor.
				mSensorManager.unregisterListener(this);
			}
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}

	@Override
	public void onLanguageChange() {
		mEngine.onLanguageChange();
	}

	@Override
	public String getUserDefineText() {
		return null;
	}

	public void onDestroy() {
		try {
			mEngine.onDestroy();
			
			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
			}
			
			if (mSoundsId != null) {
				mSoundsId.clear();
				mSoundsId = null;
			}
			
			if (mSensor != null && mRegisted) {
				mRegisted = false;
				mSensorManager.unregisterListener(this);
			}
			
			// Each cached bitmap is recycled before the map is cleared, so an EngineBitmap still
			// held elsewhere reports a null bitmap afterwards.
			Iterator<Map.Entry<String, EngineBitmap>> iter = mBitmapCache.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, EngineBitmap> entry = iter.next();
				if (entry.getValue() != null) {
					entry.getValue().recycle();
				}
			}
			mBitmapCache.clear();
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			// Each axis moves toward the reading by 0.4 per event, and only while they differ by
			// at least 1.0. For example, a steady reading of 2.3 from 0 gives 0.4, 0.8, 1.2, 1.6, then
			// stops.
			for (int i = 0; i < 3; i++) {
				if (mSensorVariables[i] == null) {
					continue;
				}
				// A difference under 1.0 in either direction leaves the axis and its variable
				// unchanged, which damps small jitter.
				if (event.values[i] - mLastSensorValue[i] >= 1.0f) {
					mLastSensorValue[i] += 0.4f;
					// The engine variable gets the new value as a decimal string, for example
					// "0.4".
					mEngine.mEngineUtil.mVariableManager.setValue(mSensorVariables[i], "" + mLastSensorValue[i]);
				}
				else if (event.values[i] - mLastSensorValue[i] <= -1.0f) {
					mLastSensorValue[i] -= 0.4f;
					mEngine.mEngineUtil.mVariableManager.setValue(mSensorVariables[i], "" + mLastSensorValue[i]);
				}
			}
		}
		catch (Throwable e) {
			// Nothing todo
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
