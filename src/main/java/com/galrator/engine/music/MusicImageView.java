package com.galrator.engine.music;

import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.view.ImageElementView;

/**
 * The music widget's image; music_album_cover shows the cover the host reports.
 */
public class MusicImageView extends ImageElementView {
	public static final String TAG = "MusicImage";

	public MusicImageView(EngineUtil engineUtil) {
		super(engineUtil);
	}

	public void onSetCover(IEngineBitmap cover) {
		setBitmap(null, cover == null ? null : cover.getBitmap());
	}
}
