/*
 * Drives every registered animation from one main-looper Handler that reschedules itself each
 * frame while the engine is alive. stop saves each animation's clock and start restores it before
 * ticking again.
 */
package com.galrator.engine.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrator.engine.sdk.EngineUtil;

import java.util.ArrayList;

public class AnimationManager {
	private ArrayList<Animation> mAnimation;
	private Handler mHandler;
	private EngineUtil mEngineUtil;

	public AnimationManager(EngineUtil engineUtil) {
		mEngineUtil = engineUtil;
		mAnimation = new ArrayList<Animation>();
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Returning here without rescheduling ends the loop once the engine is destroyed.
				if (mEngineUtil.mDestroyed) {
					removeMessages(0);
					return;
				}
				
				for (Animation animation : mAnimation) {
					animation.timeRun();
				}
				
				// Reschedules at mFrameRate minus 3 ms, so a value of 16 gives a 13 ms delay.
				sendEmptyMessageDelayed(0, mEngineUtil.mFrameRate - 3);
			}
		};
	}

	public void reset() {
		mAnimation.clear();
		mHandler.removeMessages(0);
	}

	public void addAnimation(Animation animation) {
		mAnimation.add(animation);
	}

	public void start() {
		if (mAnimation.size() > 0) {
			for (Animation animation : mAnimation) {
				animation.restore();
			}
			
			mHandler.sendEmptyMessageDelayed(0, mEngineUtil.mFrameRate);
		}
	}
	
	public void stop() {
		mHandler.removeMessages(0);
		for (Animation animation : mAnimation) {
			animation.save();
		}
	}
}
