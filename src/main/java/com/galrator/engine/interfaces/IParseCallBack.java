package com.galrator.engine.interfaces;

import android.view.View;

/**
 * Told once, on the main thread, when Engine.loadViewAsync has parsed the theme.
 */
public interface IParseCallBack {
	/**
	 * @param view the loaded view, or null when the parse failed
	 */
	void onParseFinished(View view);
}
