/*
 * Token input field for picking countries, where each token is a chip showing the country name. On
 * every text change, the country list is filtered by the typed text and a fresh CountryAdapter is
 * set as the dropdown. The list is copied from the application settings on the first change. The
 * shared CLock guards loading the list and replacing or refreshing the adapter, and
 * shouldIgnoreToken keeps duplicates out.
 */
package solredor.MobileVoip.ui.widgets;

import JavaVoipCommonCodebaseItf.CLock;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.communication.adapters.CountryAdapter;
import app.communication.control.PhoneCountry.Country;
import app.communication.logging.AppLogger;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;

public class CountryTextView  extends TokenCompleteTextView<Country>
{
    public CountryTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CountryTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override protected View getViewForObject(Country object)
    {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        TextView v = (TextView)l.inflate(R.layout.countrylistview_selected, (ViewGroup)CountryTextView.this.getParent(), false);
        v.setText(object.name);
        return v;
    }

    @Override
    protected Country defaultObject(String completionText)
    {
        // Text that matches no suggestion becomes a Country with that text as its name, 0 and
        // null.
        return new Country(completionText, 0, null);
    }

    /** A country that is already a token is not added again. */
    @Override
    public boolean shouldIgnoreToken(Country token)
    {
        // contains compares with Country.equals, so what counts as a duplicate depends on how that
        // class defines equality.
        return getObjects().contains(token);
    }

    /**
     * Redraws the current dropdown only; it neither reloads the cached countries nor reruns the
     * filter.
     */
    public void refreshAdapter()
    {
        CLock.getInstance().myLock();
        try
        {
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void onTextChanged(CharSequence cs, int start, int before, int count)
    {
        // The superclass runs first so the token library handles the edit before the dropdown is
        // rebuilt.
        super.onTextChanged(cs, start, before, count);

        ArrayList<Country> filterResult = new ArrayList<Country>();
        if ( countries == null ) loadCountries();
        String input = cs.toString();
        if ( ( input == null ) || ( input.isEmpty() ) )
        {
            filterResult.addAll(countries);
        }
        else
        {
            // A country matches when a word of its name or its code starts with the input.
            for (Country c : countries)
            {
                // Example: the input "st" matches United States through the word States, and "us"
                // matches a country whose code is US. The flag stops a country being added twice
                // when both its name and its code match.
                boolean match = false;
                String[] nameParts = c.name.split(" ");
                for (String part : nameParts)
                {
                    if (part.toLowerCase().startsWith(input.toLowerCase()))
                    {
                        filterResult.add(c);
                        match = true;
                        break;
                    }
                }
                if ((!match) && (c.code.toLowerCase().startsWith(input.toLowerCase())))
                {
                    filterResult.add(c);
                }
            }
        }
        try
        {
            // Failures while replacing the adapter are logged instead of escaping from the
            // text-change callback.
            updateAdapter(filterResult, true);
        }
        catch (Throwable e)
        {
            AppLogger.error("EXCEPTION", e.toString());
        }
    }

    private ArrayList<Country> countries = null;
    public CountryAdapter adapter = null;

    private void updateAdapter(ArrayList<Country> countries, boolean forced)
    {
        CLock.getInstance().myLock();
        try
        {
            if (getParent() == null) return; // Parent not (yet) set, no event must be fired
            if (countries != null)
            {
                // A new adapter is made for each result and kept in the public field that
                // refreshAdapter notifies. A null list removes the dropdown adapter.
                adapter = new CountryAdapter(getContext(), R.layout.dropdown_item, countries);
                setAdapter(adapter);
            }
            else
            {
                setAdapter(null);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private void loadCountries()
    {
        CLock.getInstance().myLock();
        try
        {
            countries = new ArrayList<>();
            countries.addAll(getApplication().settings.getCountries());
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private MobileVoipApplication getApplication()
    {
        // Throws ClassCastException when the view's context is not an Activity, such as a wrapped
        // context.
        return (MobileVoipApplication) ((Activity)getContext()).getApplication();
    }
}
