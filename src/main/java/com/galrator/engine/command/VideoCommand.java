/*
 * Controls a named video view: it sets the volume, loads and plays a source, or starts or stops
 * playback. There is no condition or delay check.
 */
package com.galrator.engine.command;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class VideoCommand extends Command {
    public static final String TAG = "VideoCommand";

    private String mVideoViewName;
    private String mSrc;
    private Expression mPlay;
    private Expression mSound;

    public VideoCommand(EngineUtil engineUtil) {
        super(engineUtil);
    }

    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {

            mVideoViewName = parser.getAttributeValue(null, "name");
            mSrc = parser.getAttributeValue(null, "src");
            // Both expressions are given -1, and runCommand treats -1 as "not set" when choosing a
            // branch.
            mPlay = new Expression(mEngineUtil, "play",
                    parser.getAttributeValue(null, "play"), -1, null, false);
            mSound = new Expression(mEngineUtil, "sound",
                    parser.getAttributeValue(null, "sound"), -1, null, false);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void runCommand() {
        // Only one branch runs, in priority order. For example, sound="0.5" sets the volume to 0.5
        // and ignores src and play. With no sound but a src, the video is loaded from the XML path
        // and played. Otherwise it plays only when play equals exactly 1 and is stopped for any
        // other value.
        if (mSound.getValue() != -1) {
            float fSound = mSound.getValue();
            mEngineUtil.setVideoSound(mVideoViewName, fSound);
            mEngineUtil.videoSoundChangedByUser(mVideoViewName, fSound);
        } else if (mSrc != null) {
            mEngineUtil.loadVideo(mVideoViewName, mEngineUtil.mXmlPath + mSrc);
            mEngineUtil.playVideo(mVideoViewName, true);
        } else {
            mEngineUtil.playVideo(mVideoViewName, mPlay.getValue() == 1);
        }
    }
}
