package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Card of one tile in the settings grid. layoutId is the tile's key (a layout or drawable id)
 * that the grid adapter's click handler dispatches on.
 */
public class SettingsCardview extends CardView {

    /**
     * Stays 0 until the adapter sets it; Android never assigns 0 as a resource id.
     */
    public int layoutId;

    public SettingsCardview(Context context) {
        super(context);
    }

    public SettingsCardview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsCardview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
