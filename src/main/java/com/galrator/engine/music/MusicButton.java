/*
 * A button for music transport whose name attribute picks its role: music_play, music_pause,
 * music_next or music_prev. Touch down fires the down triggers and shows the pressed state. Touch
 * up restores the normal state and calls the matching music method on the engine's control. Based
 * on the MusicControl playing flag, the play button takes touches only while stopped and the pause
 * button only while playing, and onSetIsPlaying shows or hides each of them to match.
 */
package com.galrator.engine.music;

import com.galrator.engine.command.Button;
import com.galrator.engine.command.Trigger;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class MusicButton extends Button{
	
	public static final String TAG = "MusicButton";
	public String name;

	public MusicButton(EngineUtil engineUtil) {
		super(engineUtil);
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String endTagName) {
		// An element without a name is rejected before the base class parses it, and MusicControl
		// then does not register it.
		name = parser.getAttributeValue(null, "name");
		if (name == null) {
			return false;
		}
		
		super.parseElement(parser, endTagName);
		return true;
	}
	
	@Override
	public boolean isTouched(float x, float y) {
		// Play and pause refuse touches while the playing flag hides them. Other names test only
		// the rectangle.
		if (name.equals("music_play")) {
			if (mEngineUtil.mMusicControl.mIsPlaying) {
				return false;
			}
		}
		else if (name.equals("music_pause")) {
			if (!mEngineUtil.mMusicControl.mIsPlaying) {
				return false;
			}
		}
		return mRect.contains(x, y);
	}
	
	@Override
	public void onTouchDown(float x, float y) {
		for (Trigger trigger : mTriggers) {
			if (trigger.mAction != null && trigger.mAction.equals("down")) {
				trigger.onTrigger();
			}
		}
		
		if (mPressedState != null) {
			mPressedState.setActive();
			if (mNormalState != null) {
				mNormalState.setUnActive(true);
			}
		}
	}
	
	@Override
	public void onTouchUp(float x, float y) {
		if (mPressedState != null) {
			if (mNormalState != null) {
				mNormalState.setActive();
			}
			mPressedState.setUnActive(true);
		}
		
		// The action runs on release, after the visual state is restored. A name other than the
		// four listed only changes the visual state.
		if (name.equals("music_play")) {
			mEngineUtil.mControl.musicPlay();
		}
		else if (name.equals("music_pause")) {
			mEngineUtil.mControl.musicPause();
		}
		else if (name.equals("music_next")) {
			mEngineUtil.mControl.musicNext();
		}
		else if (name.equals("music_prev")) {
			mEngineUtil.mControl.musicPrev();
		}
	}
	
	public void onSetIsPlaying(boolean isPlaying) {
		if (mNormalState == null) {
			return;
		}
		// Reads the flag from MusicControl rather than the argument. MusicControl sets the flag
		// before calling here, so the two agree.
		if (name.equals("music_play")) {
			if (mEngineUtil.mMusicControl.mIsPlaying) {
				mNormalState.setUnActive(true);
			}
			else {
				mNormalState.setActive();
			}
		}
		else if (name.equals("music_pause")) {
			if (!mEngineUtil.mMusicControl.mIsPlaying) {
				mNormalState.setUnActive(true);
			}
			else {
				mNormalState.setActive();
			}
		}
	}
}
