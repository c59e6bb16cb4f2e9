/*
 * Gates debug output behind a process-wide switch; String.valueOf turns a null message into the
 * text null before logging.
 */
package com.cmic.cmccssolibrary.util;

import android.util.Log;

/**
 * 日志工具：debug 仅在开启调试时输出，error 总是输出
 */
public class LogUtil {
    /**
     * Volatile so a setDebug made on one thread is seen by logging calls on others.
     */
    private static volatile boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
