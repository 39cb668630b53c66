/*
 * Shows a grid of settings entries inside a bottom sheet and closes by handing control back to the
 * hosting activity's navigation. onCreateView inflates the layout, wires the toggle button and the
 * outside-touch area to dismiss, builds the grid through populateSettings and then configures the
 * sheet. populateSettings adds entries according to access rights and permission checks, gives
 * them to a four-column grid adapter and calls refreshPage. refreshPage shows or hides entries by
 * their int key depending on whether the user is logged on. dismiss does not remove the fragment
 * itself; it asks the BaseActivity to reselect the tab stored by setLastTabItem.
 */
package app.fragment.account;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SettingsGridAdapter;
import app.communication.config.AppConfig;
import app.communication.control.AccessRights;
import app.communication.control.AccountSettingsModels;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class SettingsBottomSheetFragment extends BaseFragment {
    private int layoutId;

    //Items in the grid
    List<SettingsItem> items;

    //Recycler and adapter
    RecyclerView settingsList;
    /**
     * Created in populateSettings; refreshPage uses it directly, so refreshPage can only run after
     * populateSettings has built it.
     */
    SettingsGridAdapter adapter;
    ImageView toggleButton;

    //Bottom sheet settings
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Covers the area outside the sheet so that a tap there closes the settings like the toggle
     * button does.
     */
    RelativeLayout touchOutsideLayout;

    //Fragment parameters
    private int tabIndex = 0;
    private String title = "Settings";
    /**
     * Filled from the "param1" and "param2" arguments in onCreate; both stay null when the
     * fragment has no arguments.
     */
    private String firstParam;
    private String secondParam;

    /**
     * Runs at the end of onCreateView, after the grid exists. The layout must contain
     * bottom_sheet_layout carrying a BottomSheetBehavior, or BottomSheetBehavior.from throws
     * IllegalArgumentException.
     */
    private void setupBottomSheet(View v)
    {
        //Find the bottom sheet layout in the fragment
        RelativeLayout sheet = v.findViewById(R.id.bottom_sheet_layout);

        //Expand the sheet and dismiss the fragment when it closes
        bottomSheetBehavior = BottomSheetBehavior.from(sheet);
        // The sheet opens fully expanded and never starts collapsed.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // The callback treats collapsing the same as hiding, so a drag that only collapses
        // the sheet still closes it.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                //Dismiss on STATE_COLLAPSED or STATE_HIDDEN
                if(newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN)
                    dismiss();
            }

            // Slide progress is ignored; only the settled states in onStateChanged trigger a
            // dismiss.
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Entries are added in display order. Each is keyed by an int: a layout id for entries that
     * open a page, or a drawable id for entries that act directly. refreshPage later finds entries
     * by that key, so each key must stay unique.
     */
    private void populateSettings()
    {
        items = new ArrayList<>();

        // Account is always added but refreshPage hides it while the user is not logged on.
        items.add(new SettingsItem(AccountFragment.getLayoutIds(), "Account", R.drawable.ic_account_circle));
        // Caller ID appears only when the caller_id access right allows it; when it is skipped,
        // refreshPage still passes its key to the adapter.
        if(MobileApplication.instance.accessRights.isAllowed( AccessRights.SettingKey.caller_id))
            items.add(new SettingsItem(CallerIdSettingsPage.getLayoutIds(), "Caller ID", R.drawable.ic_caller_id_white_48dp));

        //Local access
        AccountSettingsModels.PermissionMessage laInfo = new AccountSettingsModels.PermissionMessage();
        // Local Access needs both the local_access right and a passing LocalAccess permission
        // check; failing either leaves it out of the grid.
        if(getApp().accessRights.isAllowed(AccessRights.SettingKey.local_access))
        {
            if(getApp().appUserControl.checkPermission(AccountSettingsModels.PermissionAction.LocalAccess, laInfo))
                items.add(new SettingsItem(LocalAccessSettingsPage.getLayoutIds(), "Local Access", R.drawable.ic_language_white_36dp));
        }

        //There should be always possible to create a new user
        items.add(new SettingsItem(R.drawable.ic_person_add_white_36dp, "New User",R.drawable.ic_person_add_white_36dp));

        //Forgot username
        if(getApp().accessRights.isAllowed(AccessRights.SettingKey.forgot_username))
            items.add(new SettingsItem(R.drawable.ic_forgot_username_white_36dp, "Forgot Username",R.drawable.ic_forgot_username_white_36dp));

        //Forgot password
        if(getApp().accessRights.isAllowed(AccessRights.SettingKey.forgot_password))
            items.add(new SettingsItem(R.drawable.ic_forgot_password_white_36dp, "Forgot Password",R.drawable.ic_forgot_password_white_36dp));

        // Volume Control is always added and refreshPage never changes its visibility.
        items.add(new SettingsItem(VolumeControlFragment.getLayoutIds(), "Volume Control",R.drawable.ic_volume_up_white_36dp));

        // The icon reflects the proximity setting at the time the sheet is built. For example, an
        // enabled sensor gives ic_proximity_on_36dp and a disabled one gives
        // ic_proximity_off_36dp.
        int proximityIcon = (AppConfig.getInstance().isProximitySensorEnabled()) ? R.drawable.ic_proximity_on_36dp : R.drawable.ic_proximity_off_36dp;
        // The key stays ic_proximity_on_36dp in both cases, so the entry has one fixed id
        // whichever icon it shows.
        items.add(new SettingsItem(R.drawable.ic_proximity_on_36dp, "Proximity Sensor",proximityIcon));

        items.add(new SettingsItem(DiagnoseSettingsPage.getLayoutIds(), "Diagnose",R.drawable.ic_diagnose_white_48dp));

        items.add(new SettingsItem(CustomerServicePage.getLayoutIds(), "Customer Service",R.drawable.ic_comment_white_36dp));

        //Populate the settings
        adapter = new SettingsGridAdapter(this, items);
        // Four columns laid out vertically. For example, ten visible entries fill rows of 4, 4 and
        // 2.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
        settingsList.setLayoutManager(layoutManager);
        // The adapter is attached before the refreshPage call that follows, which relies on it to
        // set visibilities.
        settingsList.setAdapter(adapter);

        //Set the visibility of the items
        refreshPage(true);
    }

    /**
     * Requires the fragment to be attached to a BaseActivity; the cast fails with
     * ClassCastException for any other host. Reselecting tabIndex returns the user to the tab
     * active before the sheet opened.
     */
    public void dismiss()
    {
        BaseActivity activity = (BaseActivity)getActivity();
        activity.selectNavigationItem(tabIndex);//Activate the last selected menu item
    }

    /**
     * Stores the given layout in layoutId; inflation still uses getLayoutIds, not this value.
     */
    public SettingsBottomSheetFragment(int layout)
    {
        layoutId = layout;
    }

    /**
     * No-argument constructor used when the fragment is created without a layout; layoutId then
     * stays 0.
     */
    public SettingsBottomSheetFragment() {
    }

    /**
     * Returning true marks the back press as handled after closing, so the activity does not
     * process it further.
     */
    @Override
    public boolean onBackPressed() {
        dismiss();
        return true;
    }

    /**
     * Used both by onCreateView for inflation and by callers that need this page's layout id.
     */
    public static int getLayoutIds()
    {
        return R.layout.bottomsheet_persistent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(getLayoutIds(), container, false);

        //Grid of settings items
        settingsList = v.findViewById(R.id.settingsList);

        // The toggle button is tinted with the DropdownlistIcon colour and closes the sheet when
        // tapped.
        toggleButton = v.findViewById(R.id.toggleBottomSheet);
        toggleButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.DropdownlistIcon));
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss the bottom sheet
                dismiss();
            }
        });

        //Place the on click handler
        touchOutsideLayout = v.findViewById(R.id.touch_outside_layout);
        touchOutsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss the bottom sheet
                dismiss();
            }
        });

        //Setup the settings list
        populateSettings();

        //Configure the bottom sheet behaviour
        setupBottomSheet(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setLastTabItem(int item)
    {
        // Remembered so dismiss can restore this navigation tab; without a call it stays 0.
        tabIndex = item;
    }

    /**
     * Runs once from populateSettings and at other times from its callers. Account, Caller ID and
     * Local Access are visible only when logged on; New User, Forgot Username and Forgot Password
     * are visible only when logged off.
     */
    @Override
    public void refreshPage(boolean refreshData)
    {
        super.refreshPage(refreshData);

        // Only the LoggedOn state counts as logged in; every other user state is treated as logged
        // out.
        boolean loggedIn = (getApp().appUserControl.getUserState() == IUserAccount.UserState.LoggedOn);

        //Depending on the current logon state make some items visible or gone
        adapter.setItemVisibility(AccountFragment.getLayoutIds(), loggedIn ? View.VISIBLE : View.GONE);
        adapter.setItemVisibility(CallerIdSettingsPage.getLayoutIds(), loggedIn ? View.VISIBLE : View.GONE);
        adapter.setItemVisibility(LocalAccessSettingsPage.getLayoutIds(), loggedIn ? View.VISIBLE : View.GONE);

        //We hide this one after login
        adapter.setItemVisibility(R.drawable.ic_forgot_password_white_36dp,loggedIn ? View.GONE : View.VISIBLE);

        //We hide this one after login
        adapter.setItemVisibility(R.drawable.ic_forgot_username_white_36dp,loggedIn ? View.GONE : View.VISIBLE);

        //We hide this one after login
        adapter.setItemVisibility(R.drawable.ic_person_add_white_36dp
                ,loggedIn ? View.GONE : View.VISIBLE);
    }

    //region SettingsItem
    public class SettingsItem
    {
        /**
         * The title is the label shown in the grid; layoutId is the lookup key used by refreshPage
         * and for page entries.
         */
        String title;
        int iconResId;
        int layoutId;

        public SettingsItem(int layoutId, String title, int iconResId)
        {
            this.title = title;
            this.iconResId = iconResId;
            this.layoutId = layoutId;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public String getTitle() {
            return title;
        }
    }
    //endregion
}
