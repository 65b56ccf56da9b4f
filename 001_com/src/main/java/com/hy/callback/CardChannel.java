package com.hy.callback;

import android.content.Context;

public interface CardChannel {
	void open(Context ctx);

	void close();

	/**
	 * Implementations make Object.finalize public, so the garbage collector may call it as well as
	 * callers.
	 */
	void finalize();

	void setListener(ChannelListener cl);
	
	void setNamedListener(String name, ChannelListener cl);

	void removeListener(ChannelListener cl);

	String getListenerKey(ChannelListener cl);

	String resolveName(Context ctx, String name);
}
