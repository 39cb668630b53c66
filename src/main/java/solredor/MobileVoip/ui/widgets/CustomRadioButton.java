/*
 * Both constructors install the app's radio button drawable once the superclass has applied the
 * XML attributes and style, so any button drawable set in the layout is replaced.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import solredor.GlobalFreeCall.R;

/**
 * RadioButton that uses the app's own radio button drawable.
 */
public class CustomRadioButton extends RadioButton
{
	public CustomRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setButtonDrawable(R.drawable.radiobutton);
	}

	public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setButtonDrawable(R.drawable.radiobutton);
	}
}
