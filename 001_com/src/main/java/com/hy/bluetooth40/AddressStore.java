/*
 * Keeps one address string in hyAddress.txt at the external storage root via FileLog, and mirrors
 * the last loaded or saved value in a static field; loading yields an empty string when FileLog
 * returns null or decoding fails.
 */
package com.hy.bluetooth40;

import android.os.Environment;

import com.hy.log.FileLog;

import java.io.UnsupportedEncodingException;

public class AddressStore {
	
	private static String cachedAddress;
	static String ADDRESS_FILE_NAME = "hyAddress.txt";
	
	public static String loadAddress () {
		
		try {
			
			byte[] content = FileLog.readFile(Environment.getExternalStorageDirectory().toString(), ADDRESS_FILE_NAME);
			if ( content == null ) {
				
				cachedAddress = "";
				return "";
			} else {
				
				cachedAddress = new String(content, "utf-8");
				return cachedAddress;
			}
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		cachedAddress = "";
		return cachedAddress;
	}
	
	public static void saveAddress (String address) {
		
		// A null address throws from getBytes before anything is written, leaving the cached value
		// unchanged.
		FileLog.writeFile(Environment.getExternalStorageDirectory().toString(), ADDRESS_FILE_NAME, address.getBytes(), false);
		cachedAddress = address;
	}
}
