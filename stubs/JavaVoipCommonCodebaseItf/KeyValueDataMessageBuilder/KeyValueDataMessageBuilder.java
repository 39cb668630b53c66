/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Builds a statistics message of key/value pairs. The engine would send it to the provider; the
 * stand-in only writes it to the log.
 */
package JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueDataMessageBuilder {

    private final String category;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    private KeyValueDataMessageBuilder(String category) {
        this.category = category;
    }

    public static KeyValueDataMessageBuilder Create(String sCategory) {
        return new KeyValueDataMessageBuilder(sCategory);
    }

    public void Add(String sKey, String sValue) {
        values.put(sKey, sValue);
    }

    public void Add(String sKey, int iValue) {
        values.put(sKey, Integer.toString(iValue));
    }

    public void Send() {
        Log.i("VoipEngine", "statistics " + category + " " + values);
    }

    public void Release() {
        values.clear();
    }
}
