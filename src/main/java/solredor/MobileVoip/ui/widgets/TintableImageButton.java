/*
 * Image button that draws its own pressed look. On touch down it sets the pressed background and,
 * unless preserveTint is set in XML, tints the icon. On release or cancel it undoes both.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import solredor.GlobalFreeCall.R;

/**
 * An image button which can set it's own on-press color tint.
 */
public class TintableImageButton extends ImageButton
{

	/**
	 * False unless the layout sets the TintableButton preserveTint attribute.
	 */
	boolean preserveTint = false;

	public TintableImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableButton, defStyle, 0);

		preserveTint = a.getBoolean(R.styleable.TintableButton_preserveTint, false);

		a.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				if (!preserveTint)
				{
					setColorFilter(ContextCompat.getColor(getContext(), R.color.ButtonPressedTextTint));
				}

				setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DialpadPressed));
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				if (!preserveTint)
				{
					clearColorFilter();
				}

				// Release always leaves a transparent background, not any background given in the
				// layout.
				setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
				break;
			}
		}

		// The event still goes to the superclass, so click handling works as usual.
		return super.onTouchEvent(event);
	}
}
