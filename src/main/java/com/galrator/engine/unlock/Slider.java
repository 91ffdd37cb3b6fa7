package com.galrator.engine.unlock;

import com.galrator.engine.command.Trigger;
import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.Clickable;
import com.galrator.engine.sdk.interfaces.TriggeAble;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Drag handle: a StartPoint dragged along an optional Path (or freely without one) onto one of
 * the EndPoints. Releasing on an end point runs its Triggers, then the handle snaps back.
 */
public class Slider implements Clickable, TriggeAble {

    public static final String TAG = "Slider";

    protected EngineUtil mEngineUtil;
    /** Passed to Path.calcPosOnPath: true lets the handle run past the path ends. */
    protected boolean mOut = false;
    /** False leaves the end point's IntentCommands to onReached (Unlocker starts the intent). */
    protected boolean mRunIntents = true;
    protected boolean mDisable;
    private String mName;
    private Path mPath;
    private Point mStartPoint;
    private ArrayList<Point> mEndPoints;
    /** The end point showing its Reached state during a drag, or null. */
    private Point mReachedPoint;
    private float mDownX;
    private float mDownY;
    private float mBaseX;
    private float mBaseY;

    public Slider(EngineUtil engineUtil) {
        mEngineUtil = engineUtil;
        mEndPoints = new ArrayList<Point>();
    }

    /**
     * Reads Path, StartPoint and EndPoint children until the END_TAG named endTag. Without a
     * StartPoint the element is rejected with false.
     */
    public boolean parseElement(XmlPullParser parser, String endTag) {
        try {
            mName = parser.getAttributeValue(null, "name");
            int eventType = parser.next();
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("Path")) {
                            mPath = new Path(mEngineUtil);
                            if (!mPath.parseElement(parser, "Path"))
                                mPath = null;
                        } else if (parser.getName().equals("StartPoint")) {
                            mStartPoint = new Point();
                            mStartPoint.parseElement(parser, "StartPoint");
                        } else if (parser.getName().equals("EndPoint")) {
                            Point endPoint = new Point();
                            endPoint.parseElement(parser, "EndPoint");
                            mEndPoints.add(endPoint);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(endTag)) {
                            if (mStartPoint == null)
                                return false;
                            showStates(true);
                            return true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Also catches the runtime exception Path throws for a Path without Position.
        }
        return false;
    }

    @Override
    public boolean isTouched(float x, float y) {
        return mStartPoint.contains(x, y);
    }

    @Override
    public void onTouchDown(float x, float y) {
        mDownX = x;
        mDownY = y;
        if (mPath != null) {
            // The path position at zero delta is the base the handle offset is measured from.
            mPath.calcPosOnPath(0, 0, mOut);
            mBaseX = mPath.getPosX();
            mBaseY = mPath.getPosY();
        }
        if (mStartPoint.mPressed != null) {
            mStartPoint.mPressed.setActive();
            hide(mStartPoint.mNormal);
        }
    }

    @Override
    public void onTouchMove(float x, float y) {
        float dx = x - mDownX;
        float dy = y - mDownY;
        if (mPath != null) {
            mPath.calcPosOnPath(dx, dy, mOut);
            dx = mPath.getPosX() - mBaseX;
            dy = mPath.getPosY() - mBaseY;
        }
        moveHandle(dx, dy);
        float handleX = mStartPoint.centerX() + dx;
        float handleY = mStartPoint.centerY() + dy;
        Point reached = null;
        for (Point endPoint : mEndPoints) {
            if (endPoint.contains(handleX, handleY)) {
                reached = endPoint;
                break;
            }
        }
        // States switch only when the reached point changes, since State.setActive restarts the
        // animations and runs the state's trigger each time.
        if (reached != mReachedPoint) {
            if (mReachedPoint != null) {
                hide(mReachedPoint.mReached);
                show(mReachedPoint.mNormal);
            }
            if (reached != null) {
                show(reached.mReached);
                hide(reached.mNormal);
            }
            mReachedPoint = reached;
        }
    }

    /**
     * The handle is reset before the triggers run, so a trigger that hides this slider is not
     * undone by the reset.
     */
    @Override
    public void onTouchUp(float x, float y) {
        Point reached = mReachedPoint;
        reset();
        if (reached != null) {
            for (Trigger trigger : reached.mTriggers) {
                trigger.onTrigger(mRunIntents);
            }
            onReached(reached);
        }
    }

    @Override
    public void onTouchCancel(float x, float y) {
        reset();
    }

    /** Called on release over endPoint, after its triggers have run. */
    protected void onReached(Point endPoint) {
    }

    @Override
    public void onDoubleDown() {
    }

    @Override
    public void onClick() {
    }

    @Override
    public boolean isDisable() {
        return mDisable;
    }

    @Override
    public String getName() {
        return mName;
    }

    /** "false" hides every state and disables; "true" shows the Normal states and enables. */
    @Override
    public void onVisibilityTrigge(String visibility) {
        if (visibility.equals("true") || visibility.equals("false")) {
            mDisable = visibility.equals("false");
            moveHandle(0, 0);
            mReachedPoint = null;
            showStates(!mDisable);
        }
    }

    @Override
    public void onAnimationTrigge(String animation) {
    }

    @Override
    public void onClickableTrigge(String enable) {
        if (enable.equals("true")) {
            mDisable = false;
        } else if (enable.equals("false")) {
            mDisable = true;
        }
    }

    /** Puts the handle back: no offset, start Normal shown, the reached end point on Normal. */
    private void reset() {
        moveHandle(0, 0);
        // Normal was hidden on down only when a Pressed state exists.
        if (mStartPoint.mPressed != null) {
            mStartPoint.mPressed.setUnActive(true);
            show(mStartPoint.mNormal);
        }
        if (mReachedPoint != null) {
            hide(mReachedPoint.mReached);
            show(mReachedPoint.mNormal);
            mReachedPoint = null;
        }
    }

    /** State.moveBy sets the offset rather than adding to it. */
    private void moveHandle(float dx, float dy) {
        if (mStartPoint.mNormal != null)
            mStartPoint.mNormal.moveBy(dx, dy);
        if (mStartPoint.mPressed != null)
            mStartPoint.mPressed.moveBy(dx, dy);
    }

    /** Shows (or hides, with false) every Normal state and hides every Pressed and Reached one. */
    private void showStates(boolean normal) {
        ArrayList<Point> points = new ArrayList<Point>(mEndPoints);
        points.add(mStartPoint);
        for (Point point : points) {
            if (normal)
                show(point.mNormal);
            else
                hide(point.mNormal);
            hide(point.mPressed);
            hide(point.mReached);
        }
    }

    private static void show(State state) {
        if (state != null)
            state.setActive();
    }

    private static void hide(State state) {
        if (state != null)
            state.setUnActive(true);
    }

    /**
     * A StartPoint or EndPoint: the area x, y .. x+w, y+h in screen pixels, its states, and the
     * Triggers run on release (used for end points only).
     */
    protected class Point {
        Expression mX;
        Expression mY;
        Expression mW;
        Expression mH;
        State mNormal;
        State mPressed;
        State mReached;
        ArrayList<Trigger> mTriggers = new ArrayList<Trigger>();

        void parseElement(XmlPullParser parser, String endTag)
                throws XmlPullParserException, IOException {
            mX = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "x"), 0, null, true);
            mY = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "y"), 0, null, true);
            mW = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "w"), 0, null, true);
            mH = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "h"), 0, null, true);
            int eventType = parser.next();
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("Normal")) {
                            mNormal = parseState(parser, name);
                        } else if (name.equals("Pressed")) {
                            mPressed = parseState(parser, name);
                        } else if (name.equals("Reached")) {
                            mReached = parseState(parser, name);
                        } else if (name.equals("Trigger")) {
                            Trigger trigger = new Trigger(mEngineUtil);
                            if (trigger.parseElement(parser, "Trigger"))
                                mTriggers.add(trigger);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(endTag))
                            return;
                        break;
                }
                eventType = parser.next();
            }
        }

        /** No group is set, so the state's views go straight on the engine view. */
        private State parseState(XmlPullParser parser, String name) {
            State state = new State(mEngineUtil);
            return state.parseElement(parser, name) ? state : null;
        }

        /** Right and bottom edges excluded, as in RectF.contains. */
        boolean contains(float x, float y) {
            float left = mX.getValue();
            float top = mY.getValue();
            return x >= left && x < left + mW.getValue() && y >= top && y < top + mH.getValue();
        }

        float centerX() {
            return mX.getValue() + mW.getValue() / 2;
        }

        float centerY() {
            return mY.getValue() + mH.getValue() / 2;
        }
    }
}
