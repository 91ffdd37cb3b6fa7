package com.galrator.engine.unlock;

import com.galrator.engine.sdk.EngineUtil;

/**
 * Slider whose handle may run past the ends of its Path, along the first and last segments.
 */
public class SliderEx extends Slider {

    public static final String TAG = "SliderEx";

    public SliderEx(EngineUtil engineUtil) {
        super(engineUtil);
        mOut = true;
    }
}
