package solredor.MobileVoip.NonWidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the volume changes of the audio stream a call is routed to (the volume keys during a
 * call) while started.
 */
public class AudioRouter {

    /** The system's volume broadcast and its extras. */
    static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * These names are spelled out as strings, not taken from AudioManager constants; receivers
     * match them exactly.
     */
    static final String EXTRA_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    static final String EXTRA_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";

    public interface AudioRouteListener {
        void onVolumeChanged(int audioStreamType, int volume);
    }

    private final Context context;
    private BroadcastReceiver receiver = null;

    public AudioRouter(Context context) {
        // The application context, so the receiver never keeps an activity alive.
        this.context = context.getApplicationContext();
    }

    /** Reports to listener each volume change of streamType (an AudioManager.STREAM_* value). */
    public void start(final int streamType, final AudioRouteListener listener) {
        // Only one receiver at a time; a new start() replaces the previous stream and listener.
        stop();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The broadcast covers every stream, and changes of other streams are dropped; a
                // missing stream extra reads as -1 and a missing volume as 0.
                if (intent.getIntExtra(EXTRA_STREAM_TYPE, -1) == streamType)
                    listener.onVolumeChanged(streamType, intent.getIntExtra(EXTRA_STREAM_VALUE, 0));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public void stop() {
        // stop() without a previous start() does nothing.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
