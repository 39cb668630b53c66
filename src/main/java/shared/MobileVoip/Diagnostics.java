package shared.MobileVoip;

import app.communication.logging.AppLogger;

/**
 * Diagnostic trail of the app: one line per event, grouped by category.
 */
public class Diagnostics {

    public enum DiagnosticCategory {
        Phone, VoipOut, VCCB, P2P, User, Connectivity, Creation
    }

    /**
     * One shared instance; it keeps no state and each write goes straight to the log.
     */
    public static final Diagnostics instance = new Diagnostics();

    public void write(DiagnosticCategory category, String msg) {
        AppLogger.info("Diagnostics", "[" + category + "] " + msg);
    }
}
