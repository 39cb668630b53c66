/*
 * Shows a small dialog listing the contact filters as radio-style rows next to a tapped control,
 * and reports the user's choice by broadcast. The constructor builds the rows and checks the one
 * for the filter stored in the app's call-history models. showAt must then be called to place and
 * open the dialog. A row tap broadcasts the chosen name and cancels the dialog, after which the
 * dismiss listener set in showAt broadcasts that the selector is gone.
 */
package solredor.MobileVoip.ui.widgets;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.communication.adapters.ContactFilterAdapter;
import app.communication.control.CallHistoryModels.Filter;
import app.communication.logging.AppLogger;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.ContactFilterItem;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class ContactFilterSheet
{

    private ArrayList<ContactFilterItem> items = null;
    private Dialog dialog = null;
    private BaseActivity activity = null;
    /**
     * Holds the last sheet made by create; each call replaces it, and the dismiss listener clears
     * it.
     */
    private static ContactFilterSheet instance;

    protected ContactFilterSheet(BaseActivity context)
    {
        this.activity = context;
        buildDialog();
    }

    /**
     * Each call builds a new dialog and overwrites the static instance without closing an earlier
     * sheet.
     */
    public static ContactFilterSheet create(BaseActivity context)
    {
        instance = new ContactFilterSheet(context);
        return instance;
    }

    private void buildDialog()
    {
        dialog = new Dialog(activity, R.style.AppTheme_ActionSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_contactfilter_selector);

        items = loadFilterItems();

        Filter selectedFilter = activity.getApp().callHistoryModels.getContactFilter();
        // The enum ordinal is used directly as a row index, so the filter array must follow the
        // order of Filter. An ordinal past the end of the list makes items.get throw.
        int pos = selectedFilter.ordinal();
        if (activity.getApp().getApplicationType() == IConfigurationStorage.ApplicationType.Callmi && pos == 3)
        {
            // Callmi uses the shorter filter list.
            pos = 2;
        }

        AppLogger.info("FILTER", "[" + ContactFilterSheet.class.getName() + "] > " + "" +
                "createDialog(),selectedView: " + selectedFilter.name() + ", pos: " + selectedFilter.ordinal());

        items.get(pos).setChecked(true);

        final ContactFilterAdapter adapter = new ContactFilterAdapter(this.activity, android.R.layout.simple_spinner_item, items);
        ListView list = (ListView) dialog.findViewById(R.id.contact_filter_list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                ContactFilterItem filterItem = (ContactFilterItem) parent.getItemAtPosition(position);
                // A row with no name closes the sheet without changing the selection or sending
                // anything.
                if (filterItem == null || filterItem.getName() == null || filterItem.getName().isEmpty())
                {
                    dialog.cancel();
                    return;
                }

                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // Analytics.
                MobileApplication app = MobileApplication.instance;
                if (app != null)
                {
                    app.getAnalytics().sendEvent(activity.getResources().getString(R.string.AnalyticsCategories_Contacts), activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterBegin) + filterItem.getName() + activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterEnd),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }

                // Receivers get the row's text from the string array, not the enum value.
                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                intent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", filterItem.getName());
                activity.sendBroadcast(intent);

                // Cancelling also runs the dismiss listener set in showAt, so the gone broadcast
                // follows the filter broadcast.
                dialog.cancel();
            }
        });
    }

    /**
     * Builds one unchecked row per entry of the filter array for this application type, holding
     * the shared CLock. A null array yields an empty list, and the finally block releases the lock
     * even if loading throws.
     */
    public ArrayList<ContactFilterItem> loadFilterItems()
    {
        CLock.getInstance().myLock();
        ArrayList<ContactFilterItem> filterItems = new ArrayList<ContactFilterItem>();
        try
        {
            String[] types = null;
            if (activity.getApp().getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
            {
                types = activity.getResources().getStringArray(R.array.possible_contact_filters_novoip);
            }
            else
            {
                types = activity.getResources().getStringArray(R.array.possible_contact_filters);
            }

            if (types != null)
            {
                for (int i = 0; i < types.length; i++)
                {
                    Drawable icon = activity.getDrawableById(R.drawable.btn_radio_unchecked_24dp);
                    ContactFilterItem item = new ContactFilterItem(icon, types[i]);
                    filterItems.add(item);
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        return filterItems;
    }

    public void dismiss()
    {
        dialog.cancel();
    }

    public void showAt(final int yOffset, int targetHorizontalCenter, int targetTop, int bottomMargin)
    {
        boolean dock = false;

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        Point s = new Point();
        display.getMetrics(m);
        display.getSize(s);

        // The DIP conversion multiplies by density and the next line divides it out again, so
        // heightDp equals the dimension's pixel value. For example, 96 px at density 2 becomes 192
        // and then 96 again, and five rows then give 480.
        float itemHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.getResources().getDimension(R.dimen.spinner_line_height), m);
        float density = m.density;
        float heightDp = itemHeightPx / density;
        int dialogheight = (int) (heightDp * ((items != null) ? items.size() : 0));

        // Show the sheet above the target when it would not fit below it.
        int goal = ((targetTop + yOffset) + dialogheight);
        // Example: screen height 1920, bottomMargin 200, targetTop 1400, yOffset 50 and height 480
        // give 1930, which is more than 1720, so the sheet docks above at y 920. With targetTop
        // 1000 it stays below at y 1050.
        if (goal > (s.y - bottomMargin))
        {
            dock = true;
        }

        if (dock)
        {
            // When docked, the sheet ends at the target's top.
            targetTop = targetTop - dialogheight;
        }
        else
        {
            targetTop = targetTop + yOffset;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.gravity = Gravity.TOP | Gravity.START; // Gravity = Top, Left.
        // Example: a center of 900 and a width of 300 px give x 596, so the sheet's right edge
        // sits 4 px left of the center.
        params.x = targetHorizontalCenter - (int) activity.getResources().getDimension(R.dimen.contactfilter_selection_width) - 4; // Show it on the left side of the caller.
        params.y = targetTop;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // A closed sheet no longer keeps its activity reachable.
                instance = null;
                // Sent however the sheet closes: by a row tap, by dismiss, or by a touch outside.
                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                activity.sendBroadcast(intent);
            }
        });

        AppLogger.info("FILTER", "[" + ContactFilterSheet.class.getName() + "] > " + "" +
                "showActionSheet(), x: " + params.x + ", y: " + params.y);

        dialog.show();
    }
}
