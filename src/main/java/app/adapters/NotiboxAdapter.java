/*
 * Feeds an expandable list of notification messages. Each message is one group row with a title,
 * short text, relative age and read-state styling, and its single child row shows the full text,
 * exact time and an optional action button. Both row methods parse the message's JSON content and
 * fill their views from the viewtype, title or subject, content, url and buttontext keys.
 * setInflater must be called before the list asks for any row, because the constructor leaves the
 * inflater unset. Tapping the action button marks the message Opened through the application's
 * notibox manager, then broadcasts the viewtype and url.
 */
package app.adapters;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.enums.PushNotificationViewType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.communication.logging.AppLogger;

import shared.MobileVoip.MobileApplication;

public class NotiboxAdapter extends BaseExpandableListAdapter
{
    /**
     * Shared with the caller. Group positions index straight into this list, and the click handler
     * reads it again at tap time.
     */
    public ArrayList<NotiboxMessage> notifications;
    public LayoutInflater inflater;
    /**
     * Serves as the Context for colours and drawables, as the sender of the broadcast and as the
     * route to the notibox manager.
     */
    MobileApplication app;

    public NotiboxAdapter(MobileApplication app, int resource, ArrayList<NotiboxMessage> objects)
    {
        super();
        this.notifications = objects;
        this.app = app;
    }

    /**
     * Builds the short relative age shown on group rows. For example, 150,000 ms old gives 150000
     * / 60000 = "2m ago". 90,000,000 ms (25 hours) is past 86,400,000 but under 172,800,000, so it
     * gives "yesterday". From 48 hours on it counts whole days, so 50 hours gives "2d ago".
     */
    private String timeAgo(long time) {
        // Values below 10^12 are taken as seconds and scaled to milliseconds, so callers may pass
        // either unit.
        if (time < 1_000_000_000_000L) {
            time *= 1000;
        }
        long now = System.currentTimeMillis();
        // A time in the future or a non-positive one yields an empty string rather than a negative
        // age.
        if (time > now || time <= 0) {
            return "";
        }
        long diff = now - time;
        if (diff < 60000) {
            return "just now";
        } else if (diff < 3600000) {
            return (diff / 60000) + "m ago";
        } else if (diff < 86400000) {
            return (diff / 3600000) + "h ago";
        } else if (diff < 172800000) {
            return "yesterday";
        } else {
            return (diff / 86400000) + "d ago";
        }
    }

    private String formatTimestamp(long epochInSeconds) {
        // Values below 10^12 are seconds; Date expects milliseconds
        Date date = new Date(epochInSeconds < 1_000_000_000_000L ? epochInSeconds * 1000 : epochInSeconds);
        // Uses the device's default locale and time zone and shows no year.
        String finalDateTime = new SimpleDateFormat("dd/MM HH:mm").format(date);
        AppLogger.debug("NOTIBOXADAPTER", "Epoch seconds: " + epochInSeconds + ", formated: " + finalDateTime);
        return finalDateTime;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Each group has exactly one child, which is the group's own message, so childPosition is
        // ignored.
        return notifications.get(groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child row re-reads the message by group position. The detail layout is inflated only
        // when no recycled view is given.
        NotiboxMessage message = notifications.get(groupPosition);

        JSONObject content = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_row_notibox_item_detail, null);
        }
        try {
            content = new JSONObject(message.m_MessageContent);
            AppLogger.debug("My App", "[NotiboxAdapter::getChildView] > group: " + groupPosition + ", child: " + childPosition + ", content: " + content.toString().replace("%", "%%"));
        } catch (Throwable tx) {
            AppLogger.error("My App", "Could not parse malformed JSON: \"" + content + "\"");
            return convertView;
        }

        // The message is stored as the view's tag so code holding only the view can get the
        // message back.
        convertView.setTag(message);

        final TextView titleTv = convertView.findViewById(R.id.tvTitle);
        final TextView timeTv = convertView.findViewById(R.id.tvTime);
        final TextView contentTv = convertView.findViewById(R.id.tvContent);
        // rowIndexTv and viewtypeTv hold the group position and viewtype as text. The click
        // handler reads them back instead of capturing locals, so a recycled view's listener uses
        // the values of its latest bind.
        final TextView rowIndexTv = convertView.findViewById(R.id.tvRowIndex);
        final TextView messageStatusIdTv = convertView.findViewById(R.id.tvStatusId);
        final TextView viewtypeTv = convertView.findViewById(R.id.tvViewtype);
        final TextView urlTv = convertView.findViewById(R.id.tvUrl);

        final Button actionBtn = convertView.findViewById(R.id.btAction);
        final TextView emptyView = convertView.findViewById(R.id.empty_notification_list);

        try {
            String viewType = content.optString("viewtype");
            String title = content.optString("title");
            // A missing "content" shows as empty text, so a recycled row keeps none of the
            // previous message's fields.
            String mainContent = content.isNull("content") ? "" : content.getString("content");
            String url = content.optString("url");
            String buttonText = content.optString("buttontext");

            // optString returns an empty string for a missing key, so an empty or missing title
            // falls back to the subject key.
            if ((title == null) || (title.isEmpty())) {
                title = content.optString("subject");
            }

            viewtypeTv.setText(viewType);
            titleTv.setText(title);
            timeTv.setText(formatTimestamp(message.m_MessageStatusCreatedTimestamp));
            contentTv.setText(mainContent);
            urlTv.setText(url);
            // Locale.US keeps the digits plain ASCII, so Integer.parseInt in the click handler can
            // read them back.
            rowIndexTv.setText(String.format(Locale.US, "%d", groupPosition));

            if (actionBtn != null) {
                actionBtn.setBackground(ContextCompat.getDrawable(app, R.drawable.custom_btn));

                // The button shows only for a positive numeric viewtype that is not the Notibox
                // type itself; any other viewtype hides it, including one that is not a number
                // of at most nine digits, which would not parse as an int.
                if (viewType != null && viewType.matches("\\d{1,9}") && Integer.parseInt(viewType) > 0 && Integer.parseInt(viewType) !=  PushNotificationViewType.Notibox.getNumericType()) {
                    actionBtn.setVisibility(View.VISIBLE);
                    actionBtn.setText(buttonText);
                } else {
                    actionBtn.setVisibility(View.INVISIBLE);
                }

                // A new listener is set on every bind, replacing the one left from the row's
                // previous message.
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String iType = viewtypeTv.getText().toString();
                        int rowIndex = Integer.parseInt(rowIndexTv.getText().toString());
                        NotiboxMessage selectedItem = notifications.get(rowIndex);

                        AppLogger.debug("NOTIBOXADAPTER", "[" + getClass().getName() + "] > onClick() -> row index: " + rowIndex + ", messageStatusId: " + selectedItem.m_MessageSatusID);
                        // The status is saved before the action check, so the message is marked
                        // Opened even when the viewtype text is empty and no broadcast is sent.
                        app.notiboxManager.saveNotiboxMessage(selectedItem, IUserAccount.OutboxStatus.Opened);

                        if (iType != null && !iType.isEmpty()) {
                            openAction(iType, urlTv.getText().toString());
                        }
                    }
                });

                // Only these two application types set the push-content background here. For any
                // other type, the row keeps the background its layout or previous use gave it.
                if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer) {
                    convertView.setBackgroundColor(ContextCompat.getColor(app, R.color.PushContentBackgroundColor));
                }
                else if(MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.MobiCalls) {
                    convertView.setBackgroundColor(ContextCompat.getColor(app, R.color.PushContentBackgroundColor));
                }
            }
        } catch (JSONException ex) {
            // The exception is only printed, and the row is returned with whatever fields were set
            // before it was thrown.
            ex.printStackTrace();
        }

        return convertView;
    }

    private void openAction(String viewType, String url) {
        AppLogger.info("NOTIBOXADAPTER", "[" + NotiboxAdapter.class.getName() + "] > openAction() -> viewtype: " + viewType + ", url: " + url);
        // Receivers registered for this action get the viewtype and url as string extras named
        // ViewType and Url.
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");

        intent.putExtra("Url", url);
        intent.putExtra("ViewType", viewType);
        app.sendBroadcast(intent);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions and hasStableIds is false, so the list does not rely on them
        // staying the same across data changes.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return notifications.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        // There is one group per message, so an empty list gives no groups.
        return notifications.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return  groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_row_notibox_item, null);
        }

        // Keeps the get below from running on an empty list.
        if (notifications.size() == 0) {
            return convertView;
        }

        NotiboxMessage message = notifications.get(groupPosition);

        JSONObject content = null;
        try {
            content = new JSONObject(message.m_MessageContent);
        } catch(Throwable tx) {
            AppLogger.debug("NOTIBOXADAPTER", "Could not parse malformed JSON: \"" + content + "\"");
            return convertView;
        }

        convertView.setTag(message);

        final TextView titleTv = convertView.findViewById(R.id.push_message_title);
        final TextView shortContentTv = convertView.findViewById(R.id.push_message_short);
        final TextView timeTv = convertView.findViewById(R.id.push_time);
        final ImageView newMessageIv = convertView.findViewById(R.id.notification_icon);
        final ImageView messageLogoIv = convertView.findViewById(R.id.push_message_logo);

        // The stored outbox status is parsed here. New and Unread get the highlighted style, and
        // every other status gets the grey one.
        IUserAccount.OutboxStatus messageStatus = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);

        try {
            final String viewType = content.optString("viewtype");
            String title = content.optString("title");
            String shortContent = content.isNull("content") ? "" : content.getString("content");

            if ((title == null) || (title.isEmpty())) {
                title = content.optString("subject");
            }
            titleTv.setText(title);
            shortContentTv.setText(shortContent);
            timeTv.setText(timeAgo(message.m_MessageStatusCreatedTimestamp));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // New and Unread messages set every colour back, so a recycled view that was last styled
        // grey does not keep those grey colours.
        switch(messageStatus)
        {
            case New:
            case Unread:
                newMessageIv.setVisibility(View.VISIBLE);
                messageLogoIv.setBackground(ContextCompat.getDrawable(app, R.drawable.rounded_image_bg_blue));
                titleTv.setTextColor(ContextCompat.getColor(app, R.color.ContentText));
                shortContentTv.setTextColor(ContextCompat.getColor(app, R.color.ContentText));
                timeTv.setTextColor(ContextCompat.getColor(app, R.color.ContentText));
                break;

            default:
                newMessageIv.setVisibility(View.INVISIBLE);
                messageLogoIv.setBackground(ContextCompat.getDrawable(app, R.drawable.rounded_image_bg_grey));
                titleTv.setTextColor(ContextCompat.getColor(app, R.color.ContentSubText));
                shortContentTv.setTextColor(ContextCompat.getColor(app, R.color.ContentSubText));
                timeTv.setTextColor(ContextCompat.getColor(app, R.color.ContentSubText));
                break;
        }

        // An expanded group always shows the grey read style and the selected background,
        // overriding the status styling set above.
        if (isExpanded) {
            convertView.setBackgroundColor(ContextCompat.getColor(app, R.color.ListRowSelected));
            newMessageIv.setVisibility(View.INVISIBLE);
            messageLogoIv.setBackground(ContextCompat.getDrawable(app, R.drawable.rounded_image_bg_grey));
            titleTv.setTextColor(ContextCompat.getColor(app, R.color.ContentSubText));
            shortContentTv.setTextColor(ContextCompat.getColor(app, R.color.ContentSubText));
            timeTv.setTextColor(ContextCompat.getColor(app, R.color.ContentSubText));
        }
        else if (!message.m_bSelected && !convertView.isSelected()) {
            convertView.setBackgroundColor(ContextCompat.getColor(app, R.color.ListRowBackground));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(app, R.color.ListRowSelected));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are reported as not selectable, so the list gives them no selection state.
        return false;
    }

    /**
     * Must be called before any row is requested, since both row methods inflate through this
     * field.
     */
    public void setInflater(LayoutInflater inflater)
    {
        this.inflater = inflater;
    }
}
