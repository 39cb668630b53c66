// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not
// served here): only the members this app uses, under their real names.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message that reaches the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
