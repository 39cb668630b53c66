/*
 * Shows a mobile top-up web page for a phone number in a WebView. When the user is logged on and
 * no page is shown, it requests a top-up URL for m_phoneNumber from appUserControl, shows an HTML
 * placeholder message meanwhile, and loads the URL that the UrlListener callbacks deliver on the
 * UI thread. The number comes from the arguments or saved state, then from a settings value, and
 * later from applyPhoneNumber or a broadcast. A changed number resets m_lastUrlTime so that the
 * next refresh requests again. refreshPage runs on resume and on broadcasts, and it requests at
 * most once per 30 seconds and never while a request is pending.
 */
package app.fragment.topup;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.communication.control.AccountSettingsModels;
import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.MobileApplication;

/**
 * Silences the lint warning for the setJavaScriptEnabled call in onCreateView.
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public class MobileTopUpFragment extends BaseFragment implements AccountSettingsModels.UrlListener {

    private static final String TAG_FRAGMENT = "FRAGMENT";

    private WebView m_webView = null;
    // nanoTime of the last successful reply. 0 forces the next visible refresh to request a URL.
    private long m_lastUrlTime = 0;

    private WebViewClient m_webViewClient = null;
    // Handle from requestTopUpUrl, with -1 meaning no request is pending. Both callbacks and
    // onPause reset it, and refreshPage starts no second request while it is set.
    private int m_urlReference = -1;

    private Bundle m_savedState;
    // Number sent with every top-up request. It starts empty, and only a non-empty value replaces
    // it.
    private String m_phoneNumber = "";
    // Color name for the placeholder HTML, set in onCreate. The placeholder pages are written only
    // while it is non-empty.
    private String textColor = null;

    public MobileTopUpFragment() {
        // Required empty public constructor
        m_eTabFragmentType = TabFragmentType.MobileTopUp;
        m_eBodyFragmentType = BodyFragmentType.MobileTopUp;
        mTitle = "Mobile Top Up";

        // Makes sure an arguments Bundle exists for the values onPause stores and onCreate reads.
        if (getArguments() == null)
            this.setArguments(new Bundle());
    }

    @Override
    public void onUrlFailed() {
        AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        if (m_webView == null)
            return;

        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            // Clearing the handle and the timestamp lets the next visible refreshPage request
            // again right away.
            m_urlReference = -1;
            m_lastUrlTime = 0;
            final MainActivity mainActivity = MainActivity.instance;
            if (null != mainActivity) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the page with the default error text in red. The mainActivity
                        // captured above supplies the string resource.
                        m_webView.loadData("<html><body><font color='red'>" + mainActivity.getResources().getString(R.string.VCCBError_default) + "</font></body></html>", "text/html", null);
                    }
                });
            }
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onUrlReceived(final String url) {
        AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        if (m_webView == null)
            return;

        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            // The request is complete, so its handle is dropped and the reply time is stamped for
            // the 30-second check.
            m_urlReference = -1;
            m_lastUrlTime = System.nanoTime();
            // As in onUrlFailed, a reply that comes when MainActivity.instance is null is ignored.
            final MainActivity mainActivity = MainActivity.instance;
            if (null == mainActivity)
                return;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + m_webView.getUrl() + ", new: " + url);


                    // The URL is loaded only when it differs from the current one, ignoring case,
                    // so an identical reply does not reload the page.
                    if ((m_webView.getUrl() == null) || (!m_webView.getUrl().equalsIgnoreCase(url)))
                        m_webView.loadUrl(url);
                }
            });
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public static int getLayoutIds() {
        return R.layout.fragment_mobiletopup;
    }

    // Takes "phonenumber" from the Bundle. A null Bundle, or a number that is null, empty or
    // unchanged, is ignored. A new number resets the timestamp but does not request anything until
    // the next refreshPage.
    public void applyPhoneNumber(Bundle input) {
        if (input != null) {
            String number = input.getString("phonenumber", null);
            if ((number != null) && (!number.isEmpty()) && (!number.equals(m_phoneNumber))) {
                m_phoneNumber = number;
                m_lastUrlTime = 0;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the placeholder color from the lowercased app greeting string: "mobilevoip" gives
        // white, "mobicalls" gives gray and anything else gives white.
        if (getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobilevoip")) {
            textColor = "white";
        } else if (getBaseActivity().getString(R.string.hello).toLowerCase().startsWith("mobicalls")) {
            textColor = "gray";
        } else {
            textColor = "white";
        }
        // Without framework state, the arguments written by onPause are used.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null) {
            // An empty saved number does not overwrite the current one.
            String savedNumber = savedInstanceState.getString("phonenumber");
            if ((savedNumber != null) && (!savedNumber.isEmpty()))
                m_phoneNumber = savedNumber;
            m_lastUrlTime = savedInstanceState.getLong("LastUrlTime", 0);
        }
        // A phone number stored in the settings takes precedence and is cleared once taken over
        String storedNumber = MobileApplication.instance.settings.getString("TopUp_PhoneNumber", m_phoneNumber);
        if ((storedNumber != null) && (!storedNumber.isEmpty())) {
            m_phoneNumber = storedNumber;
            // Clearing the setting means the stored number is taken over only once.
            MobileApplication.instance.settings.setString("TopUp_PhoneNumber", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        try {
            // Forces the AsyncTask class to be loaded. Any Throwable is ignored, so the view is
            // built either way.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        View view = null;
        try {
            view = inflater.inflate(getLayoutIds(), container, false);
        } catch (InflateException ex) {
            ServiceLog.log(getClass().getName() + ".onCreateView() > Exception: " + ex.getMessage());
            // If inflation fails, the error is logged and no view is returned.
            return null;
        }

        // WebView in Main fragment
        m_webView = view.findViewById(R.id.WebView);
        if (m_webView != null) {
            m_webView.setWebChromeClient(new WebChromeClient());

            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.setBackgroundColor(Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                m_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // This client only reapplies software rendering after each page finishes. It does not
            // filter any URLs.
            m_webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            };

            m_webView.setWebViewClient(m_webViewClient);

            // A view created again after a pause restores the page saved in onPause.
            if (m_savedState != null)
                savedInstanceState = m_savedState;
            // Restores the page from onPause or from onSaveInstanceState. A restored URL then
            // stops a new request below.
            if (savedInstanceState != null)
                m_webView.restoreState(savedInstanceState);
            CLock.getInstance().myLock();
            try {
                if (getApp().appUserControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                    AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] > GetMobileTopUpUrl()");

                    // An existing but empty URL only gets the waiting placeholder, and no request
                    // is made.
                    if (m_webView.getUrl() != null) {
                        if (m_webView.getUrl().isEmpty())
                            if ((textColor != null) && (!textColor.isEmpty())) {
                                m_webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);
                            }
                    } else {
                        if ((textColor != null) && (!textColor.isEmpty())) {
                            m_webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);
                        }
                        // Requests the top-up URL for the current number and keeps the handle so
                        // onPause can cancel it.
                        m_urlReference = getApp().appUserControl.requestTopUpUrl(this, m_phoneNumber);
                    }
                } else {
                    if ((textColor != null) && (!textColor.isEmpty())) {
                        // A user who is not logged on gets only the log-on placeholder.
                        m_webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>", "text/html", null);
                    }
                }
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            {
                // Cancels a still pending top-up request and clears its handle.
                if (m_urlReference != -1) {
                    ServiceLog.log(getClass().getName() + ".onPause() > CancelGetUrl() -> use UrlReferences: " + m_urlReference);
                    getApp().appUserControl.cancelUrlRequest(m_urlReference);
                    m_urlReference = -1;
                }
            }
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }

        Bundle mArgs = getArguments();
        if (mArgs != null) {
            // Stores the number and the timestamp under the keys that onCreate reads back.
            mArgs.putString("phonenumber", m_phoneNumber);
            mArgs.putLong("LastUrlTime", m_lastUrlTime);
        }
        if (m_webView != null) {
            // Snapshot that onCreateView restores in preference to the framework's state.
            m_savedState = new Bundle();
            m_webView.saveState(m_savedState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refreshes as if visible, so a stale or missing page is requested again.
        refreshPage(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys that onCreate reads, plus the WebView state that onCreateView
        // restores when m_savedState is null.
        outState.putString("phonenumber", m_phoneNumber);
        outState.putLong("LastUrlTime", m_lastUrlTime);

        if (m_webView != null)
            m_webView.saveState(outState);
    }

    @Override
    public void refreshPage(boolean visible) {
        AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] Refresh MobileTopUp -> visible: " + visible);

        // Without a WebView the method returns before super.refreshPage is called.
        if (m_webView == null)
            return;

        if (getApp() != null) {
            if (visible) {
                // All three branches depend on textColor being set, because each of them either
                // writes placeholder HTML or finds nothing to do.
                if ((textColor != null) && (!textColor.isEmpty())) {
                    // Request a new URL only if none is pending and the last one is older than 30 seconds
                    if ((getApp().appUserControl.getUserState() == IUserAccount.UserState.LoggedOn) &&
                            (m_urlReference == -1) &&
                            ((System.nanoTime() - m_lastUrlTime) > 30000000000L)) {
                        // Example: a reply 40 s ago with no pending handle gives 40e9, which is
                        // more than 30e9, so the placeholder is shown and a new request starts.
                        // After 20 s it goes to the log below.
                        m_webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_Message) + "</font></body></html>", "text/html", null);
                        m_urlReference = getApp().appUserControl.requestTopUpUrl(this, m_phoneNumber);
                    } else if (getApp().appUserControl.getUserState() != IUserAccount.UserState.LoggedOn) {
                        m_webView.loadData("<html><body><font color='" + textColor + "'>" + getResources().getString(R.string.layoutMobileTopUp_MessageLogOn) + "</font></body></html>", "text/html", null);
                    } else {
                        AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] Refresh MobileTopUp -> Update NOT nescessary!! (2)");
                    }
                }
            }
        }

        super.refreshPage(visible);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastReceivers) {
        AppLogger.verbose(TAG_FRAGMENT, "[MobileTopUpFragment] - registerBroadcastReceivers: Register receivers");
        // A new, non-empty number that differs from the current one is adopted and refreshes the
        // page at once, because the timestamp reset makes the request due. Repeating the same
        // number does nothing.
        broadcastReceivers.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                String number = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");

                AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] > receive(): " + number);

                if ((number != null) && (!number.isEmpty()) && (!number.equals(m_phoneNumber))) {
                    m_phoneNumber = number;
                    m_lastUrlTime = 0;
                    refreshPage(true);
                }
            }
        });

        // On a user state change the timestamp is reset under the CLock and the page is refreshed.
        // Logging on then requests a URL (unless one is pending), and logging off shows the log-on
        // message.
        broadcastReceivers.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                CLock.getInstance().myLock();
                try {
                    AppLogger.info(TAG_FRAGMENT, "[" + getClass().getName() + "] > receive(): Userstate changed");
                    m_lastUrlTime = 0;
                    refreshPage(true);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // The base class then registers its own receivers on the same subscription.
        super.registerBroadcastReceivers(broadcastReceivers);
    }
}
