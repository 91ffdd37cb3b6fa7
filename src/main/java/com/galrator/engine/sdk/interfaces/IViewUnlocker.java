/*
 * Supplies an unlocker View by name for an EngineUtil, with resume, pause and destroy lifecycle
 * callbacks.
 */
package com.galrator.engine.sdk.interfaces;

import android.view.View;

import com.galrator.engine.sdk.EngineUtil;

public interface IViewUnlocker {
    View loadUnlockerView(String name, EngineUtil engineUtil);
    void onResume();
    void onPause();
    void onDestory();
}
