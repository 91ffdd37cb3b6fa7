/*
 * Parses a music widget group from the layout XML and holds the parts that player updates reach:
 * album cover, title and singer text, and play and pause buttons. Children are recognised by tag
 * and by name attribute, and each MusicButton that parses is added to the engine's clickable list.
 * When the control reports no music support, child tags are ignored and the group is rejected at
 * its end tag. The onSet methods route updates to the matching child and do nothing for parts the
 * layout lacks. onSetIsPlaying also stores the flag the buttons read.
 */
package com.galrator.engine.music;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.interfaces.IEngineBitmap;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.view.GroupElementView;

import org.xmlpull.v1.XmlPullParser;

public class MusicControl extends GroupElementView{
	
	public static final String TAG = "MusicControl";
	
	private MusicImageView  mCover;
	private MusicTextView   mTitle;
	private MusicTextView   mSinger;
	private MusicButton		mPlayButton;
	private MusicButton		mPauseButton;
	
	/**
	 * Playing flag that MusicButton reads for touch handling and visibility. It is written by
	 * onSetIsPlaying.
	 */
	public boolean          mIsPlaying;

	public MusicControl(EngineUtil engineUtil) {
		super(engineUtil);
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String endTagName) {
		try {		
			name = parser.getAttributeValue(null, "name");
			// Only position and visibility come from attributes. Alpha and rotation take fixed
			// defaults.
			x = new Expression(mEngineUtil, "x", parser.getAttributeValue(null, "x"), 0.0f, null, true);
			y = new Expression(mEngineUtil, "y", parser.getAttributeValue(null, "y"), 0.0f, null, true);
			visibility = new Expression(mEngineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1.0f, null, false);
			// The children read these through the group getters.
			alpha = new Expression(mEngineUtil, "alpha", null, 255.0f, null, false);
			// One expression object serves all three rotations.
			rotation = rotationX = rotationY = new Expression(mEngineUtil, "rotation", null, 0.0f, null, false);
			mActive = 1.0f;
					
			// Loops over parser events until the end tag named endTagName.
			int type = parser.next();
			while(true) {
				switch(type) {
				case XmlPullParser.START_TAG:
					// Without music support, child tags are skipped, but their contents still pass
					// through this loop until the end tag.
					if (!mEngineUtil.mControl.isMusicSupport()) {
						break;
					}
				
					if (parser.getName().equals("MusicImage")) {
						MusicImageView musicImageView = new MusicImageView(mEngineUtil);
						musicImageView.parseElement(parser, "MusicImage");
						musicImageView.setParentGroup(this);
						// Only an image named music_album_cover becomes the cover target. Other
						// images are parsed and parented but not kept here.
						if ((musicImageView.getName() != null) && musicImageView.getName().equals("music_album_cover")) {
							mCover = musicImageView;
						}
					}
					else if (parser.getName().equals("MusicText")) {
						MusicTextView musicTextView = new MusicTextView(mEngineUtil);
						musicTextView.parseElement(parser, "MusicText");
						musicTextView.setParentGroup(this);
						if ((musicTextView.getName() != null)) {
							if (musicTextView.getName().equals("music_display")) {
								mTitle = musicTextView;
							}
							else if (musicTextView.getName().equals("music_singer")) {
								mSinger = musicTextView;
							}
						}
					}
					else if (parser.getName().equals("MusicButton")) {
						MusicButton musicButton = new MusicButton(mEngineUtil);
						musicButton.setGroupElementView(this);
						if (musicButton.parseElement(parser, "MusicButton")) {
							// Only play and pause are kept here, because they alone react to the
							// playing flag.
							if (musicButton.name.equals("music_play")) {
								mPlayButton = musicButton;
							}
							else if (musicButton.name.equals("music_pause")) {
								mPauseButton = musicButton;
							}
							
							// Each button that parses becomes clickable whatever its name,
							// including next and previous.
							mEngineUtil.mClickAbles.add(musicButton);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(endTagName)) {
						// Expression listeners are attached only when the group is accepted.
						if (mEngineUtil.mControl.isMusicSupport()) {
							x.setExpressionChangeListener(this);
							y.setExpressionChangeListener(this);
							visibility.setExpressionChangeListener(this);
							return true;
						}
						return false;
					}
					break;
				}
				type = parser.next();
			}
		}
		catch (Throwable e) {
			// Nothing todo
		}
		
		// A parse that did not reach the end tag fails, so the caller drops the group.
		return false;
	}
	
	public void onSetCover(IEngineBitmap cover) {
		if (mCover != null) {
			mCover.onSetCover(cover);
		}
	}
	
	public void onSetTitle(String title) {
		if(mTitle != null) {
			mTitle.onTextChange(title);
		}
	}
	
	public void onSetSinger(String singer) {
		if (mSinger != null) {
			mSinger.onTextChange(singer);
		}
	}
	
	/**
	 * The flag is stored before the buttons are told, because MusicButton.onSetIsPlaying reads
	 * this field, not its argument.
	 */
	public void onSetIsPlaying(boolean isPlaying) {
		mIsPlaying = isPlaying;
		if (mPlayButton != null) {
			mPlayButton.onSetIsPlaying(isPlaying);
		}
		
		if (mPauseButton != null) {
			mPauseButton.onSetIsPlaying(isPlaying);
		}
	}
}
