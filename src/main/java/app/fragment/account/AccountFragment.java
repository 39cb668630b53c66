/*
 * Shows the logged-on user's account page in a WebView. It asks appUserControl for an auto-login
 * URL, gets the reply through the UrlListener callbacks and loads it on the UI thread through
 * MainActivity. Until a page whose URL contains "dashboard" finishes, a WebViewClient keeps the
 * loading text visible, blocks "buy_credit" navigations and rewrites a finished "buy_credit" URL
 * to a "dashboard" path. m_lastUrlTime and the WebView state survive a pause through the arguments
 * Bundle and m_savedState, and m_lastUrlTime limits refreshPage to one request per 30 seconds. The
 * URL callbacks, onCreateView and onPause hold the CLock while they work.
 */
package app.fragment.account;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.communication.control.AccountSettingsModels;
import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

public class AccountFragment extends BaseFragment implements AccountSettingsModels.UrlListener {

    private static final String TAG_ACCOUNTFRAGMENT = "ACCOUNTFRAGMENT";

    private String param1Value;
    private String param2Value;

    private WebView m_webView = null;
    /**
     * System.nanoTime() of the last successful URL reply. 0 means there was none or the last one
     * failed, and refreshPage uses this value to decide whether a new request is due.
     */
    private long m_lastUrlTime = 0;

    private WebViewClient m_webViewClient = null;
    /**
     * Handle returned by requestAutoLoginUrl. -1 means no request is tracked, and onPause cancels
     * any other value.
     */
    private int m_urlReference = -1;
    /**
     * False from the moment a new URL is loaded until a "dashboard" page finishes. While false,
     * "buy_credit" pages are stopped or redirected and every page start shows the loading text.
     */
    private boolean m_LoadingAccountFinished = true;

    /**
     * WebView state captured in onPause. onCreateView prefers it over the framework's Bundle when
     * the view is built again.
     */
    private Bundle m_savedState;
    private TextView m_loadingText;

    public AccountFragment() {
        // Required empty public constructor
        mTitle = "Account";

        // Makes sure an arguments Bundle exists, because onPause writes LastUrlTime into it and
        // onCreate reads it back.
        if (getArguments() == null)
            this.setArguments(new Bundle());
    }

    public static int getLayoutIds() {
        return R.layout.fragment_account;
    }

    @Override
    public void onUrlFailed() {
        AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[" + getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        // A reply that arrives while there is no WebView, for example before onCreateView, is
        // dropped.
        if (m_webView == null)
            return;

        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            // Resetting to 0 lets the next visible refreshPage pass its 30-second check and try
            // again.
            m_lastUrlTime = 0;
            final MainActivity mainActivity = MainActivity.instance;
            if (null != mainActivity) {
                // The text change is posted to the UI thread, so this callback does not have to
                // run on it.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have lost its context by the time the Runnable runs, so
                        // the text is set only while both the view and the context exist.
                        if ((m_loadingText != null) && (getContext() != null))
                            m_loadingText.setText(getContext().getResources().getString(R.string.VCCBError_default));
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
        AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[" + getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        if (m_webView == null)
            return;

        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            // Stamping the reply time makes refreshPage skip new requests for the next 30 seconds.
            m_lastUrlTime = System.nanoTime();
            // As in onUrlFailed, a reply that comes when MainActivity.instance is null is ignored.
            final MainActivity mainActivity = MainActivity.instance;
            if (null == mainActivity)
                return;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + m_webView.getUrl() + ", new: " + url);
                    // A URL equal to the current one, ignoring case, is not reloaded. A repeated
                    // reply therefore leaves both the page and m_LoadingAccountFinished unchanged.
                    if ((m_webView.getUrl() == null) || (!m_webView.getUrl().equalsIgnoreCase(url)))
                    {
                        // Enters the loading phase before loadUrl, so the page callbacks fired by
                        // this load already see it.
                        m_LoadingAccountFinished = false;
                        m_webView.loadUrl(url);
                    }

                }
            });
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }

        // Without framework state, the arguments are used instead, because onPause stores
        // LastUrlTime there. This keeps the timestamp when the fragment is created again.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null)
            m_lastUrlTime = savedInstanceState.getLong("LastUrlTime", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        try {
            // If inflation fails, the error is logged and no view is returned, so none of the
            // WebView setup below runs.
            view = inflater.inflate(getLayoutIds(), container, false);
        } catch (InflateException ex) {
            ServiceLog.log(getClass().getName() + ".onCreateView() > Exception: " + ex.getMessage());
            return null;
        }

        m_loadingText = view.findViewById(R.id.loading_text);

        m_webView = view.findViewById(R.id.WebViewAccount);
        if (m_webView != null) {
            m_webView.setWebChromeClient(new WebChromeClient());

            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.setBackgroundColor(Color.TRANSPARENT);

            // Forces software rendering on API 11 and later. The same is applied again after each
            // page finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                m_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            m_webViewClient = new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[onPageFinished] Web Page is loaded: " + url + ", m_LoadingAccountFinished: " + m_LoadingAccountFinished);
                    // Pages that finish after the loading phase has ended are left alone.
                    if (!m_LoadingAccountFinished) {
                        // URL geladen -> Suche nach Text dashboard in der URL
                        if (url.contains("dashboard")) {
                            // A finished dashboard page ends the loading phase: the text is hidden
                            // and the WebView is shown.
                            m_loadingText.setVisibility(View.INVISIBLE);
                            m_webView.setVisibility(View.VISIBLE);
                            m_LoadingAccountFinished = true;
                        } else if (url.contains("buy_credit")) {
                            // Ersetze buy_credit mit dashboard und lade die neue URL in einem neuen Request
                            String[] tokens = url.split("/");
                            StringBuilder urlBuilder = new StringBuilder();
                            for (String token : tokens) {
                                if (token.startsWith("buy_credit")) {
                                    urlBuilder.append("dashboard/");
                                    break;
                                }
                                else
                                    urlBuilder.append(token + "/");
                            }
                            // If "buy_credit" appears only inside a token instead of at its start,
                            // no "dashboard/" is appended and nothing is loaded.
                            if (urlBuilder.toString().contains("dashboard")) {
                                AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[onPageFinished] Load new Web Page: " + urlBuilder.toString());
                                // m_LoadingAccountFinished stays false, so the finish of this
                                // dashboard load ends the loading phase.
                                m_webView.loadUrl(urlBuilder.toString());
                            }
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // During the loading phase, a page start on a buy_credit URL is stopped. The
                    // rewrite in onPageFinished then moves on to the dashboard.
                    if (!m_LoadingAccountFinished && url.contains("buy_credit")) {
                        AppLogger.debug(TAG_ACCOUNTFRAGMENT, "onPageStarted: " + url + " -> Stop loading WebView!");
                        view.stopLoading();
                    } else {
                        AppLogger.debug(TAG_ACCOUNTFRAGMENT, "onPageStarted: " + url + ", m_LoadingAccountFinished: " + m_LoadingAccountFinished);
                        super.onPageStarted(view, url, favicon);
                    }
                    // Until the account has loaded, the loading text is shown for every page
                    // start, and only a dashboard finish hides it again.
                    if (!m_LoadingAccountFinished)
                        m_loadingText.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url;
                    // On API 21 and later the requested URL is checked. Earlier versions fall back
                    // to the WebView's current URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        url = request.getUrl().toString();
                    }
                    else
                        url = view.getUrl();
                    // Returning true cancels the navigation, and it does so only for buy_credit
                    // URLs during the loading phase.
                    boolean stopLoading = !m_LoadingAccountFinished && url.contains("buy_credit");
                    AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[shouldOverrideUrlLoading] url: " + url + " -> Stop loading WebView!");
                    return stopLoading;
                }
            };

            m_webView.setWebViewClient(m_webViewClient);

            // A view created again after a pause restores the page saved in onPause.
            if (m_savedState != null)
                savedInstanceState = m_savedState;
            // Restores the page saved in onPause, or the framework's saved state. Afterwards
            // getUrl() tells whether a page is already present.
            if (savedInstanceState != null) {
                m_webView.restoreState(savedInstanceState);
            }

            CLock.getInstance().myLock();
            try {
                if (getApp().appUserControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                    AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[" + getClass().getName() + "] > GetProfileUrl()");

                    // With a restored URL no new request is made. An empty restored URL only gets
                    // the waiting text.
                    if (m_webView.getUrl() != null) {
                        if (m_webView.getUrl().isEmpty())
                            m_loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                    } else {
                        m_loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                        // The handle is kept so that onPause can cancel the request if it is still
                        // pending.
                        m_urlReference = getApp().appUserControl.requestAutoLoginUrl(this);
                    }
                } else {
                    // A user who is not logged on gets only the log-on prompt, and no URL is
                    // requested.
                    m_loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
                }
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
        FloatingActionButton closeButton = view.findViewById(R.id.close_subview);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button acts like the system back button of the hosting activity.
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            {
                // Cancels an auto-login request that is still tracked and clears the handle.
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
            // Writes the timestamp into the arguments Bundle, where onCreate looks for it when the
            // fragment is created again.
            mArgs.putLong("LastUrlTime", m_lastUrlTime);
        }

        if (m_webView != null) {
            // A fresh Bundle with the WebView state, used by onCreateView in place of the
            // framework's state.
            m_savedState = new Bundle();
            m_webView.saveState(m_savedState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refreshPage(boolean visible) {
        AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[" + getClass().getName() + "] Refresh Profile -> visible: " + visible);

        // Without a WebView nothing is refreshed, and super.refreshPage is not called either.
        if (m_webView == null)
            return;

        if (getApp() != null) {
            if (visible) {
                // Request a new URL only if the last one is older than 30 seconds
                if ((getApp().appUserControl.getUserState() == IUserAccount.UserState.LoggedOn) &&
                        ((System.nanoTime() - m_lastUrlTime) > 30000000000L)) {
                    m_loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_Message));
                    m_urlReference = getApp().appUserControl.requestAutoLoginUrl(this);
                } else if (getApp().appUserControl.getUserState() != IUserAccount.UserState.LoggedOn) {
                    m_loadingText.setText(getResources().getString(R.string.layoutMobileTopUp_MessageLogOn));
                } else {
                    AppLogger.debug(TAG_ACCOUNTFRAGMENT, "[" + getClass().getName() + "] Refresh Profile -> Update NOT nescessary!! (2)");
                }
            }
        }

        // The base class gets the visibility change in every case that has a WebView.
        super.refreshPage(visible);
    }
}
