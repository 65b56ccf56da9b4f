/*
 * Contract for a key channel; listener-taking methods report through a ChannelListener, and
 * readSerialNumber and signData return Strings.
 */
package com.hy.callback;

import android.content.Context;

public interface CardChannel {
	void open(Context ctx);

	void disConnectKey();

	void finalize();

	void connect(ChannelListener cl);
	
	void signAsync(String data, ChannelListener cl);

	void fetchCertificate(ChannelListener cl);

	String readSerialNumber(ChannelListener cl);

	String signData(Context ctx, String data);
}
