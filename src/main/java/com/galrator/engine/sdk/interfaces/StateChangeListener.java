/*
 * Receives the game's resume, pause, start and stop lifecycle events.
 */
package com.galrator.engine.sdk.interfaces;

//游戏生命周期
public interface StateChangeListener {
    void onResume();
    void onPause();
    void onStart();
    void onStop();
}
