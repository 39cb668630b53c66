/*
 * Keeps its own list of NotiboxMessage objects as the data behind the NotiboxAdapter and rebuilds
 * it from NotiboxManager in reload. reload runs when the view is created, when the page becomes
 * visible, and on the notibox-changed and hide-empty-list broadcasts. The group expand listener
 * indexes that same list, so its positions match what the adapter shows.
 */
package app.communication.ui.fragment.account;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.NotiboxAdapter;
import app.communication.logging.AppLogger;
import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.NotiboxManager;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The notifications box: the push messages, newest first, in an expandable list. Expanding a
 * message marks it opened.
 */
public class NotificationsFragment extends BaseFragment {

    /**
     * Handed to the adapter by reference, so reload changes what the list shows by clearing and
     * refilling this list in place rather than replacing it.
     */
    private final ArrayList<NotiboxMessage> messages = new ArrayList<>();
    private NotiboxAdapter adapter;
    private TextView emptyText;

    public static int getLayoutIds() {
        return R.layout.fragment_notifications;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        ExpandableListView list = view.findViewById(R.id.notibox_list);
        emptyText = view.findViewById(R.id.notibox_empty_text);
        adapter = new NotiboxAdapter(getApp(), R.layout.listview_row_notibox_item, messages);
        adapter.setInflater(inflater);
        list.setAdapter(adapter);
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                NotiboxMessage message = messages.get(groupPosition);
                // The status is compared by id, so a message that is already opened is not saved
                // again on each expand.
                if (message.m_OutboxStatus != IUserAccount.OutboxStatus.Opened.getId()) {
                    getApp().notiboxManager.saveNotiboxMessage(message, IUserAccount.OutboxStatus.Opened);
                }
            }
        });
        reload();
        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // One callback serves both broadcasts and ignores what the intent carries; it always
        // rebuilds the whole list.
        BroadcastRegistry.BroadcastCallback reload = new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                reload();
            }
        };
        subscription.subscribe(NotiboxManager.BROADCAST_NOTIBOX_CHANGED, reload);
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", reload);
    }

    @Override
    public void refreshPage(boolean bVisible) {
        if (bVisible) {
            reload();
        }
    }

    private void reload() {
        // Returns early until onCreateView has built the adapter, and while the app or its manager
        // is not there, so broadcasts or page changes before then do nothing.
        if (adapter == null || getApp() == null || getApp().notiboxManager == null) {
            return;
        }
        messages.clear();
        messages.addAll(getApp().notiboxManager.getMessages());
        AppLogger.debug("NOTIBOX", "[NotificationsFragment] messages: " + messages.size());
        // The empty text is shown only when the manager has no messages.
        emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
