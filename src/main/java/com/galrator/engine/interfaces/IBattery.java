package com.galrator.engine.interfaces;

/**
 * The host reports the battery here; the values land in the variables battery_level and
 * battery_state.
 */
public interface IBattery {
	void onBatteryLevelChange(int level);

	void onBatteryStateChange(int state);
}
