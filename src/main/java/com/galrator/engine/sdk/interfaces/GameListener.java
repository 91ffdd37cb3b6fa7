/*
 * Callbacks for the game finishing loading and for it exiting.
 */
package com.galrator.engine.sdk.interfaces;

public interface GameListener {
    void onGameLoaded(); //游戏加载完
    void onGameExit(); //游戏退出
}
