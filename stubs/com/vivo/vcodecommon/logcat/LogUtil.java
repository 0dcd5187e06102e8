// Stand-in for the analytics SDK's common logging: Android's Log, debug lines only when the
// tracker was initialised with debug on.
package com.vivo.vcodecommon.logcat;

import android.util.Log;

public class LogUtil {
    private static volatile boolean debug = false;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
