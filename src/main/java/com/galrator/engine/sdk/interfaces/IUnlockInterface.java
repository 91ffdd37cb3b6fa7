/*
 * Lets a caller unlock, start an activity from an Intent, or do both.
 */
package com.galrator.engine.sdk.interfaces;

import android.content.Intent;

public interface IUnlockInterface {
    void unLock(); //解锁
    void startActivity(Intent intent); //启动activity
    void unLockWithStartActivity(Intent intent);
}
