package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import app.communication.logging.AppLogger;
import app.communication.ui.fragment.tabs.ContactsFragment;
import app.communication.ui.fragment.tabs.MessagesFragment;
import app.fragment.account.CallerIdSettingsPage;
import app.fragment.account.SettingsBottomSheetFragment;
import app.fragment.topup.CallHistoryFragment;
import app.fragment.topup.CallTypeFragment;
import app.fragment.topup.MobileTopUpFragment;

import shared.MobileVoip.Analytics;
import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.MessageDetailFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;

/**
 * Base of every fragment of the app: access to the application and the hosting activity, the
 * broadcast subscription of the fragment (started on resume, stopped on pause) and the
 * layout-id registry used to switch views.
 */
public abstract class BaseFragment extends Fragment {

    /** The fragments that can be reached by layout id; each declares a static getLayoutIds(). */
    private static final Class<?>[] REGISTRY = {
            CallHistoryFragment.class, ContactsFragment.class, MessagesFragment.class,
            MobileTopUpFragment.class, SettingsBottomSheetFragment.class, CallerIdSettingsPage.class,
            CallTypeFragment.class, MessageDetailFragment.class, ActiveCallFragment.class,
            VolumeControlFragment.class
    };

    public interface OnDisplayDetailFragmentListener {
        void onDisplayDetailFragment(Bundle bundle, BaseFragment target, BaseFragment detail, Class<?> classParentToAnimateFrom, Boolean replaceDetail);
    }

    public interface OnDetailChangeListener {
        void onDetailChanged(Boolean hideFullContainer, BaseFragment detailFragment);
    }

    public interface OnContainerItemChangedListener {
        void onContainerItemChanged(int numItems, BaseFragment target);
    }

    public interface OnFooterVisibilityListener {
        void onViewFooterVisibilityListener(BaseFragment target, int visibility);
    }

    public interface OnUpdateVerifiedNumberListener {
        void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo number);
    }

    public String mTitle = null;
    public TabFragmentType m_eTabFragmentType = null;
    public BodyFragmentType m_eBodyFragmentType = null;
    protected OnDisplayDetailFragmentListener m_onItemSelectedListener = null;
    protected Analytics mTracker = null;

    private BroadcastRegistry subscription = null;

    /**
     * Creates the fragment whose class declares layoutId as its layout.
     * @return a new fragment, or null when no registered class has that layout
     */
    public static BaseFragment getFragmentById(int layoutId) {
        // Classes are tried in REGISTRY order and the first whose layout id matches is created. If
        // two classes share an id, the later one can never be reached.
        for (Class<?> clas : REGISTRY) {
            try {
                // getLayoutIds must be public and static, since it is invoked without an instance.
                // A class without it throws, the error is logged and the search goes on.
                if ((Integer) clas.getMethod("getLayoutIds").invoke(null) == layoutId) {
                    // Needs a public no-argument constructor. If creating fails, the error is
                    // logged and later classes are still tried.
                    return (BaseFragment) clas.newInstance();
                }
            } catch (Throwable e) {
                AppLogger.error("FRAGMENT", "getFragmentById: " + clas.getName() + " failed", e);
            }
        }
        AppLogger.error("FRAGMENT", "getFragmentById: no fragment for layout " + layoutId);
        return null;
    }

    public MobileVoipApplication getApp() {
        // The process's application object must be a MobileVoipApplication, or this cast throws.
        return (MobileVoipApplication) MobileApplication.instance;
    }

    public BaseActivity getBaseActivity() {
        // Null while the fragment is not attached to an activity.
        return (BaseActivity) getActivity();
    }

    public Resources getBaseResources() {
        return getApp().getResources();
    }

    public String getPackageName() {
        return getApp().getPackageName();
    }

    public String getFragmentTag() {
        return getTag();
    }

    /** @return the position of the item whose text equals value, 0 if there is none */
    public int getSpinnerItemIndex(Spinner spinner, String value) {
        SpinnerAdapter adapter = spinner.getAdapter();
        // A spinner without an adapter is treated as empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items compare by their String.valueOf text, ignoring case. The first match wins, and
            // a null value matches nothing.
            if (String.valueOf(adapter.getItem(i)).equalsIgnoreCase(value)) {
                return i;
            }
        }
        // A miss gives 0, the same as a match at the first item.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTracker stays null until onCreate has run.
        mTracker = MobileApplication.instance.getAnalytics();
    }

    /**
     * Starts the fragment's broadcast subscription and refreshes the page. This runs after the
     * activity's onResume has dispatched and cleared pending permission results, so a page may set
     * BaseActivity.currentFragment and request a permission here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A fresh registry on every resume. onPause stops and drops it, so receivers are never
        // registered twice.
        subscription = new BroadcastRegistry(getActivity());
        registerBroadcastReceivers(subscription);
        subscription.start();
        // A hidden fragment is refreshed with false, so a page can skip filling its views while
        // hidden.
        refreshPage(!isHidden());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (subscription != null) {
            subscription.stop();
            subscription = null;
        }
    }

    /**
     * Subscribes to the broadcasts of this fragment; the subscription is started after this call
     * in onResume() and stopped in onPause().
     */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        AppLogger.verbose("FRAGMENT", "[" + getClass().getName() + "] registerBroadcastReceivers()");
    }

    /** Refreshes the page's content; bVisible tells whether the page is shown. */
    public void refreshPage(boolean bVisible) {
        AppLogger.verbose("FRAGMENT", "[" + getClass().getName() + "] refreshPage(" + bVisible + ")");
    }

    /** @return true when the fragment handled Back itself */
    public boolean onBackPressed() {
        // The default leaves Back to the activity.
        return false;
    }

    public void setLastTabItem(int tabId) {
    }

    public void hideMainPane() {
    }

    public void showMainPane() {
    }

    public void onKeyboardVisibilityChanged(boolean shown) {
    }
}
