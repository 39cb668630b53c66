package app.communication.logging;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The app's logger: every level goes to android.util.Log under the caller's tag. Messages are
 * format strings (String.format) for the arguments that follow.
 */
public final class AppLogger {

    private AppLogger() {
    }

    public static void verbose(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void debug(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void info(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void warning(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void error(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    /**
     * Java picks this overload over the varargs one when the last argument is a Throwable, so the
     * stack trace gets logged. msg is not formatted.
     */
    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void stackTrace(String tag, Throwable tr) {
        Log.e(tag, "", tr);
    }

    /**
     * fmt formatted with args; when they don't fit its specifiers, fmt followed by the arguments
     * as they are.
     */
    static String format(String fmt, Object... args) {
        // A null format logs "null" and drops the arguments.
        if (fmt == null) {
            return "null";
        }
        try {
            // With too few arguments or a wrong type, String.format throws instead of logging. For
            // example, "id %d" with "abc" becomes "id %d abc".
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(fmt);
            // args is null only when a caller passes (Object[]) null.
            if (args != null) {
                for (Object arg : args) {
                    sb.append(' ').append(arg);
                }
            }
            return sb.toString();
        }
    }
}
