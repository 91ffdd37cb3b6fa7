/*
 * Runs a named engine command instead of setting a property on a target, keeping the condition and
 * delay gating of Command. parseElement reads only the command, the condition and the delay
 * attributes, so no target is needed.
 */
package com.galrator.engine.command;

import android.os.Handler;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class ExternCommand extends Command {
    public static final String TAG = "ExternCommand";

    private String mCommand;

    public ExternCommand(EngineUtil engineUtil) {
        super(engineUtil);
    }

    @Override
    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {
            mCommand = parser.getAttributeValue(null, "command");
            mCondition = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "condition"), 1, null, false);
            String delay = parser.getAttributeValue(null, "delay");
            if (delay != null) {
                mDelay = Integer.parseInt(delay);
            }
            mDelayCondition = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "delayCondition"), 1, null,
                    false);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * This private field is separate from Command's own mRun, which is why runCommand is
     * overridden: the inherited version would run the base class's runnable.
     */
    private Runnable mRun = new Runnable() {
        @Override
        public void run() {
            // "unlock" vibrates, pauses the engine and then unlocks, in that order; every other
            // command name is passed on unchanged to doExtraCommand.
            if (mCommand.equals("unlock")) {
                mEngineUtil.vibrate(50l);
                mEngineUtil.onPause();
                mEngineUtil.mControl.unlock();
            } else {
                mEngineUtil.mControl.doExtraCommand(mCommand);
            }
        }
    };

    @Override
    public void runCommand() {
        mCondition.onVariableChange(null, null);
        if (mCondition.getValue() != 0) {
            if (mDelayCondition.getValue() == 1 && mDelay != 0) {
                new Handler().postDelayed(mRun, mDelay);
            } else {
                mRun.run();
            }
        }
    }
}
