/*
 * Shared sizes and switches; ByteUtils skips all its file writes when logEnabled is false.
 */
package com.hy.card;

public class Settings {
	public static final int KEY_SIZE = 8;
	public static final int BLOCK_SIZE = 8;

    public static String version = "1.0.0.1";

	public static boolean verboseEnabled = true;
    public static boolean logEnabled = true;	//是否写日志文件
	public static boolean traceEnabled = true;
}
