package shared.MobileVoip;

import android.hardware.SensorEvent;

/** Reads a proximity sensor event as whether the screen may be shown or is covered. */
public final class ProximityUtil {

    public enum State { Show, Hide }

    private ProximityUtil() {
    }

    /** Hide when something is nearer than the sensor's range (the phone at the ear), else Show. */
    public static State getState(SensorEvent event) {
        // values[0] is the distance in centimetres; a reading equal to the maximum range counts as
        // far.
        return event.values[0] < event.sensor.getMaximumRange() ? State.Hide : State.Show;
    }
}
