/*
 * One callback carrying an integer event code and an untyped payload.
 */
package com.hy.callback;

public interface ChannelListener {
	void onEvent(int eventCode, Object packet);
}
