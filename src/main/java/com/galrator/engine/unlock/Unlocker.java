package com.galrator.engine.unlock;

import com.galrator.engine.command.IntentCommand;
import com.galrator.engine.command.Trigger;
import com.galrator.engine.sdk.EngineUtil;

/**
 * Slider that unlocks the screen when released on an end point. The first IntentCommand among
 * that end point's triggers gives the activity started with the unlock.
 */
public class Unlocker extends Slider {

    public static final String TAG = "Unlocker";

    public Unlocker(EngineUtil engineUtil) {
        super(engineUtil);
        mRunIntents = false;
    }

    @Override
    protected void onReached(Point endPoint) {
        for (Trigger trigger : endPoint.mTriggers) {
            IntentCommand intentCommand = trigger.getIntentCommand();
            if (intentCommand != null) {
                mEngineUtil.mControl.unlockWithStartActivity(intentCommand.getIntent());
                return;
            }
        }
        mEngineUtil.mControl.unlock();
    }
}
