package com.galrator.engine.interfaces;

import android.graphics.Bitmap;

/**
 * A bitmap handed out by the host. Its size may be known while the bitmap itself is null.
 */
public interface IEngineBitmap {
	int getWidth();

	int getHeight();

	Bitmap getBitmap();

	void recycle();
}
