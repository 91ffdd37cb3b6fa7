package com.galrator.engine.music;

import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.view.TextElementView;

/**
 * The music widget's text: music_display shows the title, music_singer the singer.
 */
public class MusicTextView extends TextElementView {
	public static final String TAG = "MusicText";

	public MusicTextView(EngineUtil engineUtil) {
		super(engineUtil);
	}

	public void onTextChange(String text) {
		onStringExpressionChange(text);
	}
}
