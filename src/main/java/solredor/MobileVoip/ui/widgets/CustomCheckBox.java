/*
 * Both constructors set the app's checkbox drawable after the superclass has read the XML
 * attributes, so it replaces any button drawable given in the layout.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import solredor.GlobalFreeCall.R;

/**
 * CheckBox that uses the app's own checkbox drawable.
 */ 
public class CustomCheckBox extends CheckBox
{
	public CustomCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setButtonDrawable(R.drawable.checkbox);
	}

	public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setButtonDrawable(R.drawable.checkbox);
	}
}
