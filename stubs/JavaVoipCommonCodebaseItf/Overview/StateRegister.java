/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * A register of named values (group, key) that the app reports to the engine.
 */
package JavaVoipCommonCodebaseItf.Overview;

import java.util.HashMap;
import java.util.Map;

public class StateRegister {

    public static final StateRegister instance = new StateRegister();

    private final Map<String, String> values = new HashMap<String, String>();

    public synchronized void Set(String sGroup, String sKey, String sValue) {
        values.put(sGroup + "." + sKey, sValue);
    }

    public void Set(String sGroup, String sKey, int iValue) {
        Set(sGroup, sKey, Integer.toString(iValue));
    }
}
