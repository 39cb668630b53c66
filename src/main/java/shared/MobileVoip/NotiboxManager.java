package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.communication.logging.AppLogger;
import app.communication.tasks.PushMessagesTask;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The notifications box: the push messages received, newest first, with their outbox status,
 * kept in SharedPreferences. Every change updates the drawer badge (messages not opened yet) and
 * is announced with the broadcast BROADCAST_NOTIBOX_CHANGED.
 */
public class NotiboxManager {

    /**
     * This string is the broadcast action and receivers match it exactly, so it must stay as
     * spelled.
     */
    public static final String BROADCAST_NOTIBOX_CHANGED = "MobibleVoipApplication_Broadcast_Notibox_Changed";

    private static final String TAG = "NOTIBOX";
    private static final String PREFS = "notibox";
    private static final String KEY_MESSAGES = "messages";

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Newest first and guarded by its own monitor; load() fills it in the constructor, before the
     * object is shared.
     */
    private final ArrayList<NotiboxMessage> messages = new ArrayList<>();

    public NotiboxManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If the stored data is unreadable, the list keeps the messages read before the error.
        load();
    }

    /** Files a message; a message with the same status id replaces the stored one. */
    public void addMessage(NotiboxMessage message) {
        synchronized (messages) {
            // A message is kept once per status id, so a resent message moves to the top instead
            // of being listed twice.
            int index = indexOf(message.m_MessageSatusID);
            if (index >= 0) {
                messages.remove(index);
            }
            messages.add(0, message);
            // Stored while the lock is held, so the saved JSON matches the list.
            store();
        }
        AppLogger.debug(TAG, "addMessage: id " + message.m_MessageSatusID);
    }

    /**
     * Updates the badge and tells the list; with fetch, first asks the server for the messages
     * waiting (PushMessagesTask, which refreshes again when they are in).
     */
    public void refreshMessages(boolean fetch) {
        if (fetch && MobileApplication.instance != null) {
            // The task refreshes again when the messages are in; the refresh below shows the
            // current state at once.
            new PushMessagesTask(MobileApplication.instance).execute();
        }
        // Counted on the calling thread; the Runnable only gets the number, not the list.
        final int unread = getUnreadCount();
        // The badge is a view, so it is updated on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.instance != null) {
                    MainActivity.instance.updateBadgeCount(unread);
                }
                Intent intent = new Intent(BROADCAST_NOTIBOX_CHANGED);
                // setPackage keeps the broadcast inside this app.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        });
    }

    /** Sets the status of the stored message with this message's status id and refreshes. */
    public void saveNotiboxMessage(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        synchronized (messages) {
            int index = indexOf(message.m_MessageSatusID);
            if (index >= 0) {
                // The stored entry and the passed message may be different objects, so both get
                // the new status.
                messages.get(index).m_OutboxStatus = status.getId();
                store();
            }
        }
        message.m_OutboxStatus = status.getId();
        AppLogger.debug(TAG, "saveNotiboxMessage: id " + message.m_MessageSatusID + " -> " + status);
        // Refreshes even when no stored message has this status id.
        refreshMessages(false);
    }

    /** The stored messages, newest first (a copy). */
    public ArrayList<NotiboxMessage> getMessages() {
        synchronized (messages) {
            // A copy, so callers can iterate while the stored list changes.
            return new ArrayList<>(messages);
        }
    }

    /** The number of messages that are New or Unread. */
    public int getUnreadCount() {
        int count = 0;
        synchronized (messages) {
            for (NotiboxMessage message : messages) {
                // Compared by id, since m_OutboxStatus holds status.getId(); any status other than
                // Opened counts.
                if (message.m_OutboxStatus != IUserAccount.OutboxStatus.Opened.getId()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The caller must hold the messages lock; returns -1 when no message has the id.
     */
    private int indexOf(int statusId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).m_MessageSatusID == statusId) {
                return i;
            }
        }
        return -1;
    }

    private void load() {
        try {
            // A missing key reads as an empty array.
            JSONArray array = new JSONArray(prefs.getString(KEY_MESSAGES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A stored object missing any field throws here and ends the loading; the messages
                // before it stay.
                messages.add(new NotiboxMessage(o.getLong("created"), o.getInt("id"), o.getString("content"),
                        o.getLong("received"), o.getInt("status"), o.getString("user")));
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "stored messages unreadable", e);
        }
    }

    private void store() {
        JSONArray array = new JSONArray();
        // A JSONException ends the loop, so the array then holds only the messages before the
        // failing one, and that array is stored.
        try {
            for (NotiboxMessage message : messages) {
                JSONObject o = new JSONObject();
                o.put("created", message.m_MessageStatusCreatedTimestamp);
                o.put("id", message.m_MessageSatusID);
                o.put("content", message.m_MessageContent);
                o.put("received", message.m_ReceivedTimestamp);
                o.put("status", message.m_OutboxStatus);
                o.put("user", message.m_UserName);
                array.put(o);
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "message not storable", e);
        }
        // apply() writes in the background; the in-memory list is the current state.
        prefs.edit().putString(KEY_MESSAGES, array.toString()).apply();
    }
}
