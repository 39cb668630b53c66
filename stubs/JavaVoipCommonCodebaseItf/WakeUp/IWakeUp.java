/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * The engine asks the app for the push (wake-up) identifier of the device.
 */
package JavaVoipCommonCodebaseItf.WakeUp;

public interface IWakeUp {

    class WakeUpIdentifier {
        public String sWakeUpId;

        @Override
        public String toString() {
            return sWakeUpId;
        }
    }

    boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpIdentifier);
}
