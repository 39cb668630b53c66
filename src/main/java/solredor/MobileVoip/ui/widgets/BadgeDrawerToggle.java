/*
 * Replaces the action bar's drawer arrow with a subclass that paints a filled circle, optionally
 * with text, in its top-right corner. The toggle keeps the drawable it installed. Each of its
 * three setters changes that drawable's paint, visibility flag or text, then invalidates it so
 * draw runs again.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/** The drawer toggle of the action bar with a round badge (e.g. the count of unread notifications). */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawable badge;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        // The action bar's themed context makes the arrow match the bar's theme; the activity is
        // the fallback when there is no AppCompat action bar.
        Context context = activity;
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                context = actionBar.getThemedContext();
            }
        }
        badge = new BadgeDrawable(context);
        // This drawable replaces the default arrow of ActionBarDrawerToggle, so the badge is drawn
        // over the normal arrow and hamburger animation.
        setDrawerArrowDrawable(badge);
    }

    public void setBadgeColor(int color) {
        badge.badgePaint.setColor(color);
        badge.invalidateSelf();
    }

    public void setBadgeVisible(boolean visible) {
        badge.visible = visible;
        badge.invalidateSelf();
    }

    public void setBadgeText(String text) {
        badge.text = text;
        badge.invalidateSelf();
    }

    private static class BadgeDrawable extends DrawerArrowDrawable {
        final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The badge starts hidden. With empty or null text, only the circle is drawn.
         */
        boolean visible = false;
        String text = "";

        BadgeDrawable(Context context) {
            super(context);
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!visible) {
                return;
            }
            Rect bounds = getBounds();
            // The circle's diameter is half the icon width, and it sits in the top-right quadrant.
            // For example, 48-pixel bounds give radius 12 and a centre 12 pixels in from the right
            // edge and down from the top.
            float radius = bounds.width() / 4f;
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, badgePaint);
            if (text != null && !text.isEmpty()) {
                textPaint.setTextSize(radius * 1.5f);
                // ascent is negative, so shifting the baseline by minus half of ascent plus
                // descent centres the glyphs vertically on cy. The text size of 1.5 times the
                // radius keeps one or two digits inside the circle.
                canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            }
        }
    }
}
