package com.hy.sign;

import android.content.Context;

/**
 * The fields of the key's certificate that ParseCertTask fills and the certificate view shows.
 */
public class SharedHelper {
	public String issuerName = "";
	public String subjectName = "";
	public String validity = "";

	void clear() {
		issuerName = "";
		subjectName = "";
		validity = "";
	}

	/** Keeps the parsed fields in the app's preferences. */
	void save() {
		BluetoothKey.context.getSharedPreferences("hy_cert", Context.MODE_PRIVATE).edit()
				.putString("issuerName", issuerName).putString("subjectName", subjectName)
				.putString("validity", validity).apply();
	}
}
