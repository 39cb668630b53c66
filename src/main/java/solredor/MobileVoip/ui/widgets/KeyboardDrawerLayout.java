package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The drawer layout of the main screen. It tells its activity when the soft keyboard appears or
 * disappears, seen as a change of its height by more than 100 dp at the same width.
 */
public class KeyboardDrawerLayout extends DrawerLayout {

    private boolean keyboardShown = false;

    public KeyboardDrawerLayout(Context context) {
        super(context);
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (no old height) and width changes such as rotation are not keyboard
        // events.
        if (oldh == 0 || w != oldw) {
            return;
        }
        // 100 dp in pixels; at density 2.0 this is 200.
        int threshold = (int) (100 * getResources().getDisplayMetrics().density);
        boolean shown = keyboardShown;
        // Changes within the threshold keep the previous state.
        if (h < oldh - threshold) {
            shown = true;
        } else if (h > oldh + threshold) {
            shown = false;
        }
        // Only a change of state is reported.
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).notifyKeyboardVisibility(shown);
            }
        }
    }
}
