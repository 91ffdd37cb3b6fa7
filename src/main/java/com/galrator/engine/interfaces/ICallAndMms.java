package com.galrator.engine.interfaces;

/**
 * The host reports missed calls and unread messages here; the counts land in the variables
 * call_missed_count and sms_unread_count.
 */
public interface ICallAndMms {
	void onMissedCallChange(int count);

	void onUnreadSmsChange(int count);
}
