/*
 * Static logging helpers over TaggedLog: each method adds the same fixed prefix to the message and
 * passes tag, message and any throwable straight through, with no state of its own.
 */
package com.android.demovideo;

import vivo.log.TaggedLog;

public class DemoVideoHelper {
    public static String stackTraceToString(Throwable throwable) {
        return TaggedLog.stackTraceToString(throwable);
    }

    /**
     * Writes at TaggedLog's debug level, despite the method name.
     */
    public static void logInfo(String tag, String msg) {
        TaggedLog.debug(tag, ("===DemoVideoHelper==" + msg));
    }

    public static void logInfo(String tag, String msg, Throwable throwable) {
        TaggedLog.debug(tag, ("===DemoVideoHelper==" + msg), throwable);
    }

    public static void logError(String tag, String msg) {
        TaggedLog.error(tag, ("===DemoVideoHelper==" + msg));
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        TaggedLog.error(tag, "===DemoVideoHelper==" + msg, throwable);
    }

    /**
     * Writes at TaggedLog's info level, not a warning level.
     */
    public static void logWarn(String tag, String msg) {
        TaggedLog.info(tag, "===DemoVideoHelper==" + msg);
    }

    /**
     * Writes at TaggedLog's verbose level.
     */
    public static void logDebug(String tag, String msg) {
        TaggedLog.verbose(tag, "===DemoVideoHelper==" + msg);
    }
}
