package solredor.MobileVoip.services;

import app.communication.logging.AppLogger;

/**
 * Service log: messages of the running service, marked with the signed-in user.
 */
public final class ServiceLog {

    private static final String TAG = "ServiceLog";

    /**
     * Volatile so a name set on one thread shows up in logs written from others.
     */
    private static volatile String userName = "";

    private ServiceLog() {
    }

    public static void setUserName(String name) {
        // Null is stored as "", so the prefix reads "[] " instead of "[null] ".
        userName = name == null ? "" : name;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        AppLogger.info(tag, "[" + userName + "] " + msg);
    }
}
