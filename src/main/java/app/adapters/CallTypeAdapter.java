/*
 * Supplies the rows of a call-type selector, each showing one CallTypeItem's icon and name.
 * getView and getDropDownView build the same row from the same layout, so the closed selector and
 * its open list look alike.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.CallTypeItem;

import java.util.ArrayList;

public class CallTypeAdapter extends ArrayAdapter<CallTypeItem>
{
    Context context;
    /**
     * This is the same list object handed to the ArrayAdapter superclass. Both row methods read it
     * by position, so later changes to the caller's list show up here.
     */
    private ArrayList<CallTypeItem> items;

    public CallTypeAdapter(Context context, int resource, ArrayList<CallTypeItem> objects)
    {
        super(context, resource, objects);
        this.items = objects;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is. Only a missing one is inflated, without attaching it to
        // the parent, so the selector can place it itself.
        if(convertView == null)
            convertView = inflater.inflate(R.layout.spinner_row_calltype, parent, false);

        if(convertView != null)
        {
            CallTypeItem item = items.get(position);

            // A null entry leaves the row's views untouched, so a recycled row keeps the icon and
            // name it last showed.
            if(item != null)
            {
                ImageView imgIcon = convertView.findViewById(R.id.calltype_action_image);
                TextView tvItemName = convertView.findViewById(R.id.calltype_action_name);

                imgIcon.setImageDrawable(item.getIcon());
                // The tint replaces the icon's own colours with the DropdownlistIcon colour for
                // every item.
                imgIcon.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));
                tvItemName.setText(item.getName());
            }
        }

        return  convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null)
            convertView = inflater.inflate(R.layout.spinner_row_calltype, parent, false);

        if(convertView != null)
        {
            CallTypeItem item = items.get(position);

            if(item != null)
            {
                ImageView imgIcon = convertView.findViewById(R.id.calltype_action_image);
                TextView tvItemName = convertView.findViewById(R.id.calltype_action_name);

                imgIcon.setImageDrawable(item.getIcon());
                imgIcon.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));

                tvItemName.setText(item.getName());
            }
        }

        return  convertView;
    }

}
