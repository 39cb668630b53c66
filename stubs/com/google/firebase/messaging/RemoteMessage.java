// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not served here):
// only the members this app uses, under their real names. As in Firebase, a message is built
// from a Bundle: "from" is the sender, keys starting with "google." or "gcm." and the keys
// "from", "message_type", "collapse_key" are not data, and "gcm.n.e" = "1" marks a notification
// part with "gcm.n.tag" and "gcm.n.body".
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        // Firebase also reads the older gcm.notification. key prefix; this stub reads gcm.n. keys
        // only.
        return "1".equals(bundle.getString("gcm.n.e")) ? new Notification(bundle) : null;
    }

    /** The notification part of a message. */
    public static class Notification {

        private final String tag;
        private final String body;

        Notification(Bundle bundle) {
            tag = bundle.getString("gcm.n.tag");
            body = bundle.getString("gcm.n.body");
        }

        public String getTag() {
            return tag;
        }

        public String getBody() {
            return body;
        }
    }
}
