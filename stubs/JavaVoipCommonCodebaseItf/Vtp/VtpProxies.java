/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Keeps the proxies, well-known hosts and client settings that the app hands over (from a silent
 * push). The stand-in opens no connections, so it only stores them.
 */
package JavaVoipCommonCodebaseItf.Vtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VtpProxies {

    private static final VtpProxies instance = new VtpProxies();

    private final List<Proxy> proxies = new ArrayList<Proxy>();
    private final List<Dns> wellKnownHosts = new ArrayList<Dns>();
    private final Map<String, String> clientSettings = new HashMap<String, String>();

    public static VtpProxies getInstance() {
        return instance;
    }

    public synchronized void AddProxies(Proxy[] proxies) {
        this.proxies.addAll(Arrays.asList(proxies));
    }

    public synchronized void AddWellKnownHosts(Dns[] hosts) {
        wellKnownHosts.addAll(Arrays.asList(hosts));
    }

    public synchronized void SetClientSettings(Setting[] settings) {
        for (Setting setting : settings) {
            clientSettings.put(setting.getKey(), setting.getValue());
        }
    }
}
