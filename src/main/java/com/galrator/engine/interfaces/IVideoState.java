package com.galrator.engine.interfaces;

/**
 * Told about the theme's videos, each by its name.
 */
public interface IVideoState {
	void onPrepared(String name);

	void onCompletion(String name);

	void onSoundChangedByUser(String name, float sound);
}
