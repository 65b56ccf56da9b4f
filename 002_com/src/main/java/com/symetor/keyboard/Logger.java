package com.symetor.keyboard;

/** The secure keyboard's log, handed on to com.hy.log.Logger. */
public class Logger {
    public static void log(String s) { com.hy.log.Logger.debug(s); }
}
