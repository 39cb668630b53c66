/*
 * Shows the settings choices of a bottom-sheet dialog as a grid of cards and runs the chosen
 * action when one is tapped. Each bound card stores its item's layoutId, which holds either a
 * layout resource or a drawable resource. The click handler dismisses the dialog and then switches
 * on that id to do one of three things through the current activity: open a page, toggle the
 * proximity sensor setting, or start registration or password or username recovery.
 * setItemVisibility hides an item by moving it from the shown list to a hidden list, and shows it
 * again by putting it back at the front.
 */
package app.adapters;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.communication.control.AccountSettingsModels;

import app.communication.config.AppConfig;

import app.fragment.account.AccountFragment;
import app.fragment.account.CallerIdSettingsPage;
import app.fragment.account.CustomerServicePage;
import app.fragment.account.DiagnoseSettingsPage;
import app.fragment.account.LocalAccessSettingsPage;
import app.fragment.account.RegisterSettingsPage;
import app.fragment.account.SettingsBottomSheetFragment;

import app.communication.logging.DebugLog;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.NetworkInfoHelper;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.widgets.SettingsCardview;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class SettingsGridAdapter extends RecyclerView.Adapter<SettingsGridAdapter.GridViewHolder> {
    SettingsBottomSheetFragment dialog; // Reference to the parent dialog
    /**
     * This is the caller's list itself, so setItemVisibility removes from and adds to it directly.
     */
    List<SettingsBottomSheetFragment.SettingsItem> items;
    /**
     * Keeps the items taken out by setItemVisibility so they can be shown again later.
     */
    List<SettingsBottomSheetFragment.SettingsItem> hiddenItems;
    LayoutInflater inflater;

    public SettingsGridAdapter(SettingsBottomSheetFragment dialog, List<SettingsBottomSheetFragment.SettingsItem> data) {
        items = data;
        this.dialog = dialog;
        // The inflater comes from the dialog's context at construction, so the dialog must already
        // have a context by then.
        this.inflater = LayoutInflater.from(dialog.getContext());
        hiddenItems = new ArrayList<>();
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.settings_grid_layout, parent, false);
        return new GridViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        holder.title.setText(items.get(position).getTitle());
        holder.icon.setImageResource(items.get(position).getIconResId());
        // The card keeps the item's id so the shared click handler can tell which item was tapped
        // without needing the position.
        holder.card.layoutId = items.get(position).getLayoutId();
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsCardview cardview = (SettingsCardview) view;
                // The card's title text is read here for the toast in the account case.
                TextView textView = view.findViewById(R.id.gridText);
                CharSequence text = textView.getText();
                // The dialog is dismissed before any action runs, so it closes even when the
                // chosen case does nothing.
                dialog.dismiss();

                switch(cardview.layoutId){
                    case R.layout.fragment_account:
                        IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();
                        // GetWxxProductNr fills product and returns whether it succeeded. On
                        // false, no page opens. Product numbers 606, 193 and 207 show a toast of
                        // the card title plus the number instead of opening the account page.
                        if (UserAccount.getInstance().GetWxxProductNr(product))
                        {
                            switch(product.wxxProductNr) {

                                case 606:
                                case 193:
                                case 207:
                                    Toast.makeText(view.getContext(), text + "wxxProductNr: " + product.wxxProductNr, Toast.LENGTH_SHORT).show();
                                    break;
                                    default:
                                        BaseActivity.currentActivity.showFragment(AccountFragment.class, null, null, "Account", null);
                                        break;
                            }
                        }
                        break;
                    case R.layout.fragment_diagnose:
                        BaseActivity.currentActivity.showFragment(DiagnoseSettingsPage.class, null, null, "Diagnose", null);
                        break;
                    case R.layout.fragment_feedback:
                        BaseActivity.currentActivity.showFragment(CustomerServicePage.class, null, null, "Customer Service", null);
                        break;
                    case R.layout.fragment_callerid:
                        BaseActivity.currentActivity.showFragment(CallerIdSettingsPage.class, null, null, "Caller ID", null);
                        break;
                    case R.layout.fragment_localaccess_wizard:
                        BaseActivity.currentActivity.showFragment(LocalAccessSettingsPage.class, null, null, "Local Access", null);
                        break;
                    case R.layout.fragment_volume_control:
                        BaseActivity.currentActivity.showFragment(VolumeControlFragment.class, null, null, "Volume Control", null);
                        break;
                    // Drawable ids act as keys for the cards that run an action rather than open a
                    // page.
                    case R.drawable.ic_proximity_on_36dp:
                        // The toggle runs under the shared CLock lock. The finally block releases
                        // the lock and closes the debug trace even if a step throws.
                        CLock.getInstance().myLock();
                        DebugLog.enter();
                        try {
                            boolean prevCondition = AppConfig.getInstance().isProximitySensorEnabled();

                            // Calculate the new value and store it
                            AppConfig.getInstance().setProximitySensorEnabled(!prevCondition);
                            // The message names the new state, so a previous value of true reports
                            // the sensor as disabled.
                            MobileApplication.instance.appUserControl.showPopupToast("Proximity Sensor is " + (prevCondition ? "disabled" : "enabled"), Toast.LENGTH_SHORT, Gravity.CENTER);

                            MobileApplication.instance.getApplicationType();

                            // The icon and the analytics event are updated only when the tapped
                            // card has a gridIcon view.
                            ImageView iconView = view.findViewById(R.id.gridIcon);
                            if (iconView != null) {
                                if (!prevCondition) {
                                    // The new condition is true (enabled) ==> set icon to "on"
                                    iconView.setImageResource(R.drawable.ic_proximity_on_36dp);
                                } else {
                                    // The new condition is false (disabled) ==> set icon to "off"
                                    iconView.setImageResource(R.drawable.ic_proximity_off_36dp);
                                }

                                // Firebase analytics event logging
                                MobileApplication mobileApp = MobileApplication.instance;
                                if (mobileApp != null) {
                                    mobileApp.getAnalytics().trackEvent(view.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                            view.getResources().getString(R.string.AnalyticsEventAction_ProximitySensor),
                                            view.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                                }
                            }

                        } finally {
                            DebugLog.exit();
                            CLock.getInstance().myUnlock();
                        }
                        break;
                    case R.drawable.ic_person_add_white_36dp:
                        // Registration needs a connection. Without one, an alert with a single OK
                        // button is shown and no page opens.
                        if(NetworkInfoHelper.isConnected(BaseActivity.currentActivity)) {
                            // Each click on the new-user card sends a count of 1.
                            MobileApplication.instance.getAnalytics().sendEvent(BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                    BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_NewUser),
                                    BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            BaseActivity.currentActivity.showFragment(RegisterSettingsPage.class, null, null, "Register", null);
                        }
                        else
                        {
                            MobileApplication.instance.appUserControl.showAlertDialog(BaseActivity.currentActivity.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
                                    BaseActivity.currentActivity.getString(R.string.SettingsActivity_CreateUserNoConnection),
                                    new AccountSettingsModels.AlertInfo.AlertButton(BaseActivity.currentActivity.getString(R.string.Global_ButtonTextOk), null), null);
                        }
                        break;
                    case R.drawable.ic_forgot_password_white_36dp:
                        MobileApplication.instance.getAnalytics().trackEvent(BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotPassword), BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                        ((MainActivity) BaseActivity.currentActivity).openForgotPassword();
                        break;
                    case R.drawable.ic_forgot_username_white_36dp:
                        MobileApplication.instance.getAnalytics().trackEvent(BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotUsername), BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                        ((MainActivity) BaseActivity.currentActivity).openForgotUsername();
                        break;
                    default:
                        break;
                }
            }});
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * For example, with items [A, B, C], hiding B gives items [A, C] and hidden [B]. Showing B
     * again gives [B, A, C], so a re-shown item goes to the front rather than to its old place.
     */
    public void setItemVisibility(int layoutId, int visibility){
        // Only the first item with a matching id is moved. The loop stops right after the removal,
        // before the iterator is used again.
        if(visibility == View.GONE){
            for(SettingsBottomSheetFragment.SettingsItem item : items){
                if(item.getLayoutId() == layoutId){
                    hiddenItems.add(item);
                    items.remove(item);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
        else{
            // Any visibility other than GONE counts as showing, INVISIBLE included. The scan of
            // the shown list keeps an item that is already visible from being added twice.
            boolean found = false;
            for(SettingsBottomSheetFragment.SettingsItem item : items){
                if(item.getLayoutId() == layoutId){
                    found = true;
                }
            }
            if(!found){
                for(SettingsBottomSheetFragment.SettingsItem item : hiddenItems){
                    if(item.getLayoutId() == layoutId){
                        items.add(0, item);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

    }
    /**
     * Looks up the title, icon and card views once per created row, so binding only sets their
     * content.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        /**
         * Typed as SettingsCardview so the bound layoutId can be stored on the card and read back
         * in the click handler.
         */
        SettingsCardview card;


        public GridViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.gridText);
            icon = itemView.findViewById(R.id.gridIcon);
            card = itemView.findViewById(R.id.cardview_generic);
        }
    }}
