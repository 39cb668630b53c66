/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Holds what the engine's parts share: the app's callbacks, the account (from
 * engine-account.properties on the classpath, or from a test), the user state and the open
 * requests. Answers go to the callbacks later on the main looper, as the engine does, under CLock.
 * No network traffic: the stand-in talks to no provider.
 */
package JavaVoipCommonCodebaseItf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.ChargeInfo.IChargeInfo;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Connections.IConnections;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.IValidateVerificationCode;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;
import JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

public class Engine {

    public static final String SETTINGS_FILE = "engine-account.properties";

    private static final String TAG = "VoipEngine";

    private static volatile Engine instance = new Engine(loadSettings());

    // The app's callbacks (null until setCallbacks); the stand-in's parts read them.
    public IUserAccount userAccount;
    public IUserAlert userAlert;
    public IValidateVerificationCode validateVerificationCode;
    public ICallControl callControl;
    public IChargeInfo chargeInfo;
    public IPhone2PhoneControl phone2PhoneControl;
    public ILocalAccess localAccess;
    public IP2P p2p;
    public ISms sms;
    public IConnections connections;
    public IConfigurationStorage configurationStorage;
    public IWakeUp wakeUp;

    public final Account account;

    private final Set<Integer> openRequests = new HashSet<Integer>();
    private int lastReference;
    private IUserAccount.UserState userState = IUserAccount.UserState.LoggedOff;
    private Handler handler;

    private Engine(Properties settings) {
        account = new Account(settings);
    }

    public static Engine getInstance() {
        return instance;
    }

    /**
     * For tests: a fresh engine (logged off, no calls, no open requests) with the account these
     * settings describe (keys as in engine-account.properties). The registered callbacks stay.
     */
    public static void setAccount(Properties settings) {
        CLock.getInstance().myLock();
        try {
            Engine old = instance;
            instance = new Engine(settings);
            instance.setCallbacks(old.userAccount, old.userAlert, old.validateVerificationCode, old.callControl,
                    old.chargeInfo, old.phone2PhoneControl, old.localAccess, old.p2p, old.sms, old.connections,
                    old.configurationStorage, old.wakeUp);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Hands the app's callback objects to the engine. The engine then reports its user state
     * (logged off until a log-on).
     */
    public void setCallbacks(IUserAccount userAccount, IUserAlert userAlert, IValidateVerificationCode validateVerificationCode,
                             ICallControl callControl, IChargeInfo chargeInfo, IPhone2PhoneControl phone2PhoneControl,
                             ILocalAccess localAccess, IP2P p2p, ISms sms, IConnections connections,
                             IConfigurationStorage configurationStorage, IWakeUp wakeUp) {
        CLock.getInstance().myLock();
        try {
            this.userAccount = userAccount;
            this.userAlert = userAlert;
            this.validateVerificationCode = validateVerificationCode;
            this.callControl = callControl;
            this.chargeInfo = chargeInfo;
            this.phone2PhoneControl = phone2PhoneControl;
            this.localAccess = localAccess;
            this.p2p = p2p;
            this.sms = sms;
            this.connections = connections;
            this.configurationStorage = configurationStorage;
            this.wakeUp = wakeUp;
            post(0, new Runnable() {
                @Override
                public void run() {
                    setUserState(userState, 0, "");
                }
            });
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    // ---- for the stand-in's own parts ----

    /** Opens a request and returns its reference (the engine's "system reference"). */
    public int openRequest() {
        CLock.getInstance().myLock();
        try {
            openRequests.add(++lastReference);
            return lastReference;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** Closes (or cancels) a request: its pending steps no longer run. */
    public boolean close(int reference) {
        CLock.getInstance().myLock();
        try {
            return openRequests.remove(reference);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** Runs the step on the main looper after the delay, under CLock. */
    public void post(long delayMs, final Runnable step) {
        synchronized (this) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CLock.getInstance().myLock();
                try {
                    step.run();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        }, delayMs);
    }

    /** Like post, but the step runs only while the request is still open. */
    public void post(final int reference, long delayMs, final Runnable step) {
        post(delayMs, new Runnable() {
            @Override
            public void run() {
                if (openRequests.contains(reference)) {
                    step.run();
                }
            }
        });
    }

    public IUserAccount.UserState getUserState() {
        return userState;
    }

    public boolean isLoggedOn() {
        return userState == IUserAccount.UserState.LoggedOn;
    }

    /** Called from a posted step: changes the user state and tells the app. */
    public void setUserState(IUserAccount.UserState state, int iError, String sError) {
        userState = state;
        Log.i(TAG, "user state " + state + (iError != 0 ? " error " + iError + " " + sError : ""));
        if (userAccount != null) {
            userAccount.IUserAccountUserLogonResult(IUserAccount.ConnectionType.TCP, state, iError, sError);
        }
    }

    /** Takes the amount off the balance (not below zero); the new balance is reported later. */
    public void charge(long amount) {
        CLock.getInstance().myLock();
        try {
            account.balance = Math.max(0, account.balance - amount);
        } finally {
            CLock.getInstance().myUnlock();
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                reportBalance();
            }
        });
    }

    /** Called from a posted step: tells the app the balance. */
    public void reportBalance() {
        if (userAccount != null) {
            BigDecimal balance = BigDecimal.valueOf(account.balance, 6).setScale(2, RoundingMode.DOWN);
            userAccount.IUserAccountUserBalanceInformationString(balance.floatValue(), balance.toPlainString(),
                    account.currency + " " + balance.toPlainString());
        }
    }

    public static boolean isPhoneNumber(String number) {
        return number != null && number.replaceAll("[ ()-]", "").matches("\\+?[0-9]{3,15}");
    }

    private static Properties loadSettings() {
        Properties settings = new Properties();
        try {
            InputStream in = Engine.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
            if (in != null) {
                try {
                    settings.load(in);
                } finally {
                    in.close();
                }
            } else {
                Log.w(TAG, SETTINGS_FILE + " not found: no account, every log-on fails");
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + SETTINGS_FILE, e);
        }
        return settings;
    }

    /** The one account the stand-in serves. Amounts are in millionths of the currency. */
    public static class Account {
        public String user;
        public String password;
        public final String label;
        public final String currency;
        public long balance;
        public final long setupCharge;
        public final long tariff;
        public final int interval;
        public final long smsPrice;
        public String callerId;
        public final List<UserAccount.PhoneInfo> numbers = new ArrayList<UserAccount.PhoneInfo>();
        public final Set<String> verified = new HashSet<String>();
        public final String site;
        public final String localAccessNumber;
        public final String autoVerifyLine;
        public final String verificationCode;
        public final int country;
        public final int product;
        public final Set<String> features = new HashSet<String>();

        Account(Properties p) {
            user = p.getProperty("user", "").trim();
            password = p.getProperty("password", "").trim();
            label = p.getProperty("label", "").trim();
            currency = p.getProperty("currency", "EUR").trim();
            balance = money(p, "balance");
            setupCharge = money(p, "setup");
            tariff = money(p, "tariff");
            interval = Integer.parseInt(p.getProperty("interval", "60").trim());
            smsPrice = money(p, "sms.price");
            callerId = p.getProperty("callerid", "").trim();
            for (String number : list(p, "verified")) {
                numbers.add(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, number));
                verified.add(number);
            }
            site = p.getProperty("site", "").trim();
            localAccessNumber = p.getProperty("localaccess", "").trim();
            autoVerifyLine = p.getProperty("autoverify.line", "").trim();
            String code = p.getProperty("verification.code", "").trim();
            verificationCode = code.isEmpty() ? String.format(Locale.US, "%04d", new Random().nextInt(10000)) : code;
            country = Integer.parseInt(p.getProperty("country", "0").trim());
            product = Integer.parseInt(p.getProperty("product", "0").trim());
            features.addAll(list(p, "features"));
        }

        /** Setup charge plus the tariff for every started interval; nothing if never connected. */
        public long costOf(long connectedMs) {
            if (connectedMs <= 0) {
                return 0;
            }
            long intervalMs = interval * 1000L;
            return setupCharge + ((connectedMs + intervalMs - 1) / intervalMs) * tariff;
        }

        private static long money(Properties p, String key) {
            return new BigDecimal(p.getProperty(key, "0").trim()).movePointRight(6).longValue();
        }

        private static List<String> list(Properties p, String key) {
            List<String> result = new ArrayList<String>();
            for (String item : p.getProperty(key, "").split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
            return result;
        }
    }
}
