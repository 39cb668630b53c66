/*
 * Shows each country as its name followed by its dial code, using the same row in the field and
 * its drop-down. Its filter never narrows the list, so whatever the backing list holds is what
 * appears.
 */
package app.communication.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.communication.control.PhoneCountry.Country;

import java.util.ArrayList;

/**
 * Drop-down list of countries for the country token field. The field (CountryTextView) already
 * hands over the matching countries, so the adapter's filter keeps the whole list.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    private final int resource;
    private final ArrayList<Country> countries;

    public CountryAdapter(Context context, int resource, ArrayList<Country> countries) {
        super(context, resource, countries);
        this.resource = resource;
        this.countries = countries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the layout given as resource must have a TextView as its
        // root, or this cast and the one below fail.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Country country = getItem(position);
        // For name Chile and dialCode 56, the row reads Chile (+56).
        view.setText(country.name + " (+" + country.dialCode + ")");
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The whole backing list is returned for every constraint, null or empty text
                // included; publishResults ignores it and only redraws.
                results.values = countries;
                results.count = countries.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a country is picked, only its name, without the dial code, becomes the text
                // of the field.
                return ((Country) resultValue).name;
            }
        };
    }
}
