/*
 * Builds the list of call-type entries offered to the user. It filters the string-array resource
 * of possible call types by access-rights settings and user permissions, and picks an icon for
 * each type that is either tinted or left plain depending on a flag. A lazily created singleton
 * exposes the single build method, which holds the CLock lock for the whole build and releases it
 * in a finally block. Each accepted type becomes a CallTypeItem carrying its icon, a fab view id,
 * the label as read from resources, a permission action and an access-rights setting key.
 */
package solredor.MobileVoip.NonWidgets;

import JavaVoipCommonCodebaseItf.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.communication.control.AccessRights;
import app.communication.control.AccountSettingsModels;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class CallTypeBuilder {


    /**
     * Set on the first getInstance call and reused afterwards; the private constructor stops other
     * code from creating further instances.
     */
    private static CallTypeBuilder instance = null;

    private CallTypeBuilder() {
    }

    public static CallTypeBuilder getInstance() {
        if (instance == null) {
            instance = new CallTypeBuilder();
        }
        return instance;
    }

    /**
     * Entries come out in resource-array order. Each label is compared case-insensitively against
     * five fixed names, and labels matching none of them are skipped. An empty array yields an
     * empty list, and a label listed twice yields two entries. When hidePopUp is true, icons have
     * their colour filter cleared; otherwise they are tinted with CallTypeDark.
     */
    public ArrayList<CallTypeItem> buildCallTypes(BaseActivity caller, boolean hidePopUp) {
        // The lock is taken before the try block, so the finally block only covers failures that
        // happen after the lock is held. An exception from resources or permission checks still
        // unlocks, then propagates without returning a list.
        CLock.getInstance().myLock();
        ArrayList<CallTypeItem> res = new ArrayList<CallTypeItem>();
        try {
            // One empty PermissionMessage is shared by every permission check in the loop.
            final AccountSettingsModels.PermissionMessage empty = new AccountSettingsModels.PermissionMessage();
            CallTypeItem cti;
            Drawable myIcon = null;

            String tmpTypeList[];
            // This array alone decides which types are considered and in what order they appear in
            // the result.
            tmpTypeList = caller.getResources().getStringArray(R.array.possible_call_types);
            MobileApplication app = (MobileApplication) caller.getApplication();
            for (int j = 0; j < tmpTypeList.length; j++) {
                // compareToIgnoreCase returning 0 means any casing matches, so "voip call" is
                // treated the same as "VOIP Call".
                if (tmpTypeList[j].compareToIgnoreCase("VOIP Call") == 0) {
                    // VOIP is gated only by the user permission check, with no access-rights
                    // setting, which is why its item is built with a null setting key.
                    if (app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.CallVoip, empty)) {
                        if (hidePopUp) {
                            myIcon = caller.getDrawableById(R.drawable.ic_call_white_48dp);
                            // Clearing the filter shows the icon in its own white colour; the
                            // other branch overlays CallTypeDark using SRC_ATOP, which recolours
                            // only the icon's opaque pixels.
                            myIcon.clearColorFilter();
                        } else {
                            myIcon = caller.getDrawableById(R.drawable.ic_call_white_48dp);
                            myIcon.setColorFilter(ContextCompat.getColor(caller, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        cti = new CallTypeItem(myIcon, R.id.fab_voip_type, tmpTypeList[j], AccountSettingsModels.PermissionAction.CallVoip, null);
                        res.add(cti);
                    }
                } else if (tmpTypeList[j].compareToIgnoreCase("Call Back") == 0) {
                    // Both gates must pass: the setting key first, then the permission. For
                    // example, with the array ["VOIP Call", "Call Back"] and call_back disabled,
                    // only the VOIP item is returned and nothing reports the omission.
                    if (app.accessRights.isAllowed(AccessRights.SettingKey.call_back)) {
                        if (app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.CallBack, empty)) {
                            if (hidePopUp) {
                                myIcon = caller.getDrawableById(R.drawable.ic_callback_white_36dp);
                                myIcon.clearColorFilter();
                            } else {
                                myIcon = caller.getDrawableById(R.drawable.ic_callback_white_36dp);
                                myIcon.setColorFilter(ContextCompat.getColor(caller, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            cti = new CallTypeItem(myIcon, R.id.fab_call_back_type, tmpTypeList[j], AccountSettingsModels.PermissionAction.CallBack, AccessRights.SettingKey.call_back);
                            res.add(cti);
                        }
                    }
                } else if (tmpTypeList[j].compareToIgnoreCase("Local Access") == 0) {
                    // Local Access follows the same two-gate pattern as Call Back, using the
                    // local_access setting and the LocalAccess permission.
                    if (app.accessRights.isAllowed(AccessRights.SettingKey.local_access)) {
                        if (app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.LocalAccess, empty)) {
                            if (hidePopUp) {
                                myIcon = caller.getDrawableById(R.drawable.ic_language_white_36dp);
                                myIcon.clearColorFilter();
                            } else {
                                myIcon = caller.getDrawableById(R.drawable.ic_language_white_36dp);
                                myIcon.setColorFilter(ContextCompat.getColor(caller, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            cti = new CallTypeItem(myIcon, R.id.fab_local_access_type, tmpTypeList[j], AccountSettingsModels.PermissionAction.LocalAccess, AccessRights.SettingKey.local_access);
                            res.add(cti);
                        }
                    }
                } else if (tmpTypeList[j].compareToIgnoreCase("Message") == 0) {
                    // Message entries are gated by the sms setting key and the SendMessage
                    // permission, and they carry the fab_sms_type view id.
                    if (app.accessRights.isAllowed(AccessRights.SettingKey.sms)) {
                        if (app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.SendMessage, empty)) {
                            if (hidePopUp) {
                                myIcon = caller.getDrawableById(R.drawable.ic_textsms_white_36dp);
                                myIcon.clearColorFilter();
                            } else {
                                myIcon = caller.getDrawableById(R.drawable.ic_textsms_white_36dp);
                                myIcon.setColorFilter(ContextCompat.getColor(caller, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            cti = new CallTypeItem(myIcon, R.id.fab_sms_type, tmpTypeList[j], AccountSettingsModels.PermissionAction.SendMessage, AccessRights.SettingKey.sms);
                            res.add(cti);
                        }
                    }
                } else if (tmpTypeList[j].compareToIgnoreCase("Top Up") == 0) {
                    if (app.accessRights.isAllowed(AccessRights.SettingKey.show_mobile_top_up)) {
                        if (app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.MobileTopUp, empty)) {
                            if (hidePopUp) {
                                myIcon = caller.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
                                myIcon.clearColorFilter();
                            } else {
                                myIcon = caller.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
                                myIcon.setColorFilter(ContextCompat.getColor(caller, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            // Top Up is the only entry built with a null action, so it is gated by
                            // its setting key and the MobileTopUp permission check here alone.
                            cti = new CallTypeItem(myIcon, R.id.fab_topup_type, tmpTypeList[j], null, AccessRights.SettingKey.show_mobile_top_up);
                            res.add(cti);
                        }
                    }
                }
            }
        } finally {
            // Runs on both normal completion and exceptions, so a failed build does not leave
            // CLock held by this thread.
            CLock.getInstance().myUnlock();
        }
        // The list is returned only after the unlock, and callers get a new list on every call
        // rather than a cached one.
        return res;
    }

}
