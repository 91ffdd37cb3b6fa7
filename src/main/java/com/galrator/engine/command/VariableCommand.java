/*
 * Assigns a computed value to a named engine variable, using the same condition and delay gating
 * as Command.
 */
package com.galrator.engine.command;

import android.os.Handler;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;

import org.xmlpull.v1.XmlPullParser;

public class VariableCommand extends Command {
    public static final String TAG = "VariableCommand";

    private String mVariableName;
    /**
     * Evaluated again each time the command runs, not when it is parsed.
     */
    private Expression mExpression;

    public VariableCommand(EngineUtil engineUtil) {
        super(engineUtil);
    }

    @Override
    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {
            mVariableName = parser.getAttributeValue(null, "name");
            mExpression = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "expression"), 0, null,
                    false);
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

    private Runnable mRun = new Runnable() {
        @Override
        public void run() {
            // Re-evaluates the expression before reading it, then passes the float on as a string;
            // for example, 3 becomes "3.0".
            mExpression.onVariableChange(null, null);
            mEngineUtil.onVariableValueChange(mVariableName,
                    "" + mExpression.getValue());
        }
    };

    /**
     * Overridden so that the delayed or immediate path runs this class's mRun rather than the
     * private one in Command.
     */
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
