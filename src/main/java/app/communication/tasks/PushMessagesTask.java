/*
 * Fetches the messages on a background thread while holding the engine lock. Back on the main
 * thread in onPostExecute, it adds each message to the app's NotiboxManager and then refreshes the
 * manager once.
 */
package app.communication.tasks;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Notibox.Notibox;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;

import android.os.AsyncTask;

import app.communication.logging.AppLogger;
import shared.MobileVoip.MobileApplication;

/**
 * Asks the engine for the push messages waiting on the server for the logged-on user and files
 * them in the notifications box.
 */
public class PushMessagesTask extends AsyncTask<Void, Void, NotiboxMessage[]> {

    private static final String TAG = "PUSHMESSAGES";

    private final MobileApplication app;

    public PushMessagesTask(MobileApplication app) {
        this.app = app;
    }

    @Override
    protected NotiboxMessage[] doInBackground(Void... params) {
        String userName = app.appUserControl.getUserName();
        // The engine call runs between myLock and myUnlock, and finally releases the lock even if
        // GetMessages throws.
        CLock.getInstance().myLock();
        try {
            // A missing user name is sent as the empty string; any other name is lower-cased with
            // the default locale.
            return Notibox.getInstance().GetMessages(userName == null ? "" : userName.toLowerCase());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void onPostExecute(NotiboxMessage[] messages) {
        // Nothing is filed when the engine returned null or the manager is not there.
        if (messages == null || app.notiboxManager == null) {
            return;
        }
        AppLogger.debug(TAG, "messages waiting: " + messages.length);
        for (NotiboxMessage message : messages) {
            app.notiboxManager.addMessage(message);
        }
        app.notiboxManager.refreshMessages(false);
    }
}
