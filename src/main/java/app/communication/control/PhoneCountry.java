/*
 * Wraps one private SharedPreferences file for typed reads and writes, answers the engine's
 * configuration queries from it, and turns the string-array country table into Country objects on
 * first use. The app's own settings and the installation number share that one file. Writes use
 * apply, so a new value is in memory at once and reaches disk in the background. The country list
 * is built once and then shared, and lookups by numeric or alpha-2 code scan it in table order and
 * return the first match.
 */
package app.communication.control;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import solredor.GlobalFreeCall.R;

/**
 * The app's settings store (SharedPreferences), which also answers the engine's configuration
 * questions and holds the table of countries (R.array.phone_countries).
 */
public class PhoneCountry implements IConfigurationStorage {

    /** A country of the table: name, ISO 3166 alpha-2 code, dial code (digits) and ISO 3166 numeric code. */
    public static class Country {
        public final String name;
        public final int countryCode;
        public final String dialCode;
        /**
         * Not final and not set by the constructor; getCountries fills it in right after building
         * each entry.
         */
        public String code;

        public Country(String name, int countryCode, String dialCode) {
            this.name = name;
            this.countryCode = countryCode;
            this.dialCode = dialCode;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_UNIQUE_NR = "UniqueNr";

    private final Context context;
    private final SharedPreferences prefs;
    private final IConfigurationStorage.ApplicationType applicationType;
    private List<Country> countries = null;

    public PhoneCountry(Context context, IConfigurationStorage.ApplicationType applicationType) {
        this.context = context;
        this.applicationType = applicationType;
        // Every getter and setter below reads and writes this one file, so the UniqueNr key sits
        // next to the app's own settings.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        // apply updates the in-memory map at once and writes to disk asynchronously, and a failed
        // disk write is not reported to the caller.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    @Override
    public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo applicationInfo) {
        applicationInfo.sApplicationName = context.getString(R.string.app_name);
        applicationInfo.eApplicationType = applicationType;
    }

    /** The number that identifies this installation; made once and kept. */
    @Override
    public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr uniqueNr) {
        // Locking on prefs makes the read, the creation and the store one step, so two threads
        // asking at the same time on first run get the same number; apply has already put it in
        // memory before the lock is released.
        synchronized (prefs) {
            String sNumber = prefs.getString(KEY_UNIQUE_NR, null);
            if (sNumber == null) {
                sNumber = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_UNIQUE_NR, sNumber).apply();
            }
            uniqueNr.sNumber = sNumber;
        }
        return true;
    }

    /** The countries of the table, in table order. Each entry is "ISO|name|dial code|numeric code". */
    public synchronized List<Country> getCountries() {
        if (countries == null) {
            countries = new ArrayList<Country>();
            // Each entry is split on a literal bar, escaped because split takes a regex. For
            // example "NL|Netherlands|31|528" gives code "NL", name "Netherlands", dialCode "31"
            // and countryCode 528; the constructor takes name, numeric code and dial code, so the
            // parts are passed out of table order.
            for (String entry : context.getResources().getStringArray(R.array.phone_countries)) {
                String[] parts = entry.split("\\|");
                Country country = new Country(parts[1], Integer.parseInt(parts[3]), parts[2]);
                country.code = parts[0];
                countries.add(country);
            }
        }
        // The cached list itself is returned, not a copy, so every caller gets the same object.
        return countries;
    }

    /** The country with this ISO 3166 numeric code, or null. */
    public Country lookupCountry(int iCountryCode) {
        for (Country country : getCountries()) {
            if (country.countryCode == iCountryCode) {
                return country;
            }
        }
        return null;
    }

    /** The country with this ISO 3166 alpha-2 code (any case), or null. */
    public Country getCountryWithIso(String iso) {
        // Locale.US keeps the upper-casing independent of the device language, so "nl" always
        // becomes "NL".
        String sIso = iso.toUpperCase(Locale.US);
        for (Country country : getCountries()) {
            if (country.code.equals(sIso)) {
                return country;
            }
        }
        return null;
    }
}
