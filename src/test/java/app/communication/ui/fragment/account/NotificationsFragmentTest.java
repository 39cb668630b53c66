/*
 * Puts the notification box fragment into a bare host activity and checks it against the app's
 * notification manager. The list's groups mirror the stored messages, with the one added second
 * listed first. Expanding a group, or pressing a message's action button, marks that message
 * Opened in the manager, and the action also broadcasts a switch to the view named by the
 * message's viewtype. setUp initializes the shared application and stores two messages before it
 * attaches the fragment, so the fragment starts with both. Later tests add messages and refresh
 * the manager to see the open list follow.
 */
package app.communication.ui.fragment.account;

import static org.junit.Assert.assertEquals;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.fragment.account.CallerIdSettingsPage;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileVoipApplication.class)
public class NotificationsFragmentTest {

    private MobileApplication app;
    private NotificationsFragment fragment;
    private HostActivity activity;

    /** The app's screens are BaseActivities with a main_pane. */
    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment is added to this container, and the page opened by the action button is
            // expected to replace it here too.
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.main_pane);
            setContentView(container);
        }

        @Override
        protected void onResume() {
            super.onResume();
            currentActivity = this;     // as MainActivity does
        }
    }

    /**
     * Builds a stored message whose payload is the given JSON. The id goes in the second argument,
     * which the tests read back as m_MessageSatusID. Each message starts in the New outbox state,
     * so it counts as unread.
     */
    private static NotiboxMessage message(int id, String json) {
        return new NotiboxMessage(1700000000L, id, json, System.currentTimeMillis(), IUserAccount.OutboxStatus.New.getId(), "anna");
    }

    @Before
    public void setUp() {
        app = MobileApplication.instance;
        app.initialize();
        app.notiboxManager.addMessage(message(1, "{\"viewtype\":\"11\",\"title\":\"Box only\",\"content\":\"read me\"}"));
        app.notiboxManager.addMessage(message(2, "{\"viewtype\":\"4\",\"title\":\"Caller ID\",\"content\":\"set it\",\"buttontext\":\"Open\"}"));
        // The activity is fully set up before the fragment is committed, and commitNow attaches it
        // at once, so its view and list exist when each test begins.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        fragment = new NotificationsFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_pane, fragment, NotificationsFragment.class.getName()).commitNow();
    }

    private ExpandableListView list() {
        return fragment.getView().findViewById(R.id.notibox_list);
    }

    @Test
    public void listsTheBoxNewestFirstAndExpandingMarksOpened() {
        assertEquals(2, list().getExpandableListAdapter().getGroupCount());
        // Group 0 holds the message added second, so the first-added message sits in group 1. Both
        // are still New, which gives an unread count of 2.
        assertEquals(2, ((NotiboxMessage) list().getExpandableListAdapter().getGroup(0)).m_MessageSatusID);
        assertEquals(2, app.notiboxManager.getUnreadCount());

        // Expanding the group is enough to mark it Opened and drop the unread count to 1; in the
        // manager's own list the first-added message is also at index 1.
        list().expandGroup(1);
        assertEquals(IUserAccount.OutboxStatus.Opened.getId(), app.notiboxManager.getMessages().get(1).m_OutboxStatus);
        assertEquals(1, app.notiboxManager.getUnreadCount());
    }

    @Test
    public void actionButtonMarksOpenedAndSwitchesToItsView() {
        final List<Intent> switches = new ArrayList<>();
        // Collects every switch-to-view broadcast sent during the test; the receiver is registered
        // on the application, not on the activity.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switches.add(intent);
            }
        }, new IntentFilter("MobibleVoipApplication_Broadcast_Switch_to_View"), Context.RECEIVER_EXPORTED);

        // Builds the detail row of group 0, the viewtype 4 message with button text, straight from
        // the adapter instead of from a laid-out list.
        View detail = list().getExpandableListAdapter().getChildView(0, 0, true, null, list());
        View button = detail.findViewById(R.id.btAction);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // This idle lets the broadcast reach the receiver; the second idle below lets the
        // resulting page switch run before main_pane is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(IUserAccount.OutboxStatus.Opened.getId(), app.notiboxManager.getMessages().get(0).m_OutboxStatus);
        assertEquals(1, switches.size());
        // The ViewType extra carries the message's viewtype string, and the host then shows the
        // caller ID page for it.
        assertEquals("4", switches.get(0).getStringExtra("ViewType"));
        ShadowLooper.idleMainLooper();
        assertEquals(CallerIdSettingsPage.class,
                activity.getSupportFragmentManager().findFragmentById(R.id.main_pane).getClass());
    }

    @Test
    public void aMessageWithAWordForItsViewtypeExpandsWithoutAButton() {
        app.notiboxManager.addMessage(message(3, "{\"viewtype\":\"rates\",\"title\":\"Rates\",\"content\":\"cheaper\",\"buttontext\":\"Open\"}"));
        app.notiboxManager.refreshMessages(false);
        ShadowLooper.idleMainLooper();
        View shown = list().getExpandableListAdapter().getChildView(1, 0, true, null, list());
        // Group 1 is now the viewtype 4 message, whose button is visible. Passing its row as the
        // view to reuse checks that a message whose viewtype is a word sets the button invisible
        // instead of keeping the recycled row's state.
        View detail = list().getExpandableListAdapter().getChildView(0, 0, true, shown, list());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btAction).getVisibility());
    }

    @Test
    public void aNewMessageShowsUpInTheOpenList() {
        app.notiboxManager.addMessage(message(3, "{\"viewtype\":\"0\",\"content\":\"new\"}"));
        // The main looper is idled after the refresh, so any update the refresh posts has reached
        // the open list before it is counted.
        app.notiboxManager.refreshMessages(false);
        ShadowLooper.idleMainLooper();
        assertEquals(3, list().getExpandableListAdapter().getGroupCount());
    }
}
