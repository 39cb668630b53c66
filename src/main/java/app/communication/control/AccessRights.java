package app.communication.control;

/**
 * Which parts of the app this build offers. Each right is kept in the settings store under
 * "AccessRights_" + key name; a right that was never stored has its default.
 */
public class AccessRights {

    public enum SettingKey {
        /**
         * Every right defaults to true, so a build that stores nothing offers every part.
         */
        buy_credit(true),
        inapp_billing(true),
        show_balance(true),
        show_mobile_top_up(true),
        show_customdialog(true),
        show_SmallContactAvatars(true),
        show_LargeContactAvatars(true),
        notifications(true),
        caller_id(true),
        call_back(true),
        local_access(true),
        sms(true),
        forgot_username(true),
        forgot_password(true);

        private final boolean defaultValue;

        SettingKey(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private final PhoneCountry settings;

    public AccessRights(PhoneCountry settings) {
        this.settings = settings;
    }

    public boolean isAllowed(SettingKey key) {
        // The key uses the constant's name exactly as declared, for example
        // "AccessRights_show_balance". Renaming a constant orphans its stored value.
        return settings.getBoolean("AccessRights_" + key.name(), key.defaultValue);
    }
}
