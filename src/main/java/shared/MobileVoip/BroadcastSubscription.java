package shared.MobileVoip;

/**
 * Subscriptions to broadcast actions: each action is handed to its callback.
 */
public interface BroadcastSubscription {

    /**
     * A later call for the same action replaces the earlier callback in BroadcastRegistry.
     */
    void subscribe(String action, BroadcastRegistry.BroadcastCallback callback);
}
