/*
 * Text view that, on creation, loads its font from the app's assets. It uses the bold default font
 * when the inflated typeface is bold, and the regular default font otherwise.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.communication.logging.AppLogger;

import solredor.GlobalFreeCall.R;

public class CustomTextView extends TextView
{
	public CustomTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyDefaultFont();
	}

	public CustomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyDefaultFont();
	}

	private void applyDefaultFont()
	{
		// Bold text gets the bold default font, everything else the regular default font.
		Typeface tf = getTypeface();
		// Only a style of exactly BOLD picks the bold font; bold italic and a missing typeface
		// both get the regular one.
		if ( tf != null && tf.getStyle() == Typeface.BOLD )
		{
			setTypefaceFromAsset(getContext().getString(R.string.font_default_bold));
		}
		else
		{
			setTypefaceFromAsset(getContext().getString(R.string.font_default));
		}
	}

    /**
     * Returns false and leaves the current typeface in place when the asset cannot be loaded.
     */
    public boolean setTypefaceFromAsset(String fontName)
    {
        Typeface tf;
        try
        {
            tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
        }
        catch (Exception e)
        {
            AppLogger.error("MobileVoip", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
