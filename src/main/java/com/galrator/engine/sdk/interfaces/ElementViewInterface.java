/*
 * Declares what an element view offers the engine: its EngineUtil, animation start, stop and
 * pause, extra translate, alpha and rotation offsets, a move by a delta, sizes, a source string,
 * float visibility and active values, and parent value change notices.
 */
package com.galrator.engine.sdk.interfaces;

import com.galrator.engine.sdk.EngineUtil;

public interface ElementViewInterface {
    EngineUtil getEngineUtil();
    //动画 Start
    void startAnimation();
    //动画 Stop
    void stopAnimation();
    //动画 Pause
    void pauseAnimation();

    void setMoveBy(float dx, float dy);
    void setExtraTranslate(float x, float y);
    void setExtraAlpha(float extraAlpha);
    void setExtraRotation(float extraRotation);
    void setExtraRotationX(float extraRotationX);
    void setExtraRotationY(float extraRotationY);

    void setSize(int width, int height);
    void setAnimationSize(float width, float height);
    void setSource(String source);

    void onParentValueChange(String name);

    void setVisibility(float visibility);
    void setActive(float active);
}
