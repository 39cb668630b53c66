/*
 * Checks MainActivity from three sides. The first is its state right after a launcher start: the
 * Recent tab, the title, the drawer's header and its Log in item. The second is the exit question
 * that back raises and what its two answers do to the logon state. The third is how pages of the
 * main pane are shown: before the tabs exist, without duplicates, and with their back-stack
 * entries surviving a save and restore. Drawer animations need drawing, which Robolectric doesn't
 * do, so the tests watch drawer state changes or open the drawer without animation.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.communication.control.CommTestSupport;
import app.communication.ui.fragment.account.NotificationsFragment;
import app.fragment.account.CustomerServicePage;
import app.fragment.topup.CallHistoryFragment;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityStartTest {

    @Test
    public void mainActivityStartsFromTheLauncherIntentAndShowsTheRecentTabAndTheDrawer() throws Exception {
        // StartApp.launch resolves the single launcher activity the manifest names and runs it
        // through setup, so this also proves the manifest points at MainActivity.
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;

        BottomNavigationView bottomNavigation = main.findViewById(R.id.bottom_navigation);
        // nav_history is the bottom-navigation item of the Recent tab.
        assertEquals(R.id.nav_history, bottomNavigation.getSelectedItemId());
        assertEquals("Recent", main.getSupportActionBar().getTitle().toString());
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(tab instanceof CallHistoryFragment);
        assertTrue(tab.isResumed());
        // the call log is empty: the list has no rows and the empty text shows
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty_history_list).getVisibility());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // the header shows the app's version; not logged on, the drawer offers Log in and not Log out
        TextView version = navigation.getHeaderView(0).findViewById(R.id.version);
        assertEquals("v1.0", version.getText().toString());
        assertTrue(navigation.getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse(navigation.getMenu().findItem(R.id.nav_logout).isVisible());

        // the action bar's home button is the drawer toggle: tapping it starts opening the drawer
        final List<Integer> drawerStates = new ArrayList<>();
        // The toggle only starts the opening animation, which never finishes here. Recording each
        // state change lets the test see that the drawer began settling.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        // onOptionsItemSelected returns true when the home item was consumed, here by the drawer
        // toggle.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(drawerStates.contains(DrawerLayout.STATE_SETTLING));
        // opened, the drawer shows its header and menu
        drawer.openDrawer(GravityCompat.START, false);
        // Opening without animation settles at once, and the idle lets layout and listeners run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // isShown is true only when the view and every ancestor are visible, so this proves the
        // header is on screen in the open drawer.
        assertTrue(version.isShown());
    }

    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void backAsksToExitNoKeepsTheAppAndYesLogsOutAndCloses() throws Exception {
        // startLoggedOn comes from VoipCallScreenTest. The LoggedOn assertion below relies on it
        // leaving the user signed in.
        CommTestSupport.resetEngine();
        MainActivity main = VoipCallScreenTest.startLoggedOn().get();
        MobileApplication app = MobileApplication.instance;

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertEquals(IUserAccount.UserState.LoggedOn, app.appUserControl.getUserState());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(IUserAccount.UserState.LoggedOff, app.appUserControl.getUserState());
    }

    @Test
    public void pagesOfTheMainPaneAreShownOnceAlsoBeforeTheTabsAndAfterARestore() throws Exception {
        // created, the tabs not yet added: the page asked for is shown
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, StartApp.launcherIntent()).create();
        // This is called after create only, before the tabs are added. It returns true, and the
        // page must still be in main_pane once the lifecycle finishes.
        assertTrue(controller.get().showFragment(NotificationsFragment.class, null, null, "Notifications", null));
        // postCreate(null) completes creation as on a first start, with no saved state.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager pages = controller.get().getSupportFragmentManager();
        assertTrue(pages.findFragmentById(R.id.main_pane) instanceof NotificationsFragment);

        // the page already shown is kept, not made again
        controller.get().replaceMainFragment(NotificationsFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = pages.findFragmentById(R.id.main_pane);
        controller.get().replaceMainFragment(NotificationsFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The == comparison on the instance proves the second call kept the same fragment rather
        // than making an equal new one.
        assertTrue(shown == pages.findFragmentById(R.id.main_pane));

        controller.get().showFragment(LoginFragment.class, null, null, "Log In", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The id of the bottom back-stack entry, the Log In page, is kept to compare with the
        // entry found after the restore.
        int loginEntry = pages.getBackStackEntryAt(0).getId();
        // two pages over it: the restore's Recent tab takes the top one away
        controller.get().replaceMainFragment(CustomerServicePage.class);
        controller.get().replaceMainFragment(CustomerServicePage.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Three entries are expected: Log In at index 0 and two entries for the pages over it.
        assertEquals(3, pages.getBackStackEntryCount());

        // the app is made again from its saved state; Log in again goes back to its own entry
        Bundle saved = new Bundle();
        // The activity saves its state into the Bundle and is then torn down, as when the system
        // destroys it.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // The saved Bundle is flattened to bytes and read back. The restore then sees the state as
        // it would after the process is gone, not the same in-memory objects.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        // Reading with the test's class loader lets app classes stored in the Bundle be resolved.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // setup(restored) runs the full lifecycle with the restored state, so the fragment manager
        // rebuilds its back stack.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartApp.launcherIntent()).setup(restored).get();
        shadowOf(Looper.getMainLooper()).idle();
        pages = main.getSupportFragmentManager();
        main.showFragment(LoginFragment.class, null, null, "Log In", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one entry remains, with the same id as before. Showing Log In again popped back to
        // its existing entry instead of pushing a new one.
        assertEquals(1, pages.getBackStackEntryCount());
        assertEquals(loginEntry, pages.getBackStackEntryAt(0).getId());
        assertTrue(pages.findFragmentById(R.id.main_pane) instanceof LoginFragment);
    }
}
