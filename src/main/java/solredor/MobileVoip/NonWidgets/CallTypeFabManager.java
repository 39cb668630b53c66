/*
 * Drives the call-type picker for one fragment: a holder of floating buttons (one per call type,
 * each with an info button, plus a login button) and a bottom sheet that describes one type in
 * detail. The bind methods must run with the fragment's view before the menu or sheet methods are
 * used, since they fill every view field and load the animations. The chosen type is stored as the
 * picked button's resource id under "iCalltype" in the activity's private preferences and read
 * back by loadCallType. Picking a button, or accepting in the sheet, saves the id and passes it to
 * the fragment when it is exactly a CallTypeFragment or ContactDetailFragment. placeCall starts a
 * call or opens a tab, and parks the call in the pending fields while a runtime permission is
 * requested, for placePendingCall to resume.
 */
package solredor.MobileVoip.NonWidgets;

import static android.content.Context.MODE_PRIVATE;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.communication.control.AccessRights;
import app.communication.control.AccountSettingsModels;
import app.communication.control.CallManager;
import app.communication.logging.AppLogger;

import app.fragment.topup.CallTypeFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import shared.MobileVoip.MobileApplication;

/**
 * One instance serves the single fragment given to the constructor; every view field stays null
 * until bindFabs or bindBottomSheet finds it, and the menu and sheet methods use those fields
 * without looking them up again.
 */
public class CallTypeFabManager {
    /**
     * True while the button holder is shown; toggleMenu and setMenuTopMargin both flip the holder
     * to the opposite of this flag, so it must stay in step with the holder's visibility.
     */
    private boolean expanded = false;
    /**
     * Supplies the activity, context, resources and app, and receives the selection callbacks; its
     * class is compared with getClass(), so subclasses of CallTypeFragment or
     * ContactDetailFragment get no callback.
     */
    private BaseFragment fragment;

    private RelativeLayout fabHolder;
    private ConstraintLayout bottomSheetLayout;
    /**
     * Set only by bindBottomSheet; showCallTypeInfo expands it and the sheet's two click handlers
     * collapse it.
     */
    private BottomSheetBehavior bottomSheet;
    /**
     * Holds the decimal text of the resource id of the type shown in the sheet; the accept handler
     * parses it back into the id it saves, so this text is the sheet's only record of which type
     * it shows.
     */
    private TextView callTypeValue;
    private ImageView toggleSheetIcon;
    private ImageView callTypeImage;
    private ImageView line1Image;
    private ImageView line2Image;
    private ImageView line3Image;
    private TextView callTypeLabel;
    private TextView currentTypeText;
    private TextView currentTypeInfoText;
    private TextView info1Text;
    private TextView info2Text;
    private TextView info3Text;
    private TextView acceptCallTypeText;
    /**
     * Found only when the fragment is exactly a CallTypeFragment; for any other fragment it stays
     * null, and the icon update and the open and close animations are then skipped.
     */
    private FloatingActionButton selectCallTypeFab;
    /**
     * Type buttons, found inside the holder; setMenuVisible shows each one only when its type is
     * available, and each click hides the menu, saves the button's own id and reports it.
     */
    private ExtendedFloatingActionButton voipTypeFab;
    private ExtendedFloatingActionButton callBackTypeFab;
    private ExtendedFloatingActionButton localAccessTypeFab;
    private ExtendedFloatingActionButton smsTypeFab;
    private ExtendedFloatingActionButton topUpTypeFab;
    private ExtendedFloatingActionButton loginFab;
    /**
     * Info buttons, one per type; each opens the bottom sheet for its type with the accept text
     * shown, and is shown or hidden together with its type button.
     */
    private FloatingActionButton voipTypeInfoFab;
    private FloatingActionButton callBackTypeInfoFab;
    private FloatingActionButton localAccessTypeInfoFab;
    private FloatingActionButton smsTypeInfoFab;
    private FloatingActionButton topUpTypeInfoFab;

    /**
     * openAnim and closeAnim are played on selectCallTypeFab when the menu opens and closes; all
     * four are loaded at the end of bindFabs, and only when the holder exists.
     */
    private Animation openAnim;
    private Animation closeAnim;
    private Animation fromBottomAnim;
    private Animation toBottomAnim;

    /** The call that waits for a permission the user is asked for; pendingNumber null: none. */
    private int pendingCallType;
    private String pendingNumber = null;
    private String pendingName;

    /**
     * Stores the fragment only; no view is looked up here, so bindFabs and bindBottomSheet must
     * follow before the menu or sheet is used.
     */
    public CallTypeFabManager(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Writes the id with commit(), which writes synchronously and returns whether it succeeded, so
     * the button icon changes only when the value is really stored; any exception, such as the one
     * from a fragment with no activity, is caught and only logged, leaving the stored type as it
     * was.
     */
    public void saveCallType(int iCalltype) {
        try {
            SharedPreferences callTypePref = fragment.getActivity().getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor callTypePrefEditor = callTypePref.edit();
            callTypePrefEditor.putInt("iCalltype", iCalltype);
            if (callTypePrefEditor.commit()) {
                updateCallTypeIcon(iCalltype);
                AppLogger.debug("CALLTYPE", "CallType saved");
            }
        } catch (Exception e) {
            String errorMsg = "CallType not saved, error:" + e.getMessage();
            AppLogger.debug("CALLTYPE", errorMsg);
        }
    }

    /**
     * Showing recomputes, on every open, which types are available, so buttons follow changes in
     * rights or login state between openings; VoIP depends only on the user-control check, while
     * every other type also needs its access right. Hiding only makes the holder invisible and
     * plays the close animation.
     */
    private void setMenuVisible(boolean visible) {
        if (visible) {
            // A single PermissionMessage is reused for every query, so after these calls it holds
            // whatever the last checkPermission call left in it.
            AccountSettingsModels.PermissionMessage featureInfo = new AccountSettingsModels.PermissionMessage();
            MobileApplication app = (MobileApplication)fragment.getActivity().getApplication();
            boolean isVoipAvailable = app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.CallVoip, featureInfo);
            // The && short-circuits: when the access right is denied, checkPermission is not
            // called for that type and featureInfo keeps what an earlier check left in it.
            boolean isCallBackTypeAvailable = app.accessRights.isAllowed(AccessRights.SettingKey.call_back) &&
                    app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.CallBack, featureInfo);
            boolean isLocalAccessTypeAvailable = app.accessRights.isAllowed(AccessRights.SettingKey.local_access) &&
                    app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.LocalAccess, featureInfo);
            boolean isSmsTypeAvailable = app.accessRights.isAllowed(AccessRights.SettingKey.sms) &&
                    app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.SendMessage, featureInfo);
            boolean isTopUpTypeAvailable = app.accessRights.isAllowed(AccessRights.SettingKey.show_mobile_top_up) &&
                    app.appUserControl.checkPermission(AccountSettingsModels.PermissionAction.MobileTopUp, featureInfo);
            // Any state other than LoggedOn counts as logged off and shows the login button.
            boolean isUserLoggedOn = app.appUserControl.getUserState() == IUserAccount.UserState.LoggedOn;

            // Button visibility is set before the holder becomes visible below, so the menu never
            // appears with stale buttons from the last opening.
            loginFab.setVisibility(isUserLoggedOn ? View.GONE : View.VISIBLE);
            voipTypeFab.setVisibility(isVoipAvailable ? View.VISIBLE : View.GONE);
            voipTypeInfoFab.setVisibility(isVoipAvailable ? View.VISIBLE : View.GONE);

            callBackTypeFab.setVisibility(isCallBackTypeAvailable ? View.VISIBLE : View.GONE);
            callBackTypeInfoFab.setVisibility(isCallBackTypeAvailable ? View.VISIBLE : View.GONE);

            localAccessTypeFab.setVisibility(isLocalAccessTypeAvailable ? View.VISIBLE : View.GONE);
            localAccessTypeInfoFab.setVisibility(isLocalAccessTypeAvailable ? View.VISIBLE : View.GONE);

            smsTypeFab.setVisibility(isSmsTypeAvailable ? View.VISIBLE : View.GONE);
            smsTypeInfoFab.setVisibility(isSmsTypeAvailable ? View.VISIBLE : View.GONE);

            topUpTypeFab.setVisibility(isTopUpTypeAvailable ? View.VISIBLE : View.GONE);
            topUpTypeInfoFab.setVisibility(isTopUpTypeAvailable ? View.VISIBLE : View.GONE);

            // Raises the holder above its siblings in the parent so the menu draws over the rest
            // of the screen; the empty click listener from bindFabs then keeps taps on it from
            // reaching the views behind.
            fabHolder.bringToFront();
            if (selectCallTypeFab != null)
                selectCallTypeFab.startAnimation(openAnim);
            expanded = true;
            fabHolder.setVisibility(View.VISIBLE);
        } else { // hide menu
            // INVISIBLE keeps the holder's place in the layout, unlike GONE, so reopening it does
            // not shift the views around it.
            fabHolder.setVisibility(View.INVISIBLE);
            if (selectCallTypeFab != null)
                selectCallTypeFab.startAnimation(closeAnim);
            expanded = false;
        }
    }

    /**
     * Always closes, unlike toggleMenu, so callers that must leave the menu shut use this one.
     */
    public void hideMenu() {
        setMenuVisible(false);
    }

    /**
     * Falls back to the VoIP button's id when nothing is stored. An exception is swallowed: if it
     * comes from reading the preferences the VoIP id is returned, and if it comes from
     * updateCallTypeIcon after the read, the stored id is still returned.
     */
    public int loadCallType() {
        int iCalltype = R.id.fab_voip_type;
        try {
            SharedPreferences callTypePref = fragment.getActivity().getPreferences(MODE_PRIVATE);
            iCalltype = callTypePref.getInt("iCalltype", iCalltype);
            // Keeps the select button's icon matching the stored type each time the type is read.
            updateCallTypeIcon(iCalltype);
        } catch (Exception e) {
        }
        return iCalltype;
    }

    /**
     * Binds only when the view contains the call-type sheet; otherwise every sheet field stays
     * null and showCallTypeInfo returns at once.
     */
    public void bindBottomSheet(View view) {
        this.bottomSheetLayout = view.findViewById(R.id.bottom_sheet_call_type);
        if (this.bottomSheetLayout != null) {
            callTypeValue = view.findViewById(R.id.txtCallTypeValue);
            toggleSheetIcon = view.findViewById(R.id.toggleBottomSheet);
            currentTypeText = view.findViewById(R.id.txtCurrentType);
            currentTypeInfoText = view.findViewById(R.id.txtCurrentTypeInfo);
            callTypeImage = view.findViewById(R.id.imageCallType);
            line1Image = view.findViewById(R.id.imageLine1);
            line2Image = view.findViewById(R.id.imageLine2);
            line3Image = view.findViewById(R.id.imageLine3);
            // Tints the three line icons with the dropdown icon color; setImageResource in
            // showCallTypeInfo only swaps the image, so the filter stays on for every type.
            line1Image.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
            line2Image.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
            line3Image.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
            callTypeLabel = view.findViewById(R.id.txtCallType);
            info1Text = view.findViewById(R.id.textInfo1);
            info2Text = view.findViewById(R.id.textInfo2);
            info3Text = view.findViewById(R.id.textInfo3);
            acceptCallTypeText = view.findViewById(R.id.textAcceptCallType);

            // Attaches the behavior that controls the sheet; its state calls below (setState) expand and
            // collapse the sheet.
            bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
            // Both methods are empty, so the sheet's state changes and sliding trigger nothing
            // here.
            BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int newState) {
                }

                @Override
                public void onSlide(View view, float slideOffset) {
                }
            };
            bottomSheet.addBottomSheetCallback(sheetCallback);

            // The toggle icon gets the same tint as the line icons.
            toggleSheetIcon.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
            toggleSheetIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle icon only collapses the sheet; expanding happens only in
                    // showCallTypeInfo, once the contents are filled in.
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });

            acceptCallTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads back the id that showCallTypeInfo wrote with Locale.US digits; for
                    // example, once the VoIP case has set the text to the decimal form of
                    // R.id.fab_voip_type, parseInt returns exactly that id.
                    String csCalltypeId = callTypeValue.getText().toString();
                    int iCalltype = Integer.parseInt(csCalltypeId);
                    // Same order as a type button click: hide the menu, save the id (which also
                    // updates the icon), notify the fragment, and then collapse the sheet.
                    setMenuVisible(false);
                    saveCallType(iCalltype);
                    // Exact class match, so only these two fragment classes are told about the
                    // choice; for any other fragment the choice is still saved.
                    if (fragment.getClass() == CallTypeFragment.class) {
                        ((CallTypeFragment) fragment).onCallTypeSelected(iCalltype);
                    } else if (fragment.getClass() == ContactDetailFragment.class) {
                        ((ContactDetailFragment) fragment).onCallTypeSelected(iCalltype);
                    }
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
        }
    }

    /**
     * Binds the menu only when the view contains the holder; without it no button, listener or
     * animation is set up, and setMenuVisible, toggleMenu and setMenuTopMargin must not be called.
     */
    public void bindFabs(View view) {
        fabHolder = view.findViewById(R.id.calltype_fab_holder);
        // The select button is looked up only for CallTypeFragment; for other fragments it stays
        // null and code that uses it checks for null first.
        if (fragment.getClass() == CallTypeFragment.class) {
            selectCallTypeFab = view.findViewById(R.id.fab_select_call_type);
        }
        if (fabHolder != null) {
            // Following statement prevents that clicks on the holder are passed to the background
            fabHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // VoIP button: hides the menu, saves its id, and then reports it; the toast appears
            // only in CallTypeFragment.
            voipTypeFab = fabHolder.findViewById(R.id.fab_voip_type);
            voipTypeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(false);
                    saveCallType(R.id.fab_voip_type);
                    if (fragment.getClass() == CallTypeFragment.class) {
                        Toast.makeText(fragment.getContext(), "Voip Call Type selected", Toast.LENGTH_SHORT).show();
                        ((CallTypeFragment) fragment).onCallTypeSelected(R.id.fab_voip_type);
                    } else if (fragment.getClass() == ContactDetailFragment.class) {
                        ((ContactDetailFragment) fragment).onCallTypeSelected(R.id.fab_voip_type);
                    }
                }
            });
            // When the finger lifts, the matching info button is raised above the type button so
            // it stays drawn on top. The info field is assigned below, but this listener reads it
            // only when a touch arrives, after bindFabs has finished.
            voipTypeFab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getActionMasked drops the pointer index, so the comparison with ACTION_UP
                    // also holds in multi-touch events.
                    int action = event.getActionMasked();
                    AppLogger.debug("CALLTYPE", "Select Action is: " + action);
                    switch (action) {
                        case MotionEvent.ACTION_UP: {
                            voipTypeInfoFab.bringToFront();
                        }
                        break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener above
                    // still receives the tap.
                    return false;
                }
            });

            // Show extra information
            voipTypeInfoFab = fabHolder.findViewById(R.id.fab_voip_type_info);
            // Opens the sheet with infoOnly false, so the accept text is shown and the type can be
            // chosen from there.
            voipTypeInfoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallTypeInfo(R.id.fab_voip_type, false);
                }
            });

            // Call-back button: the same wiring as VoIP, with its own id, toast and info button.
            callBackTypeFab = fabHolder.findViewById(R.id.fab_call_back_type);
            callBackTypeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(false);
                    saveCallType(R.id.fab_call_back_type);
                    if (fragment.getClass() == CallTypeFragment.class) {
                        Toast.makeText(fragment.getContext(), "Call Back Type selected", Toast.LENGTH_SHORT).show();
                        ((CallTypeFragment) fragment).onCallTypeSelected(R.id.fab_call_back_type);
                    } else if (fragment.getClass() == ContactDetailFragment.class) {
                        ((ContactDetailFragment) fragment).onCallTypeSelected(R.id.fab_call_back_type);
                    }
                }
            });
            callBackTypeFab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    AppLogger.debug("CALLTYPE", "Select Action is: " + action);
                    switch (action) {
                        case MotionEvent.ACTION_UP: {
                            callBackTypeInfoFab.bringToFront();
                        }
                        break;
                    }
                    return false;
                }
            });

            // Show extra information
            callBackTypeInfoFab = fabHolder.findViewById(R.id.fab_call_back_type_info);
            callBackTypeInfoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallTypeInfo(R.id.fab_call_back_type, false);
                }
            });

            // Local-access button: the same wiring, with its own id, toast and info button.
            localAccessTypeFab = fabHolder.findViewById(R.id.fab_local_access_type);
            localAccessTypeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(false);
                    saveCallType(R.id.fab_local_access_type);
                    if (fragment.getClass() == CallTypeFragment.class) {
                        Toast.makeText(fragment.getContext(), "Local Access Type selected", Toast.LENGTH_SHORT).show();
                        ((CallTypeFragment) fragment).onCallTypeSelected(R.id.fab_local_access_type);
                    } else if (fragment.getClass() == ContactDetailFragment.class) {
                        ((ContactDetailFragment) fragment).onCallTypeSelected(R.id.fab_local_access_type);
                    }
                }
            });
            localAccessTypeFab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    AppLogger.debug("CALLTYPE", "Select Action is: " + action);
                    switch (action) {
                        case MotionEvent.ACTION_UP: {
                            localAccessTypeInfoFab.bringToFront();
                        }
                        break;
                    }
                    return false;
                }
            });

            // Show extra information
            localAccessTypeInfoFab = fabHolder.findViewById(R.id.fab_local_access_type_info);
            localAccessTypeInfoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallTypeInfo(R.id.fab_local_access_type, false);
                }
            });

            // SMS button: the same wiring; choosing it saves the SMS button's id as the type, like
            // any call type.
            smsTypeFab = fabHolder.findViewById(R.id.fab_sms_type);
            smsTypeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(false);
                    saveCallType(R.id.fab_sms_type);
                    if (fragment.getClass() == CallTypeFragment.class) {
                        Toast.makeText(fragment.getContext(), "SMS Type selected", Toast.LENGTH_SHORT).show();
                        ((CallTypeFragment) fragment).onCallTypeSelected(R.id.fab_sms_type);
                    } else if (fragment.getClass() == ContactDetailFragment.class) {
                        ((ContactDetailFragment) fragment).onCallTypeSelected(R.id.fab_sms_type);
                    }
                }
            });
            smsTypeFab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    AppLogger.debug("CALLTYPE", "Select Action is: " + action);
                    switch (action) {
                        case MotionEvent.ACTION_UP: {
                            smsTypeInfoFab.bringToFront();
                        }
                        break;
                    }
                    return false;
                }
            });

            // Show extra information
            smsTypeInfoFab = fabHolder.findViewById(R.id.fab_sms_type_info);
            smsTypeInfoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallTypeInfo(R.id.fab_sms_type, false);
                }
            });


            // Top-up button: the same wiring, with its own id, toast and info button.
            topUpTypeFab = fabHolder.findViewById(R.id.fab_topup_type);
            topUpTypeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(false);
                    saveCallType(R.id.fab_topup_type);
                    if (fragment.getClass() == CallTypeFragment.class) {
                        Toast.makeText(fragment.getContext(), "TopUp Type selected", Toast.LENGTH_SHORT).show();
                        ((CallTypeFragment) fragment).onCallTypeSelected(R.id.fab_topup_type);
                    } else if (fragment.getClass() == ContactDetailFragment.class) {
                        ((ContactDetailFragment) fragment).onCallTypeSelected(R.id.fab_topup_type);
                    }
                }
            });
            topUpTypeFab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    AppLogger.debug("CALLTYPE", "Select Action is: " + action);
                    switch (action) {
                        case MotionEvent.ACTION_UP: {
                            topUpTypeInfoFab.bringToFront();
                        }
                        break;
                    }
                    return false;
                }
            });

            // Show extra information
            topUpTypeInfoFab = fabHolder.findViewById(R.id.fab_topup_type_info);
            topUpTypeInfoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallTypeInfo(R.id.fab_topup_type, false);
                }
            });

            // Login button: closes the menu, then opens the login slide view only when the host is
            // a MainActivity; in any other activity the tap just closes the menu.
            loginFab = fabHolder.findViewById(R.id.fab_login);
            loginFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuVisible(false);
                    FragmentActivity act = fragment.getActivity();
                    if (act instanceof MainActivity) {
                        ((MainActivity) act).displaySlideView(LoginFragment.class);
                    }
                }
            });

            // init animations
            openAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_rotate_open_anim);
            closeAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_rotate_close_anim);
            fromBottomAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_from_bottom_anim);
            toBottomAnim = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.ctype_to_bottom_anim);
        }
    }

    /**
     * Fills every sheet view for one type, then expands the sheet. infoOnly hides the accept text,
     * so the sheet only describes the type. An id outside the five cases changes only the accept
     * text's visibility and does not expand the sheet.
     */
    public void showCallTypeInfo(int iCallType, boolean infoOnly) {
        AppLogger.debug("CALLTYPEFAB", "[showBottomSheetCallTypeInfo] id: " + iCallType + ", info only: " + infoOnly);
        if (bottomSheetLayout == null) return;
        if (infoOnly)
            acceptCallTypeText.setVisibility(View.GONE);
        else
            acceptCallTypeText.setVisibility(View.VISIBLE);

        switch (iCallType) {

            case R.id.fab_call_back_type: {
                // Locale.US keeps the digits ASCII whatever the device language is, so the
                // parseInt in the accept handler can read them back.
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_call_back_type));
                // Call back, local access and VoIP use the "Type" label and "Choose type" text;
                // SMS and top up use the "Feature" pair.
                callTypeLabel.setText(fragment.getResources().getText(R.string.CallTypeType));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_call_back));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_green));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Call_Back));
                callTypeImage.setImageResource(R.drawable.ic_card_green_callback);
                line1Image.setImageResource(R.drawable.ic_icon_nointernet);
                line2Image.setImageResource(R.drawable.ic_icon_callback);
                line3Image.setImageResource(R.drawable.ic_icon_call);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Call_Back));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Call_Back));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Call_Back));

                // Expansion comes last, after every view holds the call-back content, so the sheet
                // never slides up showing the previous type.
                this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }

            // Local access: the same set of views, in blue, with its own icons and texts.
            case R.id.fab_local_access_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_local_access_type));
                callTypeLabel.setText(fragment.getResources().getText(R.string.CallTypeType));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_local_access));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_blue));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Local_Access));
                callTypeImage.setImageResource(R.drawable.ic_card_blue_locallaccess);
                line1Image.setImageResource(R.drawable.ic_icon_nointernet);
                line2Image.setImageResource(R.drawable.ic_icon_callout);
                line3Image.setImageResource(R.drawable.ic_icon_call);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Local_Access));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Local_Access));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Local_Access));

                this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }

            // SMS uses the Feature label and accept text rather than the Type ones, with aqua
            // color and messaging icons.
            case R.id.fab_sms_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_sms_type));
                callTypeLabel.setText(fragment.getResources().getText(R.string.CallTypeFeature));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseFeature));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_message));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_aqua));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Message));
                callTypeImage.setImageResource(R.drawable.ic_card_aqua_message);
                line1Image.setImageResource(R.drawable.ic_icon_reliablemessaging);
                line2Image.setImageResource(R.drawable.ic_icon_multiplemessaging);
                line3Image.setImageResource(R.drawable.ic_icon_lowcost);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Message));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Message));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Message));

                this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }

            // Top up also uses the Feature strings, in yellow, with its own icons.
            case R.id.fab_topup_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_topup_type));
                callTypeLabel.setText(fragment.getResources().getText(R.string.CallTypeFeature));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseFeature));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_topup));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_yellow));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_TopUp));
                callTypeImage.setImageResource(R.drawable.ic_card_yellow_topup);
                line1Image.setImageResource(R.drawable.ic_icon_question);
                line2Image.setImageResource(R.drawable.ic_icon_topup);
                line3Image.setImageResource(R.drawable.ic_icon_lowestrates);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_TopUp));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_TopUp));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_TopUp));

                this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }

            // VoIP: the Type strings, in orange, with Wi-Fi, mobile and settings icons.
            case R.id.fab_voip_type: {
                callTypeValue.setText(String.format(Locale.US, "%d", R.id.fab_voip_type));
                callTypeLabel.setText(fragment.getResources().getText(R.string.CallTypeType));
                acceptCallTypeText.setText(fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText(fragment.getResources().getText(R.string.fab_call_type_voip));
                currentTypeText.setTextColor(fragment.getResources().getColor(R.color.calltype_orange));
                currentTypeInfoText.setText(fragment.getResources().getText(R.string.CallTypePromote_Voip_Call));
                callTypeImage.setImageResource(R.drawable.ic_card_orange_voipcall);
                line1Image.setImageResource(R.drawable.ic_icon_wifi);
                line2Image.setImageResource(R.drawable.ic_icon_mobile);
                line3Image.setImageResource(R.drawable.ic_icon_settings);
                info1Text.setText(fragment.getResources().getText(R.string.CallTypeInfo1_Voip_Call));
                info2Text.setText(fragment.getResources().getText(R.string.CallTypeInfo2_Voip_Call));
                info3Text.setText(fragment.getResources().getText(R.string.CallTypeInfo3_Voip_Call));

                this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
        }
    }

    /**
     * Shows the menu when it is hidden and hides it when it is shown, based on the expanded flag.
     */
    public void toggleMenu() {
        setMenuVisible(!expanded);
    }

    /**
     * Changes the margin on the holder's existing RelativeLayout params, so the holder's parent
     * must be a RelativeLayout or the cast throws. It then toggles rather than opens, so calling
     * it while the menu is open closes it.
     */
    public void setMenuTopMargin(int topMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fabHolder.getLayoutParams();
        params.topMargin = topMargin;
        setMenuVisible(!expanded);
    }

    /**
     * Does nothing when the select button is missing; an id outside the five types leaves the
     * current icon in place.
     */
    public void updateCallTypeIcon(int iCalltype) {
        if (selectCallTypeFab != null) {
            switch (iCalltype) {
                case R.id.fab_call_back_type:
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_callback_white_36dp));
                    break;
                case R.id.fab_local_access_type:
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_language_white_36dp));
                    break;
                case R.id.fab_sms_type:
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_textsms_white_36dp));
                    break;
                case R.id.fab_topup_type:
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_airtime3));
                    break;
                case R.id.fab_voip_type:
                    selectCallTypeFab.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_call_white_48dp));
                    break;
            }
        }
    }

    /**
     * Places a call of the chosen type to number: VoIP, call back and local access through
     * CallManager (caller-ID questions, then the call screen or the phone's dialer), top up and
     * message open their tab with the number. VoIP needs RECORD_AUDIO (request 2), local access
     * CALL_PHONE (request 7): without it the permission is requested and the call waits for
     * placePendingCall.
     */
    public void placeCall(int callType, String number, String name) {
        BaseActivity activity = fragment.getBaseActivity();
        // Top up and message need no permission: they open their tab with the number under
        // "phonenumber", and neither saves the number as dialed.
        if (callType == R.id.fab_topup_type || callType == R.id.fab_sms_type) {
            Bundle params = new Bundle();
            params.putString("phonenumber", number);
            activity.navigateTo(callType == R.id.fab_topup_type ? R.id.nav_topup : R.id.nav_messages, params);
            return;
        }
        // Only VoIP and local access need a runtime permission; call back gets null and goes
        // straight to the call.
        String permission = callType == R.id.fab_voip_type ? Manifest.permission.RECORD_AUDIO
                : callType == R.id.fab_local_access_type ? Manifest.permission.CALL_PHONE : null;
        // checkSelfPermission reports the permission's state without asking the user; any result
        // other than granted parks the call.
        if (permission != null && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Only one call can wait: a new request overwrites any earlier pending call, and the
            // pending fields are read only by placePendingCall.
            pendingCallType = callType;
            pendingNumber = number;
            pendingName = name;
            // The fragment is recorded on the activity before the system dialog is requested.
            activity.currentFragment = fragment;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, callType == R.id.fab_voip_type ? 2 : 7);
            return;
        }
        AppLogger.debug("CALLTYPE", "placeCall type: " + callType + ", number: " + number);
        // The number is saved as dialed only when the call actually starts, so a call parked for a
        // permission is saved only once it is resumed.
        fragment.getApp().contactStore.saveDialedNumber(number);
        CallManager.getInstance().startCall("Dialer", callType, number, name, activity);
    }

    /** Places the call that waited for a permission, once the user has granted it. */
    public void placePendingCall() {
        if (pendingNumber != null) {
            // The number is copied first because the field is cleared before placeCall, which may
            // set it again.
            String number = pendingNumber;
            pendingNumber = null;
            placeCall(pendingCallType, number, pendingName);
        }
    }
}
