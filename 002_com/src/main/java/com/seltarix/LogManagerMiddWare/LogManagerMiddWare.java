/*
 * Forwards each levelled log call, with tag and message unchanged, to the Logger with-tag method
 * of the same level, V through E. setContext stores its argument in the shared static context
 * field.
 */
package com.seltarix.LogManagerMiddWare;

import android.content.Context;

import com.hy.log.Logger;

/** Log calls of the GZNX code, handed on to com.hy.log.Logger. */
public class LogManagerMiddWare {
    public static boolean MYLOG_SWITCH = true;
    public static Context context;

    public static void setContext(Context c) { context = c; }
    public static void MiddAndTransV(String tag, String msg) { Logger.verboseWithTag(tag, msg); }
    public static void MiddAndTransD(String tag, String msg) { Logger.debugWithTag(tag, msg); }
    public static void MiddAndTransI(String tag, String msg) { Logger.infoWithTag(tag, msg); }
    public static void MiddAndTransW(String tag, String msg) { Logger.warnWithTag(tag, msg); }
    public static void MiddAndTransE(String tag, String msg) { Logger.errorWithTag(tag, msg); }
}
