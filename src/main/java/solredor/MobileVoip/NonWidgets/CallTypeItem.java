package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

import app.communication.control.AccessRights;
import app.communication.control.AccountSettingsModels;

/**
 * One call type of the call-type list: its icon and name, the FAB id that stands for it, and the
 * permission and access right that allow it.
 */
public class CallTypeItem {

    private final Drawable icon;
    /**
     * The id of the floating action button that starts this call type.
     */
    private final int viewId;
    private final String name;
    private final AccountSettingsModels.PermissionAction action;
    private final AccessRights.SettingKey settingKey;

    /**
     * All values are fixed at construction; only the icon, name and view id have getters.
     */
    public CallTypeItem(Drawable icon, int viewId, String name, AccountSettingsModels.PermissionAction action, AccessRights.SettingKey settingKey) {
        this.icon = icon;
        this.viewId = viewId;
        this.name = name;
        this.action = action;
        this.settingKey = settingKey;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getViewId() {
        return viewId;
    }
}
