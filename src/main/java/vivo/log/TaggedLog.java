package vivo.log;

import android.util.Log;

// Thin wrapper around android.util.Log that prefixes every tag with "_V_".
public class TaggedLog {
    /**
     * Each wrapper passes back android.util.Log's return value, the number of bytes written.
     */
    public static int verbose(String UITAG, String msg) {
    	return Log.v(addTagPrefix(UITAG), msg);
    }

    public static int verbose(String UITAG, String msg, Throwable tr) {
    	return Log.v(addTagPrefix(UITAG), msg, tr);
    }

    /**
     * Logs only the throwable's stack trace, with no message text.
     */
    public static int warning(String UITAG, Throwable tr) {
    	return Log.w(addTagPrefix(UITAG), tr);
    }

    /**
     * String concatenation turns a null tag into "_V_null" instead of throwing, so every wrapper
     * accepts a null tag.
     */
    private static String addTagPrefix(String UITAG) {
    	return "_V_" + UITAG;
    }

    public static String stackTraceToString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static int debug(String UITAG, String msg) {
    	return Log.d(addTagPrefix(UITAG), msg);
    }

    public static int debug(String UITAG, String msg, Throwable tr) {
    	return Log.d(addTagPrefix(UITAG), msg, tr);
    }

    public static int info(String UITAG, String msg) {
    	return Log.i(addTagPrefix(UITAG), msg);
    }

    public static int info(String UITAG, String msg, Throwable tr) {
    	return Log.i(addTagPrefix(UITAG), msg, tr);
    }

    public static int warning(String UITAG, String msg) {
    	return Log.w(addTagPrefix(UITAG), msg);
    }

    public static int warning(String UITAG, String msg, Throwable tr) {
    	return Log.w(addTagPrefix(UITAG), msg, tr);
    }

    public static int error(String UITAG, String msg) {
    	return Log.e(addTagPrefix(UITAG), msg);
    }

    public static int error(String UITAG, String msg, Throwable tr) {
    	return Log.e(addTagPrefix(UITAG), msg, tr);
    }
}
