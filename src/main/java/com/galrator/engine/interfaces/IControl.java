/*
 * The services the engine asks of its host. EngineUtil loads bitmaps through getBitmap with the
 * theme directory and scale, calls parseManifestStart and parseManifestEnd around each theme
 * parse, forwards vibrate, and fills user-defined text from getUserDefineText; commands reach
 * startActivity.
 */
package com.galrator.engine.interfaces;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * What the engine asks of its host app: bitmaps, sounds, music keys, sensors, content providers,
 * unlocking and starting activities. BaseEngineControl is the Android-side implementation.
 */
public interface IControl {
	void unlock();

	void vibrate(long milliseconds);

	/**
	 * getScaledBitmap treats a null result, or one whose bitmap is null, as an error.
	 */
	IEngineBitmap getBitmap(String filename, float scale, int mmType);

	IEngineBitmap getBitmap(String filename, float scale);

	IEngineBitmap getBitmap(String drawableString);

	IEngineBitmap getBitmap(int width, int height, Bitmap.Config config);

	void loadSound(String filename);

	void playSound(String filename, float volume, boolean loop, boolean notStopOther);

	boolean isMusicSupport();

	void musicPlay();

	void musicPause();

	void musicNext();

	void musicPrev();

	void registContentProvider(String type, String fields[], String where, String extraWhere[], String orderBy, String nameField,
			String valueFields[], String errors[]);

	void registSensorBinder(String type, String[] variables);

	/**
	 * parseView calls this after the file check and calls parseManifestEnd in a finally block, so
	 * End follows Start even when the parse throws.
	 */
	void parseManifestStart();

	void parseManifestEnd();

	void makeDefaultTheme(String path);

	void setWallpaperInfo(String filename, float scale);

	void startActivity(Intent intent);

	void doExtraCommand(String command);

	void unlockWithStartActivity(Intent intent);

	void onResume();

	void onPause();

	void onLanguageChange();

	String getUserDefineText();
}
