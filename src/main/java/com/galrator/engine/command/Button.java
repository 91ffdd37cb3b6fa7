/*
 * Describes a touchable button built from an XML element, and the triggers it fires when touched.
 * parseElement reads the position, size and visibility as Expressions that call back into this
 * object, reads the child Trigger, Normal and Pressed elements, and then registers the button with
 * its group. The rect is rebuilt whenever a position expression changes and serves as the hit
 * area. Touch callbacks fire the triggers whose action matches the event and switch between the
 * normal and pressed states. Visibility changes and visibility or clickable commands all set one
 * flag, mDisable.
 */
package com.galrator.engine.command;

import android.graphics.RectF;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.Clickable;
import com.galrator.engine.sdk.interfaces.TriggeAble;
import com.galrator.engine.unlock.State;
import com.galrator.engine.view.EngineView;
import com.galrator.engine.view.GroupElementView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Button implements Expression.ExpressionChangeListener, Clickable,
        TriggeAble {
    public static final String TAG = "Button";

    /**
     * Hit area, offset by the group's position; onPosChange rebuilds it.
     */
    protected RectF mRect;

    protected Expression mX;// 位置
    protected Expression mY;
    protected Expression mWidth;
    protected Expression mHeight;
    protected Expression mVisibility;

    protected String mName;

    protected State mNormalState;
    protected State mPressedState;

    protected ArrayList<Trigger> mTriggers;

    protected EngineUtil mEngineUtil;
    protected EngineView mLockScreenView;
    protected GroupElementView mGroupElementView; // 所属的groupElement

    /**
     * True when the visibility expression is 0 or below, or when a visibility or clickable command
     * turns the button off; isDisable checks it before looking at the group.
     */
    protected boolean mDisable;

    public Button(EngineUtil engineUtil) {
        mEngineUtil = engineUtil;
        mLockScreenView = mEngineUtil.mEngineView;
        mRect = new RectF();
        mTriggers = new ArrayList<Trigger>();
    }

    /**
     * Call this before parseElement, because the states receive the group during parsing, the rect
     * is offset by it, and the button adds itself to it when its element closes.
     */
    public void setGroupElementView(GroupElementView gev) {
        mGroupElementView = gev;
    }

    public boolean parseElement(XmlPullParser parser, String elementName) {
        try {

            mName = parser.getAttributeValue(null, "name");

            mX = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "x"), 0, this, true);

            mY = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "y"), 0, this, true);

            mWidth = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "w"), 0, this, true);

            mHeight = new Expression(mEngineUtil, null,
                    parser.getAttributeValue(null, "h"), 0, this, true);

            // This is the only expression given the id "visibility", so onExpressionChange can
            // tell its updates apart from the four position expressions, which have a null id.
            mVisibility = new Expression(mEngineUtil, "visibility",
                    parser.getAttributeValue(null, "visibility"), 1, this,
                    false);

            // The group offset is added as in onPosChange. Example: x=10, y=20, w=100, h=40 in a
            // group at (0,0) gives (10,20)-(110,60).
            onPosChange();

            // Reads child elements until the end tag named elementName is reached and skips end
            // tags with any other name; a Normal or Pressed child that fails to parse is set back
            // to null.
            int eventType = parser.next();
            while (true) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("Trigger")) {
                        Trigger trigger = new Trigger(mEngineUtil);
                        if (trigger.parseElement(parser, "Trigger")) {
                            mTriggers.add(trigger);
                        }
                    } else if (parser.getName().equals("Normal")) {
                        mNormalState = new State(mEngineUtil);
                        mNormalState.setGroupElementView(mGroupElementView);
                        if (!mNormalState.parseElement(parser, "Normal")) {
                            mNormalState = null;
                        }
                    } else if (parser.getName().equals("Pressed")) {
                        mPressedState = new State(mEngineUtil);
                        mPressedState.setGroupElementView(mGroupElementView);
                        if (!mPressedState.parseElement(parser, "Pressed")) {
                            mPressedState = null;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // When the element closes, the button starts in its normal look: the normal
                    // state is shown and the pressed state is hidden.
                    if (parser.getName().equals(elementName)) {
                        if (mNormalState != null) {
                            mNormalState.setActive();
                        }
                        if (mPressedState != null) {
                            mPressedState.setUnActive(true);
                        }
                        if (mGroupElementView != null) {
                            mGroupElementView.addButton(this);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        }

        // Reached only after the parser throws, in which case the button is never added to the
        // group.
        return false;
    }

    @Override
    public boolean isTouched(float x, float y) {
        // RectF.contains counts the left and top edges but not the right and bottom ones, so a
        // button with zero width or height never reports a touch.
        return mRect.contains(x, y);
    }

    @Override
    public void onTouchDown(float x, float y) {
        // Fires every trigger whose action is "down" and then shows the pressed state; onTouchUp
        // does the reverse with the "up" triggers.
        for (Trigger trigger : mTriggers) {
            if (trigger.mAction != null && trigger.mAction.equals("down")) {
                trigger.onTrigger();
            }
        }
        if (mPressedState != null) {
            mPressedState.setActive();
        }
        if (mNormalState != null) {
            mNormalState.setUnActive(true);
        }
    }

    @Override
    public void onTouchMove(float x, float y) {

    }

    @Override
    public void onTouchUp(float x, float y) {
        for (Trigger trigger : mTriggers) {
            if (trigger.mAction != null && trigger.mAction.equals("up")) {
                trigger.onTrigger();
            }
        }
        if (mPressedState != null) {
            mPressedState.setUnActive(true);
        }
        if (mNormalState != null) {
            mNormalState.setActive();
        }
    }

    @Override
    public void onTouchCancel(float x, float y) {

    }

    @Override
    public void onDoubleDown() {
        // Only "double" triggers fire here, and the state that is shown does not change.
        for (Trigger trigger : mTriggers) {
            if (trigger.mAction != null && trigger.mAction.equals("double")) {
                trigger.onTrigger();
            }
        }
    }

    @Override
    public void onExpressionChange(String expressionID, float newValue) {
        // Example: if visibility becomes 0, mDisable is set to true; if it becomes 0.5, mDisable
        // is set to false. Any other id is a position change.
        if (expressionID != null && expressionID.equals("visibility")) {
            mDisable = newValue > 0 ? false : true;
        } else {
            onPosChange();
        }
    }

    public void onPosChange() {
        // Does nothing until all four position expressions exist, so a call made before
        // parseElement has created them leaves the rect as it is.
        if (mX != null && mY != null && mWidth != null && mHeight != null) {
            mRect.set(mX.getValue(), mY.getValue(), mX.getValue()
                    + mWidth.getValue(), mY.getValue() + mHeight.getValue());
            if (mGroupElementView != null) {
                mRect.offset(mGroupElementView.getX(), mGroupElementView.getY());
            }
        }
    }

    @Override
    public boolean isDisable() {
        // The flag takes priority. After that, the group must have visibility exactly 1 for the
        // button to stay enabled; for example, a group visibility of 0 disables it. A button with
        // no group is enabled.
        if (mDisable) {
            return true;
        }
        if (mGroupElementView != null) {
            if (mGroupElementView.getVisibility() == 1) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onClick() {
        for (Trigger trigger : mTriggers) {
            if (trigger.mAction != null && trigger.mAction.equals("click")) {
                trigger.onTrigger();
            }
        }
        // The normal state is restored only when a pressed state exists, so a button with only a
        // Normal state keeps it as it is.
        if (mPressedState != null) {
            if (mNormalState != null) {
                mNormalState.setActive();
            }
            mPressedState.setUnActive(true);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void onVisibilityTrigge(String visibility) {
        // Any value other than "true", "false" or "toggle" leaves the flag unchanged.
        if (visibility.equals("true")) {
            mDisable = false;
        } else if (visibility.equals("false")) {
            mDisable = true;
        } else if (visibility.equals("toggle")) {
            mDisable = !mDisable;
        }
    }

    @Override
    public void onAnimationTrigge(String animation) {

    }

    @Override
    public void onClickableTrigge(String enable) {
        onVisibilityTrigge(enable);
    }

    public IntentCommand getIntentCommand() {
        // Only the first trigger is checked; intent commands in later triggers are never returned.
        if (mTriggers != null && mTriggers.size() > 0) {
            return mTriggers.get(0).getIntentCommand();
        }
        return null;
    }

}
