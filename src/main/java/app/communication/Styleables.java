package app.communication;

import solredor.GlobalFreeCall.R;

/**
 * Attribute sets of the app's own widgets, read with obtainStyledAttributes.
 */
public final class Styleables {

    /** TintableImageButton: index 0 is preserveTint (boolean). */
    public static final int[] TintableButton = R.styleable.TintableButton;

    private Styleables() {
    }
}
