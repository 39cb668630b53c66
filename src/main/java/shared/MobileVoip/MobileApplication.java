package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Engine;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import app.communication.control.AccessRights;
import app.communication.control.AppCommunicationControl;
import app.communication.control.AppConnectivityControl;
import app.communication.control.AppMediaControl;
import app.communication.control.AppUserControl;
import app.communication.control.CallHistoryModels;
import app.communication.control.CallLogService;
import app.communication.control.CallManager;
import app.communication.control.ContactControl;
import app.communication.control.PhoneCountry;
import app.communication.control.RingtonePlayer;
import app.communication.control.WakeUpControl;
import app.communication.control.contacts.ContactStore;
import app.communication.logging.AppLogger;
import solredor.MobileVoip.services.ServiceLog;

/**
 * The application object: creates the app's controllers once (initialize()), joins them and hands
 * them to the VoIP engine as its callbacks. Everything else reaches them through the public fields.
 */
public class MobileApplication extends Application {

    private static final String TAG = "MOBILEAPPLICATION";

    /**
     * Set first in onCreate; code that runs before onCreate sees null.
     */
    public static MobileApplication instance = null;

    /**
     * The controllers below stay null until initialize() has run; onCreate calls it.
     */
    public PhoneCountry settings = null;
    public AccessRights accessRights = null;
    public AppUserControl appUserControl = null;
    public AppCommunicationControl appControl = null;
    public AppConnectivityControl networkControl = null;
    public CallManager callManager = null;
    public CallLogService callLogService = null;
    public CallHistoryModels callHistoryModels = null;
    public AppMediaControl mediaControl = null;
    public ContactStore contactStore = null;
    public ContactControl contactControl = null;
    // other helpers' objects
    public NotiboxManager notiboxManager = null;
    public PushManager pushManager = null;

    private final Analytics analytics = new Analytics();
    private boolean initialized = false;
    /**
     * Changed only from the lifecycle callbacks; isInBackground() reads it.
     */
    private int startedActivities = 0;
    private long lastTouch = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // NotiboxManager reads the stored messages from SharedPreferences in its constructor.
        notiboxManager = new NotiboxManager(this);
        pushManager = new PushManager(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Plus one per start and minus one per stop, so the count is the number of started
                // activities.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // A push can start the app without an activity, and restored fragments read the settings
        // before MainActivity's own call: the controllers exist from the start.
        initialize();
    }

    /**
     * Creates and joins the controllers and registers them with the engine. Only the first call
     * does something.
     */
    public void initialize() {
        // The flag is set before the work, so a second call, even after an initialize() that threw
        // partway, returns at once and never builds a second set of controllers.
        if (initialized) {
            return;
        }
        initialized = true;
        AppLogger.info(TAG, "initialize()");

        // PhoneCountry comes first because AccessRights and WakeUpControl are built from it.
        settings = new PhoneCountry(this, IConfigurationStorage.ApplicationType.MobileVoip);
        accessRights = new AccessRights(settings);
        callLogService = new CallLogService(this);
        callHistoryModels = new CallHistoryModels(this);
        callManager = CallManager.getInstance();
        mediaControl = new AppMediaControl(this);
        contactStore = new ContactStore(this);
        contactControl = new ContactControl();
        WakeUpControl wakeUpControl = new WakeUpControl(settings);

        appUserControl = new AppUserControl(this, IConfigurationStorage.ApplicationType.MobileVoip.ordinal());
        // The own number is read from the engine here, before the engine is given its callbacks
        // below.
        appControl = new AppCommunicationControl(this, getCurrentNumber());
        networkControl = new AppConnectivityControl(this);

        // The controllers are joined only after all of them exist, since they refer to one
        // another.
        appUserControl.setControllers(appControl, settings, networkControl, wakeUpControl, contactControl, callHistoryModels);
        // callHistoryModels serves as three of the parameters.
        appControl.initialize(new RingtonePlayer(this), appUserControl, networkControl, callLogService, settings,
                callHistoryModels, callHistoryModels, callHistoryModels, new ContactEnrichment(), accessRights);
        networkControl.setHosts(appControl, appUserControl);

        // The engine gets its callbacks only after every controller is joined, so no callback
        // reaches a controller that is half linked.
        Engine.getInstance().setCallbacks(appUserControl, appUserControl, appUserControl,
                appControl, appControl, appControl, appControl, appControl, appControl,
                networkControl, settings, wakeUpControl);
        // Started last, once the engine knows its callbacks.
        networkControl.start();
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        // Needs initialize() to have run; appUserControl is null before it.
        return appUserControl.getApplicationType();
    }

    /** @return the own phone number the engine knows */
    public String getCurrentNumber() {
        // The engine data is read under the engine's shared lock; the finally releases it even
        // when GetOwnNumber throws.
        CLock.getInstance().myLock();
        try {
            return LocalAccess.getInstance().GetOwnNumber();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** Notes that the app is in use now. */
    public void touch() {
        lastTouch = SystemClock.elapsedRealtime();
    }

    /** @return true when none of the app's activities is started (visible) */
    public boolean isInBackground() {
        // Also true before any activity has started, e.g. when a push starts the process.
        return startedActivities <= 0;
    }

    /** Records an event worth a report (call end cause, lost connection, push request ...). */
    public void reportEvent(String reason, Object data, boolean force, String url) {
        // Written to the service log; the url is added only when it is not null.
        ServiceLog.log(TAG, "reportEvent: " + reason + (force ? " (forced)" : "") + (url != null ? " url: " + url : ""));
    }

    public boolean isStateRegisterEnabled() {
        // True when the setting was never stored.
        return settings.getBoolean("StateRegisterEnabled", true);
    }

    /** Stops what runs in the background when the app exits. */
    public void releaseResources() {
        AppLogger.info(TAG, "releaseResources()");
        // Needs initialize() to have run; networkControl is null before it.
        networkControl.stop();
    }

    /** @return the account that bought credit, for the purchase event */
    public String getPurchaseInfo() {
        return appUserControl.getUserName();
    }
}
