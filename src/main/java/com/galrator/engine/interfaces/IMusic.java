package com.galrator.engine.interfaces;

/**
 * The host reports the music player's state here; it is shown by the theme's MusicControl.
 */
public interface IMusic {
	void onSetCover(IEngineBitmap cover);

	void onSetTitle(String title);

	void onSetSinger(String singer);

	void onSetIsPlaying(boolean isPlaying);
}
