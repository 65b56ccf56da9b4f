/*
 * Wraps android.util.Log at five levels, each with plain, tagged, context-prefixed and indented
 * variants, all silent unless Settings.verboseEnabled is true and the message is non-null. Context
 * variants prepend app version details looked up on every call; only the indented variants also
 * append the line to a fixed log file, and only when Settings.logEnabled is set as well. No state
 * is kept between calls.
 */
package com.hy.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.hy.card.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {

	/**
	 * Tag for every variant without a tag argument, including the indented ones.
	 */
	private static final String LOG_TAG = "Larkspan";
	/**
	 * Repeated once per indent level, e.g. level 2 prefixes eight spaces; zero or negative levels
	 * add nothing.
	 */
	private static final String INDENT_UNIT = "    ";
	
	/**
	 * Creates a fresh SimpleDateFormat per call, so no formatter is shared between threads; the
	 * result ends with a space, ready to prefix a message.
	 */
	public static String timestamp() {
		
		Date d = new Date();  
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");  
        return sdf.format(d);
	}

	/**
	 * If the lookup throws NameNotFoundException the fields keep null and -1, giving
	 * "versionName:null packageName:null versionCode:-1 & ".
	 */
	private static String appInfo(Context ctx) {
		String versionName = null;
		String packageName = null;
		int versionCode = -1;
		try {
			final PackageInfo packageInfo = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			versionName = packageInfo.versionName;
			packageName = packageInfo.packageName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "versionName:" + versionName + " packageName:" + packageName
				+ " versionCode:" + versionCode + " & ";
	}

	/**
	 * Both checks come before any work, so a disabled logger builds no indent; the line then goes
	 * to logcat and to appendToFile, which repeats the verbose check and adds Settings.logEnabled.
	 */
	public static void verboseIndented(int indentLevel, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				String ws = "";
				for (int i = 0; i < indentLevel; i++) {
					ws += INDENT_UNIT;
				}
				Log.v(LOG_TAG, ws + s);
				Logger.appendToFile(ws + s);
			}
		}
	}

	/**
	 * Queries the package manager through appInfo on every message and never writes to the file.
	 */
	public static void verbose(Context ctx, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.v(LOG_TAG, appInfo(ctx) + s);
			}
		}
	}

	public static void verboseWithTag(Context ctx, String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.v(tag, appInfo(ctx) + s);
			}
		}
	}

	public static void verbose(String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.v(LOG_TAG, s);
			}
		}
	}

	public static void verboseWithTag(String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.v(tag, s);
			}
		}
	}

	/**
	 * Every level, debug through error, is gated by Settings.verboseEnabled rather than a flag of
	 * its own.
	 */
	public static void debugIndented(int indentLevel, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				String ws = "";
				for (int i = 0; i < indentLevel; i++) {
					ws += INDENT_UNIT;
				}
				Log.d(LOG_TAG, ws + s);
				Logger.appendToFile(ws + s);
			}
		}
	}

	public static void debug(Context ctx, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.d(LOG_TAG, appInfo(ctx) + s);
			}
		}
	}

	public static void debugWithTag(Context ctx, String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.d(tag, appInfo(ctx) + s);
			}
		}
	}

	public static void debug(String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.d(LOG_TAG, s);
			}
		}
	}

	public static void debugWithTag(String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.d(tag, s);
			}
		}
	}

	public static void infoIndented(int indentLevel, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				String ws = "";
				for (int i = 0; i < indentLevel; i++) {
					ws += INDENT_UNIT;
				}
				Log.i(LOG_TAG, ws + s);
				Logger.appendToFile(ws + s);
			}
		}
	}

	public static void info(Context ctx, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.i(LOG_TAG, appInfo(ctx) + s);
			}
		}
	}

	public static void infoWithTag(Context ctx, String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.i(tag, appInfo(ctx) + s);
			}
		}
	}

	public static void info(String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.i(LOG_TAG, s);
			}
		}
	}

	public static void infoWithTag(String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.i(tag, s);
			}
		}
	}

	public static void warnIndented(int indentLevel, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				String ws = "";
				for (int i = 0; i < indentLevel; i++) {
					ws += INDENT_UNIT;
				}
				Log.w(LOG_TAG, ws + s);
				Logger.appendToFile(ws + s);
			}
		}
	}

	public static void warn(Context ctx, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.w(LOG_TAG, appInfo(ctx) + s);
			}
		}
	}

	public static void warnWithTag(Context ctx, String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.w(tag, appInfo(ctx) + s);
			}
		}
	}

	public static void warn(String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.w(LOG_TAG, s);
			}
		}
	}

	public static void warnWithTag(String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.w(tag, s);
			}
		}
	}

	/**
	 * ErrorCodes.checkResult uses error(String), so its messages reach logcat but never the file.
	 */
	public static void errorIndented(int indentLevel, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				String ws = "";
				for (int i = 0; i < indentLevel; i++) {
					ws += INDENT_UNIT;
				}
				Log.e(LOG_TAG, ws + s);
				Logger.appendToFile(ws + s);
			}
		}
	}

	public static void error(Context ctx, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.e(LOG_TAG, appInfo(ctx) + s);
			}
		}
	}

	public static void errorWithTag(Context ctx, String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.e(tag, appInfo(ctx) + s);
			}
		}
	}

	public static void error(String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.e(LOG_TAG, s);
			}
		}
	}

	public static void errorWithTag(String tag, String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				Log.e(tag, s);
			}
		}
	}

	/**
	 * Opens the file in append mode, writes one CRLF-terminated line and closes it on every call;
	 * any IOException is printed and the line is lost instead of thrown.
	 */
	public static void appendToFile(String s) {
		if (Settings.verboseEnabled) {
			if (s != null) {
				if (Settings.logEnabled) {
					File f = new File("/sdcard/" + "LarkspanLOG.txt");
					BufferedWriter bw = null;

					try {
						// If opening fails, bw stays null and the write block below is skipped.
						bw = new BufferedWriter(new FileWriter(f, true));
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					try {
						if (bw != null) {
							bw.write(s + "\r\n");
							// Closing here flushes the buffer; the close in finally has no further
							// effect on a closed writer but still releases the file when write
							// throws.
							bw.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (bw != null) {
							try {
								bw.close();
							} catch (IOException ignore) {
							}
						}
					}
				}
			}
		}
	}
}
