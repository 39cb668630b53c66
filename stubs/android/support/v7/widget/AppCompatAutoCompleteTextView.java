/**
 * Stand-in for the Android Support Library's AppCompatAutoCompleteTextView (appcompat-v7), which
 * Maven Central doesn't serve. TokenAutoComplete 3.0.2, the last release there, is built against
 * it; this maps that name to the androidx class the app uses.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatAutoCompleteTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    public AppCompatAutoCompleteTextView(Context context) {
        super(context);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
