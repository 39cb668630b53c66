/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * The engine asks the app's settings store which application it runs in and for the device's
 * unique number.
 */
package JavaVoipCommonCodebaseItf.ConfigurationStorage;

public interface IConfigurationStorage {

    enum ApplicationType {
        MobileVoip, Scydo, ScydoTest, SipGo, YourDialer, SoftDialer, MobiCalls, Callmi
    }

    class CApplicationInfo {
        public String sApplicationName;
        public ApplicationType eApplicationType;
    }

    class CUniqueNr {
        public String sNumber;
    }

    void IConfigurationStorageGetApplicationInfo(CApplicationInfo applicationInfo);

    boolean IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr);
}
