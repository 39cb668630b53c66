/*
 * Token input field for contacts. Each chosen Contact is drawn as a chip labelled with its name,
 * and typed text that matches no suggestion becomes a new Contact.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.communication.control.CallStates.Contact;

import solredor.GlobalFreeCall.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsTextView extends TokenCompleteTextView<Contact>
{
    public ContactsTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ContactsTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override protected View getViewForObject(Contact object)
    {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; attachToRoot false leaves adding the
        // chip to the token library.
        TextView v = (TextView)l.inflate(R.layout.contactslistview_selected, (ViewGroup)ContactsTextView.this.getParent(), false);
        v.setText(object.name);
        return v;
    }

    @Override
    protected Contact defaultObject(String completionText)
    {
        // The typed text fills both of the first two fields, and the third is null.
        return new Contact(completionText, completionText, null);
    }
}
