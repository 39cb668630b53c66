package app.communication.logging;

import android.util.Log;

/**
 * Trace log of the app: method entry/exit and formatted messages tagged with the calling object.
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    /** Logs the calling method's entry. */
    public static void enter() {
        Log.v(TAG, "> " + caller());
    }

    /** Logs the calling method's exit. */
    public static void exit() {
        Log.v(TAG, "< " + caller());
    }

    /** Logs that the calling method takes the lock. */
    public static void enterLock() {
        Log.v(TAG, "lock > " + caller());
    }

    /** Logs that the calling method releases the lock. */
    public static void exitLock() {
        Log.v(TAG, "lock < " + caller());
    }

    /**
     * Logs fmt formatted with args, tagged with the class of tag. Callers that leave out the tag
     * pass the format first: a String tag is then the format and the rest are its arguments.
     */
    public static void log(Object tag, String fmt, Object... args) {
        // A String tag means the call was log(fmt, arg1, ...): fmt then holds the first argument.
        // log("%s=%d", "n", 3) formats "%s=%d" with "n" and 3, giving "n=3".
        if (tag instanceof String) {
            Object[] all = new Object[(args == null ? 0 : args.length) + 1];
            all[0] = fmt;
            if (args != null) {
                System.arraycopy(args, 0, all, 1, args.length);
            }
            Log.d(TAG, AppLogger.format((String) tag, all));
            return;
        }
        // Any other tag is named by its class's simple name. Anonymous classes have an empty
        // simple name, hence the TAG fallback.
        String name = tag == null ? TAG : tag.getClass().getSimpleName();
        Log.d(name.isEmpty() ? TAG : name, AppLogger.format(fmt, args));
    }

    public static void notice(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    private static String caller() {
        // Walks from the top of the stack and skips the stack-trace frames, this class and
        // reflection frames; the first remaining frame is the caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : stack) {
            String cls = e.getClassName();
            if (!cls.equals(DebugLog.class.getName()) && !cls.startsWith("java.lang.Thread")
                    && !cls.startsWith("dalvik.") && !cls.startsWith("java.lang.reflect")) {
                // Class app.x.Foo with method run gives "Foo.run".
                return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
            }
        }
        // Reached only when every frame was skipped.
        return "?";
    }
}
