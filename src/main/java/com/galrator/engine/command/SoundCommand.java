/*
 * Plays a sound file named in XML, loading it while parsing so that playback can start straight
 * away.
 */
package com.galrator.engine.command;

import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class SoundCommand extends Command {
    public static final String TAG = "SoundCommand";

    private String mSound;
    private float mVolume = 1.0f;
    private boolean mLoop = false;
    private boolean mKeepCur = false;

    public SoundCommand(EngineUtil engineUtil) {
        super(engineUtil);
    }

    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {
            mSound = parser.getAttributeValue(null, "sound");
            if (mSound == null) {
                // Without a sound attribute the command is rejected before anything is loaded.
                return false;
            }
            mSound = mEngineUtil.mXmlPath + mSound;
            mEngineUtil.mControl.loadSound(mSound);

            String temp = parser.getAttributeValue(null, "volume");
            if (temp != null) {
                mVolume = Float.parseFloat(temp);
            }
            temp = parser.getAttributeValue(null, "loop");
            if (temp != null) {
                // Boolean.parseBoolean returns true only for "true" in any case; any other text
                // gives false.
                mLoop = Boolean.parseBoolean(temp);
            }
            temp = parser.getAttributeValue(null, "keepCur");
            if (temp != null) {
                mKeepCur = Boolean.parseBoolean(temp);
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void runCommand() {
        // Plays every time it is called; this class never reads a condition or a delay.
        mEngineUtil.mControl.playSound(mSound, mVolume, mLoop, mKeepCur);
    }
}
