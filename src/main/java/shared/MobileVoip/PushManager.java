package shared.MobileVoip;

import app.communication.logging.AppLogger;
import app.communication.tasks.PushMessagesTask;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Fetches the push messages waiting on the server into the notifications box.
 */
public class PushManager {

    private final MobileApplication app;

    public PushManager(MobileApplication app) {
        this.app = app;
    }

    /** Starts a PushMessagesTask; unless forced, not while a call is active. */
    public void fetchPushMessages(boolean force) {
        // A forced fetch runs even during a call; otherwise it is skipped while BaseActivity
        // reports a call, and nothing is queued for later.
        if (!force && BaseActivity.isActive()) {
            AppLogger.debug("PUSH", "[fetchPushMessages] call active -> skip");
            return;
        }
        new PushMessagesTask(app).execute();
    }
}
