/*
 * Routes each logging call through a private helper that rewrites the tag, then forwards the
 * message and optional throwable to the android.util.Log method of matching priority, returning
 * its int result unchanged.
 */
package vivo.log;

import android.util.Log;

// Thin wrapper around android.util.Log that prefixes every tag with "_V_".
public class TaggedLog {
    public static int verbose(String tag, String msg) {
    	return Log.v(addTagPrefix(tag), msg);
    }

    public static int verbose(String tag, String msg, Throwable tr) {
    	return Log.v(addTagPrefix(tag), msg, tr);
    }

    /**
     * Unlike the other levels, this overload logs only the throwable, with no message text.
     */
    public static int warning(String tag, Throwable tr) {
    	return Log.w(addTagPrefix(tag), tr);
    }

    /**
     * String concatenation turns a null tag into "_V_null", so Log never receives a null tag from
     * this class.
     */
    private static String addTagPrefix(String tag) {
    	return "_V_" + tag;
    }

    /**
     * Applies no tag prefix; it only formats the throwable's stack trace as text and writes
     * nothing to the log.
     */
    public static String stackTraceToString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static int debug(String tag, String msg) {
    	return Log.d(addTagPrefix(tag), msg);
    }

    public static int debug(String tag, String msg, Throwable tr) {
    	return Log.d(addTagPrefix(tag), msg, tr);
    }

    public static int info(String tag, String msg) {
    	return Log.i(addTagPrefix(tag), msg);
    }

    public static int info(String tag, String msg, Throwable tr) {
    	return Log.i(addTagPrefix(tag), msg, tr);
    }

    public static int warning(String tag, String msg) {
    	return Log.w(addTagPrefix(tag), msg);
    }

    public static int warning(String tag, String msg, Throwable tr) {
    	return Log.w(addTagPrefix(tag), msg, tr);
    }

    public static int error(String tag, String msg) {
    	return Log.e(addTagPrefix(tag), msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
    	return Log.e(addTagPrefix(tag), msg, tr);
    }
}
