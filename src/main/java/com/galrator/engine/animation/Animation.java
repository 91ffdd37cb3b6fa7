/*
 * Base clock for key-frame animations: it measures elapsed milliseconds from a start time, feeds
 * them to onCurTime and loops back to 0 at maxTime.
 */
package com.galrator.engine.animation;

import android.os.SystemClock;

public abstract class Animation {
	private long mStartTime;
	private boolean mPlaying;
	private boolean mPaused;
	private long mSaveTime;
	private boolean mSaved;

	/*
	 * onCurTime is called when play animation
	 * get animation state by time
	 */
	public abstract void onCurTime(long time);
	// maxTime to loop animation
	public abstract long maxTime();

	public void start() {
		if (!mPlaying) {
			mPlaying = true;
			// Resuming after pause keeps the old start time, so the paused span counts as elapsed.
			if (mPaused) {
				mPaused = false;
			} else {
				mStartTime = SystemClock.uptimeMillis();
				onCurTime(0);
			}
		}
	}

	public void pause() {
		mPlaying = false;
		mPaused = true;
	}

	public void stop() {
		if (mPlaying) {
			mPlaying = false;
			onCurTime(0);
		}
	}

	public void save() {
		mSaveTime = SystemClock.uptimeMillis();
		mSaved = true;
	}

	public void restore() {
		if (mSaved) {
			mSaved = false;
			// Shifts the start by the saved gap: started at 1000, saved at 1500 and restored at
			// 4000 gives a start of 3500, so playback resumes at 500.
			mStartTime += (SystemClock.uptimeMillis() - mSaveTime);
		}
	}

	public void timeRun() {
		if (!mPlaying) {
			return;
		}

		long nowTime = SystemClock.uptimeMillis();
		long curTime = nowTime - mStartTime;
		if (curTime >= maxTime() || curTime < 0) {
			mStartTime = SystemClock.uptimeMillis();
			curTime = 0;
		}
		onCurTime(curTime);
	}
}
