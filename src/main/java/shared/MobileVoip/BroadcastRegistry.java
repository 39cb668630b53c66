package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers the subscribed actions with the Context through one receiver while started and hands
 * each received intent to the callback of its action. Subscribing an action again replaces its
 * callback.
 */
public class BroadcastRegistry implements BroadcastSubscription {

    public interface BroadcastCallback {
        void receive(Intent intent);
    }

    private final Context context;
    /**
     * One callback per action, kept in subscription order; onReceive reads it and subscribe writes
     * it, both under its monitor.
     */
    private final Map<String, BroadcastCallback> callbacks = new LinkedHashMap<>();
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            BroadcastCallback callback;
            // The callback is looked up under the lock but called outside it, so a slow callback
            // does not hold up subscribe().
            synchronized (callbacks) {
                callback = callbacks.get(intent.getAction());
            }
            if (callback != null) {
                callback.receive(intent);
            }
        }
    };

    public BroadcastRegistry(Context context) {
        this.context = context;
    }

    @Override
    public void subscribe(String action, BroadcastCallback callback) {
        synchronized (callbacks) {
            callbacks.put(action, callback);
        }
    }

    /** Registers the receiver for all subscribed actions; a running registration is renewed. */
    public void start() {
        // The running registration is dropped first so the filter built below replaces it; actions
        // subscribed after start() take effect only at the next start().
        stop();
        IntentFilter filter = new IntentFilter();
        synchronized (callbacks) {
            for (String action : callbacks.keySet()) {
                filter.addAction(action);
            }
        }
        // Not exported means only broadcasts from the system and from this app reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        started = true;
    }

    /** Unregisters the receiver; the subscriptions stay for the next start(). */
    public void stop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so only a started registry unregisters.
        if (!started) {
            return;
        }
        started = false;
        context.unregisterReceiver(receiver);
    }
}
