package app.communication.ui.fragment.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.communication.control.SmsControl.SmsRecord;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.MessageDetailFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;

/**
 * Messages tab: "New message" opens the compose screen, a message without recipient is refused,
 * a message to a typed number is sent through the engine and listed with its state, and part of
 * a name in the phone book offers that contact as recipient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MessagesFragmentTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageIsComposedSentAndListed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MobileApplication app = MobileApplication.instance;
        // startSignIn returns 0 when it starts, but the state reaches LoggedOn only after the
        // looper runs.
        assertTrue(app.appUserControl.setUserAccount("demo", "demo1234", null, null, 0, null, 0));
        assertEquals(0, app.appUserControl.startSignIn("demo"));
        idle();
        assertEquals(IUserAccount.UserState.LoggedOn, app.appUserControl.getUserState());

        BottomNavigationView bottomNavigation = main.findViewById(R.id.bottom_navigation);
        bottomNavigation.setSelectedItemId(R.id.nav_messages);
        idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(tab), tab instanceof MessagesFragment);
        // There are no records yet, so the empty view is shown.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.messages_empty).getVisibility());

        tab.getView().findViewById(R.id.messages_new).performClick();
        idle();
        Fragment compose = main.getSupportFragmentManager().findFragmentById(R.id.detail_pane);
        assertTrue(String.valueOf(compose), compose instanceof MessageDetailFragment);
        View screen = compose.getView();
        EditText text = screen.findViewById(R.id.message_text);
        text.setText("Hello");
        // This is the same count the engine gives: 5 characters of 160 leave 155.
        assertEquals("1 SMS, 155 characters left", ((TextView) screen.findViewById(R.id.message_info)).getText().toString());

        // no recipient: nothing is sent
        screen.findViewById(R.id.message_send).performClick();
        idle();
        assertEquals(0, app.callHistoryModels.getSmsRecords().size());

        ContactsTextView recipients = screen.findViewById(R.id.message_recipients);
        recipients.append("+31206666666");
        screen.findViewById(R.id.message_send).performClick();
        idle();
        assertEquals(1, app.callHistoryModels.getSmsRecords().size());
        SmsRecord record = app.callHistoryModels.getSmsRecords().get(0);
        assertEquals("+31206666666", record.address.number);
        // After the idle, the record already carries the engine's answer, not just the request's
        // success.
        assertEquals(SmsRecord.State.sendResponseSuccess, record.state);

        tab = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = tab.getView().findViewById(R.id.messages_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The first line is the number, two spaces, then the state in parentheses; the text goes
        // on the second line.
        assertEquals("+31206666666  (sent)", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Hello", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // part of a name in the phone book offers that contact; picking it sends to its number (the
        // phone book comes after log-on, so the one read for the engine and kept is not this one)
        Robolectric.setupContentProvider(ContactsFragmentTest.PhoneBook.class, ContactsContract.AUTHORITY);
        tab.getView().findViewById(R.id.messages_new).performClick();
        idle();
        screen = main.getSupportFragmentManager().findFragmentById(R.id.detail_pane).getView();
        ((EditText) screen.findViewById(R.id.message_text)).setText("Hi");
        recipients = screen.findViewById(R.id.message_recipients);
        // "Ann" matches only Anna among Anna, Bea and Carl, so exactly one suggestion is expected.
        recipients.append("Ann");
        // the filter runs on its own thread and publishes on the main looper
        for (int i = 0; i < 100 && recipients.getAdapter().getCount() != 1; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, recipients.getAdapter().getCount());
        assertEquals("Anna", recipients.getAdapter().getItem(0).toString());
        // the test window has no focus, so the list does not open by itself
        recipients.showDropDown();
        // Clicks the first row of the popup list that the drop-down opened.
        shadowOf((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(0);
        idle();
        screen.findViewById(R.id.message_send).performClick();
        idle();
        assertEquals(2, app.callHistoryModels.getSmsRecords().size());
        // The newest record comes first, so index 0 is the message to Anna's number.
        assertEquals("+31201234567", app.callHistoryModels.getSmsRecords().get(0).address.number);
    }
}
