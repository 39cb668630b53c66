package app.communication.control;

import JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

/**
 * Gives the engine the push token through which the server wakes this device up. The token is
 * kept in the settings store under "PushToken" by whoever receives it from the push service.
 */
public class WakeUpControl implements IWakeUp {
    private final PhoneCountry settings;

    public WakeUpControl(PhoneCountry settings) {
        this.settings = settings;
    }

    @Override
    public boolean IWakeUpGetWakeUpId(IWakeUp.WakeUpIdentifier wakeUpIdentifier) {
        String sToken = settings.getString("PushToken", "");
        // With no token, false tells the engine there is no wake-up id, and the identifier is left
        // untouched.
        if (sToken.isEmpty()) {
            return false;
        }
        wakeUpIdentifier.sWakeUpId = sToken;
        return true;
    }
}
