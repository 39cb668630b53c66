package shared.MobileVoip;

import app.communication.logging.AppLogger;

/**
 * Usage events of the app (what MobileApplication.getAnalytics() returns), written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /** An event of category, action and label with its value. */
    public void sendEvent(String category, String action, String label, long value) {
        // Only written to the log; a null argument appears as "null" in the line, and value is
        // printed as a plain number.
        AppLogger.info(TAG, "event category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
    }

    /** A named event with one parameter. */
    public void logEvent(String event, String param) {
        // The event and its parameter end up in one log line with the event name first.
        AppLogger.info(TAG, "event " + event + ": " + param);
    }

    /** A named event with two parameters. */
    public void trackEvent(String event, String param, String value) {
        AppLogger.info(TAG, "event " + event + ": " + param + ", " + value);
    }
}
