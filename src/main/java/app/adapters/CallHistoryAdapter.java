/*
 * Turns each call record into one list row, inflating the row layout only when there is no
 * recycled view to reuse, then filling the name, number and date text views from the record.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import app.communication.control.CallHistoryModels;
import app.fragment.topup.CallHistoryFragment;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;

/** The rows of the Recent tab: name (the number when there is no name), number and time of a call. */
public class CallHistoryAdapter extends ArrayAdapter<CallHistoryModels.CallRecord> {

    private final int layoutId;
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public CallHistoryAdapter(MobileApplication app, int layoutId, ArrayList<CallHistoryModels.CallRecord> records, CallHistoryFragment fragment) {
        // While the fragment is attached, its activity is the context; before that or after it is
        // detached, the application is used, so the adapter can be built either way.
        super(fragment.getActivity() != null ? fragment.getActivity() : app, layoutId, records);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        CallHistoryModels.CallRecord record = getItem(position);
        // An empty name counts as missing: with name null and number 5551234, the first line shows
        // 5551234 and the number line stays blank, so the number is not shown twice.
        boolean hasName = record.name != null && !record.name.isEmpty();
        ((TextView) row.findViewById(R.id.history_name)).setText(hasName ? record.name : record.number);
        ((TextView) row.findViewById(R.id.history_number)).setText(hasName ? record.number : "");
        ((TextView) row.findViewById(R.id.history_date)).setText(dateFormat.format(record.startDate));
        return row;
    }
}
