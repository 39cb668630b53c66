/*
 * Exercises PhoneCountry directly, without starting the app. Each test builds a fresh store on the
 * Robolectric application context. It checks the answers the store gives the engine through its
 * IConfigurationStorage methods, its country lookups, and how AccessRights and WakeUpControl read
 * values written into it. Values written with setBoolean and setString are seen at once by objects
 * already built on the same store.
 */
package app.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

/** The settings store: its values, the engine's questions, the country table, access rights and the wake-up id. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhoneCountryTest {

    /**
     * Rebuilt before each test, so values written by one test do not reach another through this
     * object.
     */
    private PhoneCountry settings;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        settings = new PhoneCountry(context, IConfigurationStorage.ApplicationType.MobileVoip);
    }

    @Test
    public void theEngineGetsTheApplicationAndOneUniqueNumber() {
        IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
        settings.IConfigurationStorageGetApplicationInfo(info);
        assertEquals(IConfigurationStorage.ApplicationType.MobileVoip, info.eApplicationType);
        assertEquals("GlobalFreeCall", info.sApplicationName);

        IConfigurationStorage.CUniqueNr first = new IConfigurationStorage.CUniqueNr();
        IConfigurationStorage.CUniqueNr second = new IConfigurationStorage.CUniqueNr();
        assertTrue(settings.IConfigurationStorageGetUniqueNr(first));
        // A second store on the same context returns the same unique number, so the number stays
        // the same across instances.
        assertTrue(new PhoneCountry(RuntimeEnvironment.getApplication(), IConfigurationStorage.ApplicationType.MobileVoip)
                .IConfigurationStorageGetUniqueNr(second));
        assertFalse(first.sNumber.isEmpty());
        assertEquals(first.sNumber, second.sNumber);
    }

    @Test
    public void countriesAreFoundByNumericCodeAndByIsoCode() {
        // The numeric code and the ISO code lead to the same Country. The ISO lookup accepts lower
        // case, and unknown codes of either kind give null.
        PhoneCountry.Country netherlands = settings.lookupCountry(528);
        assertEquals("Netherlands", netherlands.name);
        assertEquals("31", netherlands.dialCode);
        assertEquals("NL", netherlands.code);
        assertEquals(netherlands, settings.getCountryWithIso("nl"));
        assertEquals("United Kingdom", settings.getCountryWithIso("GB").name);
        assertNull(settings.lookupCountry(0));
        assertNull(settings.getCountryWithIso("XX"));
        assertTrue(settings.getCountries().size() > 40);
    }

    @Test
    public void accessRightsAreAllowedUnlessStoredOtherwise() {
        // A right counts as allowed while no value is stored for it.
        AccessRights rights = new AccessRights(settings);
        assertTrue(rights.isAllowed(AccessRights.SettingKey.buy_credit));

        // The stored key is AccessRights_ followed by the SettingKey name. The existing
        // AccessRights object sees the change, and other rights stay allowed.
        settings.setBoolean("AccessRights_buy_credit", false);

        assertFalse(rights.isAllowed(AccessRights.SettingKey.buy_credit));
        assertTrue(rights.isAllowed(AccessRights.SettingKey.show_balance));
    }

    @Test
    public void theWakeUpIdIsThePushTokenWhenThereIsOne() {
        WakeUpControl wakeUp = new WakeUpControl(settings);
        IWakeUp.WakeUpIdentifier id = new IWakeUp.WakeUpIdentifier();
        // With no push token stored, the call returns false.
        assertFalse(wakeUp.IWakeUpGetWakeUpId(id));

        // PushToken is the key read for the wake-up id.
        settings.setString("PushToken", "token-1");

        assertTrue(wakeUp.IWakeUpGetWakeUpId(id));
        assertEquals("token-1", id.sWakeUpId);
    }
}
