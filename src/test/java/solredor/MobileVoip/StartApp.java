package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import solredor.GlobalFreeCall.R;

/**
 * The start: launches the app's launcher activity from the launcher intent, as the system does,
 * and prints what a person sees: the window's visible views with their texts, in screen order
 * (top to bottom, left to right); then the drawer's views once it is open.
 * With -Dlogin=user:password it then logs on as a person does, from the drawer's "Log in", and
 * prints both again.
 * Run: mvn -B test -Dtest=StartApp [-Dlogin=demo:demo1234]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartApp {

    /** @return the launcher intent aimed at the activity the manifest names for it */
    static Intent launcherIntent() {
        // setPackage limits the query to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one launcher activity is required; zero or two fail here.
        assertEquals("launcher activities", 1, found.size());
        // FLAG_ACTIVITY_NEW_TASK, as the launcher starts an app.
        return intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the launcher activity through create, start, resume and makes it visible. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launchController() throws ClassNotFoundException {
        Intent intent = launcherIntent();
        // The class is taken from the manifest, so the tests follow whichever activity is named
        // there.
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static Activity launch() throws ClassNotFoundException {
        return launchController().get();
    }

    /** @return one line per visible view that shows a text (or, for an image, its description), in screen order */
    static List<String> visibleViews(View root) {
        List<Object[]> found = new ArrayList<>();
        collect(root, found);
        // Sorted by top, then left: rects at (200,40), (10,40) and (0,50) sort as (10,40),
        // (200,40), (0,50).
        Collections.sort(found, (a, b) -> {
            Rect ra = (Rect) a[0];
            Rect rb = (Rect) b[0];
            return ra.top != rb.top ? Integer.compare(ra.top, rb.top) : Integer.compare(ra.left, rb.left);
        });
        List<String> lines = new ArrayList<>();
        for (Object[] entry : found) {
            lines.add(entry[1].toString());
        }
        return lines;
    }

    private static void collect(View view, List<Object[]> found) {
        Rect rect = new Rect();
        // Skips a hidden view or one clipped off the screen, together with all of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return;
        }
        String text = null;
        // A TextView's text wins over a content description; descriptions are read only from views
        // that are not groups.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text = "\"" + ((TextView) view).getText() + "\"";
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            text = "[" + view.getContentDescription() + "]";
        }
        if (text != null) {
            // Only positive ids are named; NO_ID and other non-positive ids get no "#" part.
            String id = view.getId() != View.NO_ID && view.getId() > 0 ? " #" + idName(view) : "";
            found.add(new Object[]{rect, String.format("%4d,%4d  %s%s  %s", rect.left, rect.top,
                    view.getClass().getSimpleName(), id, text)});
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are scanned from the last, topmost one down to the topmost child that hides
            // the whole group; lower children are skipped. Index 0 stops the loop, and Math.max
            // turns the -1 of an empty group into 0.
            int first = group.getChildCount() - 1;   // children under one that hides them are not seen
            while (first > 0 && !hides(group.getChildAt(first), group)) {
                first--;
            }
            for (int i = Math.max(first, 0); i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    /** @return true when view fills all of parent with an opaque background of its own or of a child that fills it */
    private static boolean hides(View view, View parent) {
        // A view smaller than its parent in either size cannot hide the parent.
        if (!view.isShown() || view.getWidth() < parent.getWidth() || view.getHeight() < parent.getHeight()) {
            return false;
        }
        // Only an OPAQUE background counts; translucent and transparent backgrounds let lower
        // views show through.
        if (view.getBackground() != null && view.getBackground().getOpacity() == PixelFormat.OPAQUE) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hides(group.getChildAt(i), view)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }

    /** Taps the menu item "Log in" in the open drawer, types user name and password, taps the button and waits for the answer. */
    static void logIn(Activity activity, String login) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.nav_view).findViewsWithText(found, activity.getString(R.string.nav_login), View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // Walks up from the text to the first clickable ancestor, which is the view that takes the
        // tap.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // the drawer starts closing; its animation runs on drawing, which Robolectric doesn't do: finish it
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The login splits at the first colon, so the password may itself hold colons; with no
        // colon at all, substring(0, -1) throws.
        int colon = login.indexOf(':');
        ((TextView) activity.findViewById(R.id.login_username)).setText(login.substring(0, colon));
        ((TextView) activity.findViewById(R.id.login_password)).setText(login.substring(colon + 1));
        activity.findViewById(R.id.login_button).performClick();
        // Advances the clock by 10 s so the delayed work of the sign-in runs before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Prints the window's visible views, then opens the drawer and prints its views. */
    static void show(Activity activity, String title) {
        System.out.println("=== " + title + " ===");
        for (String line : visibleViews(activity.getWindow().getDecorView())) {
            System.out.println(line);
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens with no animation, so the drawer's views are shown by the time they are listed.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== drawer open ===");
        for (String line : visibleViews(activity.findViewById(R.id.nav_view))) {
            System.out.println(line);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        show(activity, activity.getClass().getName() + " (launcher intent)");
        // Set with -Dlogin=user:password; without it, only the first screen and the drawer are
        // printed.
        String login = System.getProperty("login");
        if (login != null) {
            logIn(activity, login);
            show(activity, "log in as " + login);
        }
    }
}
