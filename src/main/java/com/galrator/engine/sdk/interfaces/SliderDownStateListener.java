/*
 * Callbacks for a slider being pulled away and being restored.
 */
package com.galrator.engine.sdk.interfaces;

public interface SliderDownStateListener {
    void onPullDown(); //切走
    void onHide(); //还原
}
