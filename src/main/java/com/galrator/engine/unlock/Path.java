/*
 * Describes a drag path as a polyline of points read from XML plus an x/y offset, and maps a drag
 * distance to a point on it. parseElement must run first. It reads the offset and the Position
 * children, then picks as base axis whichever of x or y differs more between the first and last
 * point. calcPosOnPath moves that far from the first point along the base axis, takes the other
 * coordinate from the segment that spans it, and stores the result with the offset added. getPosX
 * and getPosY return the values from the latest call.
 */
package com.galrator.engine.unlock;

import com.galrator.engine.expression.Expression;
import com.galrator.engine.sdk.EngineUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Path {

    private EngineUtil mEngineUtil;
    private Expression mX;
    private Expression mY;
    private ArrayList<Position> mPositions;
    private float mPosX;
    private float mPosY;
    /**
     * Set once in parseElement; true makes y the driving axis in calcPosOnPath, and false keeps x.
     */
    private boolean mCalcBaseY;

    public Path(EngineUtil engineUtil) {
        mEngineUtil = engineUtil;
        mPositions = new ArrayList<Position>();
    }

    /**
     * Called with the parser on the path's start tag; it consumes events through the end tag named
     * endName. Start tags other than Position are skipped, and only parser or IO exceptions give
     * false.
     */
    public boolean parseElement(XmlPullParser parser, String endName) {
        try {
            mX = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "x"), 0, null,true);
            mY = new Expression(mEngineUtil, null, parser.getAttributeValue(null, "y"), 0, null,true);
            int eventType = parser.next();
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("Position")) {
                            Position position = new Position(new Expression(mEngineUtil, null, parser.getAttributeValue(null, "x"), 0, null,true), new Expression(mEngineUtil, null, parser.getAttributeValue(null, "y"), 0, null,true));
                            mPositions.add(position);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(endName)) {
                            //最前一个和最后一个距离比较长的做为基准轴
                            Position first = mPositions.get(0);
                            Position last = mPositions.get(mPositions.size()-1);
                            if (Math.abs(first.mX.getValue() - last.mX.getValue()) < Math.abs(first.mY.getValue() - last.mY.getValue())) {
                                mCalcBaseY = true;
                            }
                            return true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return false;
    }


    /**
     * dx or dy is measured from the first point, not from the smaller end. With out false, a value
     * past either end snaps to that end point. With out true, it extrapolates along the end
     * segment, which needs at least two positions.
     */
    public void calcPosOnPath(float dx, float dy, boolean out) {
        if (!mCalcBaseY) {
            float x = mPositions.get(0).mX.getValue() + dx;
            // Only the first and last points bound the range; middle points are not checked and
            // may reach past these ends.
            Position mostLeft = mPositions.get(0);
            float most_left = mostLeft.mX.getValue();
            Position mostRight = mPositions.get(mPositions.size() - 1);
            float most_right = mostRight.mX.getValue();
            // Swapped when the path runs right to left, so that most_left always holds the smaller
            // x.
            if (most_left > most_right) {
                float temp = most_left;
                most_left = most_right;
                most_right = temp;
                Position temp_position = mostLeft;
                mostLeft = mostRight;
                mostRight = temp_position;
            }
            if (x <= most_left && !out) {
                mPosX = mostLeft.mX.getValue() + mX.getValue();
                mPosY = mostLeft.mY.getValue() + mY.getValue();
            } else if (x >= most_right && !out) {
                mPosX = mostRight.mX.getValue() + mX.getValue();
                mPosY = mostRight.mY.getValue() + mY.getValue();
            } else {
                Position current = null;
                Position after = null;
                if (x <= most_left && out) {
                    // The segment at that end, which is the last one when the path runs backward.
                    int i = mostLeft == mPositions.get(0) ? 0 : mPositions.size() - 2;
                    current = mPositions.get(i);
                    after = mPositions.get(i + 1);
                } else if (x >= most_right && out) {
                    int i = mostRight == mPositions.get(0) ? 0 : mPositions.size() - 2;
                    current = mPositions.get(i);
                    after = mPositions.get(i + 1);
                } else {
                    // Here x lies between the first and last x and the polyline is continuous, so
                    // some segment spans x and the loop breaks there. A product at or below zero
                    // means x lies between the segment's two ends. Where the path doubles back,
                    // the first spanning segment in list order wins.
                    for (int i = 0; i < mPositions.size() - 1; i++) {
                        current = mPositions.get(i);
                        after = mPositions.get(i + 1);
                        if ((x - current.mX.getValue()) * (x - after.mX.getValue()) <= 0) {
                            break;
                        }
                    }
                }
                // Linear interpolation: current (0,0), after (100,50) and x 40 give 40 / 100 * 50
                // = 20, so the point is (40, 20) plus the offset. An x of -20 on the same segment
                // extrapolates to y -10.
                float dy_on_path = (x - current.mX.getValue()) / (after.mX.getValue() - current.mX.getValue()) * (after.mY.getValue() - current.mY.getValue());
                mPosX = x + mX.getValue();
                mPosY = current.mY.getValue() + dy_on_path + mY.getValue();
            }
        } else {
            // Mirrors the x branch with the axes swapped: y drives the search and x is
            // interpolated.
            float y = mPositions.get(0).mY.getValue() + dy;
            Position mostTop = mPositions.get(0);
            float most_top = mostTop.mY.getValue();
            Position mostBottom = mPositions.get(mPositions.size() - 1);
            float most_bottom = mostBottom.mY.getValue();
            if (most_top > most_bottom) {
                float temp = most_top;
                most_top = most_bottom;
                most_bottom = temp;
                Position temp_position = mostTop;
                mostTop = mostBottom;
                mostBottom = temp_position;
            }
            if (y <= most_top && !out) {
                mPosX = mostTop.mX.getValue() + mX.getValue();
                mPosY = mostTop.mY.getValue() + mY.getValue();
            } else if (y >= most_bottom && !out) {
                mPosX = mostBottom.mX.getValue() + mX.getValue();
                mPosY = mostBottom.mY.getValue() + mY.getValue();
            } else {
                Position current = null;
                Position after = null;
                if (y <= most_top && out) {
                    // The segment at that end, which is the last one when the path runs backward.
                    int i = mostTop == mPositions.get(0) ? 0 : mPositions.size() - 2;
                    current = mPositions.get(i);
                    after = mPositions.get(i + 1);
                } else if (y >= most_bottom && out) {
                    int i = mostBottom == mPositions.get(0) ? 0 : mPositions.size() - 2;
                    current = mPositions.get(i);
                    after = mPositions.get(i + 1);
                } else {
                    for (int i = 0; i < mPositions.size() - 1; i++) {
                        current = mPositions.get(i);
                        after = mPositions.get(i + 1);
                        if ((y - current.mY.getValue()) * (y - after.mY.getValue()) <= 0) {
                            break;
                        }
                    }
                }
                // Example: current (0,0), after (50,100) and y 40 give 40 / 100 * 50 = 20, so x is
                // 20 before the offset is added.
                float dx_on_path = (y - current.mY.getValue()) / (after.mY.getValue() - current.mY.getValue()) * (after.mX.getValue() - current.mX.getValue());
                mPosX = current.mX.getValue() + dx_on_path + mX.getValue();
                mPosY = y + mY.getValue();
            }
        }
    }

    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    /**
     * Holds expressions rather than numbers, so each calcPosOnPath call reads their current
     * values.
     */
    private class Position {
        public Position(Expression x, Expression y) {
            mX = x;
            mY = y;
        }

        Expression mX;
        Expression mY;
    }
}
