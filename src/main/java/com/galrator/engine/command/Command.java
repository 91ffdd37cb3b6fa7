/*
 * Provides a single command read from XML that sets a property on a named target looked up in the
 * engine's mTriggeAbles map. parseElement splits the target attribute into an object name and a
 * property and reads the value, the condition, the delay and the delay condition. runCommand
 * re-evaluates the condition and then either runs mRun at once or posts it through a Handler.
 * Subclasses replace both parseElement and runCommand.
 */
package com.galrator.engine.command;

import android.os.Handler;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.TriggeAble;
import com.galrator.engine.view.ElementView;

import org.xmlpull.v1.XmlPullParser;

public class Command {
    public static final String TAG = "Command";

    protected EngineUtil mEngineUtil;// 全局变量

    private String mTarget;// 目标变量名
    private String mProperty;// 属性
    private String mValue;// 需要修改的值
    protected Expression mCondition;// 执行的条件，没有的话默认是1
    protected int mDelay;// 延时时间
    protected Expression mDelayCondition;

    public Command(EngineUtil engineUtil) {
        mEngineUtil = engineUtil;
    }

    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {
            String target = parser.getAttributeValue(null, "target");// 目标对象
            // Splits at the first dot, so "clock.visibility" gives the target "clock" and the
            // property "visibility". A target with no dot makes substring throw, and a missing
            // target throws too, so parsing returns false in both cases.
            int pos = target.indexOf('.');
            mTarget = target.substring(0, pos);
            mProperty = target.substring(pos + 1);
            mValue = parser.getAttributeValue(null, "value");
            mCondition = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "condition"), 1, null, false);
            String delay = parser.getAttributeValue(null, "delay");
            if (delay != null) {
                // The value is a delay in milliseconds for Handler.postDelayed; a value that is
                // not an integer makes parsing fail.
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
            TriggeAble target = mEngineUtil.mTriggeAbles.get(mTarget);
            if (target != null) {
                if (mProperty.equals("visibility")) {
                    target.onVisibilityTrigge(mValue);
                } else if (mProperty.equals("animation")) {
                    target.onAnimationTrigge(mValue);
                } else if (mProperty.equals("clickable")) {
                    target.onClickableTrigge(mValue);
                } else {
                    // Any other property needs a numeric value and a target that is an
                    // ElementView; if either is missing, the exception is caught and the command
                    // does nothing.
                    try {
                        float fValue = Float.parseFloat(mValue);
                        ((ElementView) target).onExpressionChange(mProperty,
                                fValue);
                    } catch (Exception e) {

                    }
                }
            }
        }
    };

    public void runCommand() {
        // Re-evaluates the condition first so that it reflects the variables as they are now.
        mCondition.onVariableChange(null, null);
        if (mCondition.getValue() != 0) {
            // The run is delayed only when the delay condition equals exactly 1 and a delay is
            // set. new Handler() binds to the calling thread's Looper.
            if (mDelayCondition.getValue() == 1 && mDelay != 0) {
                new Handler().postDelayed(mRun, mDelay);
            } else {
                mRun.run();
            }
        }
    }
}
