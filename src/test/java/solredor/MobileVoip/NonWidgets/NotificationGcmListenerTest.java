/*
 * Plays Firebase's part by handing NotificationGcmListener RemoteMessages built from Bundles, then
 * checks each effect. Pushes may be filed in the app's notibox, posted as notification 112 with a
 * tap intent for MainActivity, broadcast with parsed proxies, or stored in settings. setUp
 * initializes the shared application and creates a fresh service for each test. listen registers a
 * receiver that collects matching broadcasts into a list. The main looper is idled after most
 * pushes so that work posted there has run.
 */
package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

/** Plays Firebase's part: hands the service RemoteMessages as Firebase builds them from a Bundle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileVoipApplication.class)
public class NotificationGcmListenerTest {

    private MobileApplication app;
    private NotificationGcmListener service;
    /**
     * Filled by receivers registered through listen, in the order the broadcasts arrive.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = MobileApplication.instance;
        // The application is initialized before the service is created, so the service finds its
        // managers ready.
        app.initialize();
        service = Robolectric.buildService(NotificationGcmListener.class).create().get();
    }

    private void listen(String action) {
        // The receiver stays registered on the application context for the rest of the test.
        // RECEIVER_NOT_EXPORTED limits it to the app's own broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Arguments alternate key and value. For example, push("viewtype", "7", "content", "rates")
     * yields from=sender-1, viewtype=7, content=rates. An odd count throws at keyValues[i + 1].
     */
    private static RemoteMessage push(String... keyValues) {
        Bundle bundle = new Bundle();
        // "from" is always set, as Firebase gives every message a sender.
        bundle.putString("from", "sender-1");
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushWhileAppNotVisibleIsFiledAndPostedAsNotificationOpeningMainActivity() {
        // viewtype 11 with a title, content, status id 42, creation time and user name: a message
        // that is filed and shown.
        service.onMessageReceived(push("viewtype", "11", "title", "Hello", "content", "Your 50% bonus",
                "messagestatusid", "42", "messagestatuscreated", "1700000000", "username", "Anna"));
        ShadowLooper.idleMainLooper();

        List<NotiboxMessage> box = app.notiboxManager.getMessages();
        assertEquals(1, box.size());
        assertEquals(42, box.get(0).m_MessageSatusID);
        // The user name "Anna" is stored lowercased.
        assertEquals("anna", box.get(0).m_UserName);
        // A newly filed message is marked New and counts as the one unread message.
        assertEquals(IUserAccount.OutboxStatus.New.getId(), box.get(0).m_OutboxStatus);
        assertEquals(1, app.notiboxManager.getUnreadCount());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = app.getString(R.string.default_notification_channel_id);
        assertNotNull(nm.getNotificationChannel(channelId));
        // The service posts its notification under id 112, and the shadow returns what was posted
        // there.
        Notification notification = Shadows.shadowOf(nm).getNotification(112);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your 50% bonus", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the Intent wrapped in the PendingIntent, which is what a tap
        // would start.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("PushNotification", false));
        assertEquals("11", tap.getStringExtra("ViewType"));
        assertEquals("42", tap.getStringExtra("MessageStatusId"));
    }

    @Test
    public void jsonInTheNotificationPartIsUsedWhenItsTagIsThePackage() {
        // "gcm.n.e" = "1" marks a notification message. Its tag equals the package name, so the
        // JSON in "gcm.n.body" is read for the fields, and status id 7 comes from there.
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.tag", app.getPackageName(),
                "gcm.n.body", "{\"viewtype\":\"8\",\"content\":\"see\",\"url\":\"https://example.invalid\",\"messagestatusid\":\"7\",\"messagestatuscreated\":\"1\"}"));
        assertEquals(7, app.notiboxManager.getMessages().get(0).m_MessageSatusID);
    }

    @Test
    public void ratesPushIsFiledAndPosted() {
        service.onMessageReceived(push("viewtype", "7", "content", "rates", "messagestatusid", "3", "messagestatuscreated", "1"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.notiboxManager.getMessages().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("7", Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(112).contentIntent).getSavedIntent().getStringExtra("ViewType"));
    }

    @Test
    public void aSecondPushBeforeTheFirstIsTappedOpensTheSecondMessage() {
        service.onMessageReceived(push("viewtype", "11", "title", "First", "content", "one", "messagestatusid", "1", "messagestatuscreated", "1"));
        service.onMessageReceived(push("viewtype", "11", "title", "Second", "content", "two", "messagestatusid", "2", "messagestatuscreated", "2"));
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes post under id 112, so the second replaces the first, and its tap intent
        // carries the second message's id and title.
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(112).contentIntent).getSavedIntent();
        assertEquals("2", tap.getStringExtra("MessageStatusId"));
        assertEquals("Second", tap.getStringExtra("Title"));
    }

    @Test
    public void silentProxiesPushIsBroadcastWithParsedProxies() {
        listen("MobibleVoipApplication_Broadcast_Push_Notification_Proxies");
        // The second proxy has no ipaddress and is dropped, leaving one. The message gives no
        // port, so 443 is expected for the remaining one.
        service.onMessageReceived(push("viewtype", "50",
                "proxies", "[{\"ipaddress\":\"127.0.0.1\",\"servicename\":\"vtp\"},{\"servicename\":\"no-ip\"}]",
                "settings", "{\"k\":\"v\"}"));
        ShadowLooper.idleMainLooper();

        assertEquals(1, broadcasts.size());
        ArrayList<Proxy> proxies = broadcasts.get(0).getParcelableArrayListExtra("proxies");
        assertEquals(1, proxies.size());
        assertEquals("127.0.0.1", proxies.get(0).getIPAddress());
        assertEquals(443, proxies.get(0).getPort());
        // Silent proxies pushes are broadcast only and never filed in the notibox.
        assertEquals(0, app.notiboxManager.getMessages().size());
    }

    @Test
    public void dynamicTestWithTimeLimitOnlyStoresTheLimit() {
        listen("MobibleVoipApplication_Broadcast_Push_Notification_StartTest");
        // With a timelimit, the value 60000 is only saved under DynamicTestTimeLimit, and no
        // StartTest broadcast is sent.
        service.onMessageReceived(push("viewtype", "15", "timelimit", "60000"));
        ShadowLooper.idleMainLooper();
        assertEquals(60000, app.settings.getInt("DynamicTestTimeLimit", 0));
        assertEquals(0, broadcasts.size());
    }
}
