/*
 * Checks BroadcastRegistry, which maps actions to callbacks and receives them only between start
 * and stop. It also checks that subscribing again replaces a callback, and that repeated starts
 * register only once. Broadcasts are sent to this app's package and run by idling the main looper.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRegistryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    /**
     * The callback records its own label and the "v" extra, so the received list shows both which
     * callback ran and for which broadcast.
     */
    private BroadcastRegistry.BroadcastCallback record(final String name) {
        return new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                received.add(name + ":" + intent.getStringExtra("v"));
            }
        };
    }

    private void send(String action, String value) {
        // The package limits delivery to this app; idling the main looper runs the receivers
        // before send returns.
        context.sendBroadcast(new Intent(action).putExtra("v", value).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deliversSubscribedActionsOnlyWhileStarted() {
        BroadcastRegistry registry = new BroadcastRegistry(context);
        registry.subscribe("A", record("a"));
        registry.subscribe("B", record("b"));

        send("A", "1");                 // not started yet
        registry.start();
        send("A", "2");
        send("B", "3");
        send("C", "4");                 // not subscribed
        registry.stop();
        send("A", "5");                 // stopped

        // Only the broadcasts sent while started and subscribed arrive: "1" is before start, "4"
        // has no subscriber, and "5" is after stop.
        assertEquals("[a:2, b:3]", received.toString());
    }

    @Test
    public void subscribingAgainReplacesTheCallbackAndRestartKeepsOneRegistration() {
        BroadcastRegistry registry = new BroadcastRegistry(context);
        registry.subscribe("A", record("first"));
        registry.start();
        registry.stop();
        registry.subscribe("A", record("second"));   // as BaseActivity does on every resume
        registry.start();
        // A doubled registration would deliver the broadcast twice and give "[second:x,
        // second:x]".
        registry.start();
        send("A", "x");
        assertEquals("[second:x]", received.toString());
    }
}
