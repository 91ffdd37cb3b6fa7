/*
 * One named screen state: parses the element tags between its start and end tags into views,
 * attaching each to a given group or directly to the engine view. It keeps its own list of those
 * views so it can show, hide, move and animate them together. setGroupElementView must be called
 * before parseElement for the views to join a group. setActive makes the views visible and active,
 * starts their animations and fires the optional trigger, and setUnActive hides them again, either
 * stopping or pausing their animations.
 */
package com.galrator.engine.unlock;

import com.galrator.engine.command.Trigger;
import com.galrator.engine.sdk.EngineUtil;
import com.galrator.engine.sdk.interfaces.ElementViewInterface;
import com.galrator.engine.view.DateTimeView;
import com.galrator.engine.view.EngineView;
import com.galrator.engine.view.FrameElementView;
import com.galrator.engine.view.GroupElementView;
import com.galrator.engine.view.ImageElementView;
import com.galrator.engine.view.ImageNumber;
import com.galrator.engine.view.SourceImageElementView;
import com.galrator.engine.view.TextElementView;
import com.galrator.engine.view.TimeView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class State {

    /**
     * The views this state owns, in document order; every bulk operation below iterates over
     * exactly this list.
     */
    private ArrayList<ElementViewInterface> mViews;
    private EngineUtil mEngineUtil;
    /**
     * Taken from the engine at construction and used as the parent only when no group has been
     * set.
     */
    private EngineView mLockScreenView;
    /**
     * When set before parsing, new views are attached to this group instead of to the engine view.
     */
    protected GroupElementView mGroupElementView;
    private boolean mIsActive;
    /**
     * The last Trigger parsed; it fires on every setActive call.
     */
    private Trigger mTrigger;

    public State(EngineUtil engineUtil) {
        mEngineUtil = engineUtil;
        mLockScreenView = mEngineUtil.mEngineView;
        mViews = new ArrayList<ElementViewInterface>();
    }

    public void setGroupElementView(GroupElementView groupElementView) {
        mGroupElementView = groupElementView;
    }

    /**
     * The parser must sit on this state's start tag; on success it returns true with the parser on
     * the matching end tag named endTag.
     */
    public boolean parseElement(XmlPullParser parser, String endTag) {
        try {
            // Advances past this state's own start tag so the loop sees only its contents.
            int eventType = parser.next();
            // Holds the parse result of the most recent child; a child that fails is not added to
            // either parent or mViews, and parsing carries on with the next tag.
            boolean ret = false;
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each recognised tag name maps to one view type, and every branch follows
                        // the same steps: parse, attach to the group or the engine view, then
                        // record in mViews.
                        if (parser.getName().equals("Image")) {
                            ImageElementView imageElementView = new ImageElementView(mEngineUtil);
                            ret = imageElementView.parseElement(parser, "Image");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    imageElementView.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(imageElementView);
                                // Recorded here so setActive and setUnActive can reach the view
                                // even when it lives inside a group.
                                mViews.add(imageElementView);
                            }
                        } else if (parser.getName().equals("Frame")) {
                            FrameElementView frameElementView = new FrameElementView(mEngineUtil);
                            ret = frameElementView.parseElement(parser, "Frame");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    frameElementView.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(frameElementView);
                                mViews.add(frameElementView);
                            }
                        } else if (parser.getName().equals("SourceImage")) {
                            SourceImageElementView elementView = new SourceImageElementView(mEngineUtil);
                            ret = elementView.parseElement(parser, "SourceImage");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    elementView.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(elementView);
                                mViews.add(elementView);
                            }
                        } else if (parser.getName().equals("Text")) {
                            TextElementView textElementView = new TextElementView(mEngineUtil);
                            ret = textElementView.parseElement(parser, "Text");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    textElementView.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(textElementView);
                                mViews.add(textElementView);
                            }
                        } else if (parser.getName().equals("Time")) {
                            TimeView timeElementView = new TimeView(mEngineUtil);
                            ret = timeElementView.parseElement(parser, "Time");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    timeElementView.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(timeElementView);
                                mViews.add(timeElementView);
                            }
                        } else if (parser.getName().equals("DateTime")) {
                            DateTimeView dateTimeView = new DateTimeView(mEngineUtil);
                            ret = dateTimeView.parseElement(parser, "DateTime");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    dateTimeView.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(dateTimeView);
                                mViews.add(dateTimeView);
                            }
                        } else if (parser.getName().equals("ImageNumber")) {
                            ImageNumber imageNumber = new ImageNumber(mEngineUtil);
                            ret = imageNumber.parseElement(parser, "ImageNumber");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    imageNumber.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(imageNumber);
                                mViews.add(imageNumber);
                            }
                        } else if (parser.getName().equals("Group")) {
                            GroupElementView groupElementView = new GroupElementView(mEngineUtil);
                            ret = groupElementView.parseElement(parser, "Group");
                            if (ret) {
                                if (mGroupElementView != null) {
                                    groupElementView.setParentGroup(mGroupElementView);
                                } else
                                    mLockScreenView.addElementView(groupElementView);
                                mViews.add(groupElementView);
                            }
                        }else if (parser.getName().equals("Trigger")) {
                            // A later Trigger tag replaces any earlier one.
                            mTrigger = new Trigger(mEngineUtil);
                            ret = mTrigger
                                    .parseElement(parser, "Trigger");
                            if (!ret) {
                                // A failed Trigger also discards a previously parsed one, leaving
                                // this state without a trigger.
                                mTrigger = null;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Matching is by name only, so the first closing tag named endTag ends
                        // parsing; tags with other names, and anything nested in unrecognised
                        // tags, are passed over or read as if they were direct children.
                        if (parser.getName().equals(endTag))
                            return true;
                        break;
                }
                // Children parse up to their own end tags, so this next call moves on to the
                // sibling that follows.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        // Reached only through a parser or I/O exception, so the whole state is reported as failed
        // even if some views were already attached.
        return false;
    }

    /**
     * Makes every owned view active and visible, starts its animations, then fires the trigger
     * once after all views are shown.
     */
    public void setActive() {
        for (ElementViewInterface view : mViews) {
            view.setActive(1);
            view.setVisibility(1);
            view.startAnimation();
        }
        if(mTrigger != null)
            mTrigger.onTrigger();
        mIsActive = true;
    }

    /**
     * stopAnimation chooses between stopping and pausing the views' animations; either way each
     * view is then made inactive and hidden.
     */
    public void setUnActive(boolean stopAnimation) {
        for (ElementViewInterface view : mViews){
            if(stopAnimation)
                view.stopAnimation();
            else
                view.pauseAnimation();
            view.setActive(0);
            view.setVisibility(0);
        }
        mIsActive = false;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Applies the same offset to every owned view, so they move as a unit.
     */
    public void moveBy(float x, float y) {
        for (ElementViewInterface view : mViews) {
            view.setMoveBy(x, y);
        }
    }

    /**
     * Starts animations without changing visibility or the active flag, unlike setActive.
     */
    public void startAnimation() {
        for (ElementViewInterface view : mViews) {
            view.startAnimation();
        }
    }

    /**
     * Stops animations while leaving visibility and the active flag untouched, unlike setUnActive.
     */
    public void stopAnimation() {
        for (ElementViewInterface view : mViews) {
            view.stopAnimation();
        }
    }
}
