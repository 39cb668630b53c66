package app.communication.control;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

import app.communication.logging.AppLogger;

/**
 * The app's call log: every call that ends is stored here (addCallLog) and the Recent tab reads
 * the list back (getHistorySequenceCalls). Each change is announced with CALL_LOG_CHANGED.
 */
public class CallLogService {

    /**
     * This is the same action CallHistoryModels.onCallEnded sends, so listeners reload for either
     * source.
     */
    public static final String CALL_LOG_CHANGED = "solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED";

    private static final String TAG = "CALLLOG";
    private static final String TABLE = "calllog";

    private final Context context;
    private final SQLiteOpenHelper helper;
    /** The loaded list, null when it has to be read again. */
    private ArrayList<CallHistoryModels.CallRecord> records = null;
    private boolean autoRefresh = true;

    public CallLogService(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "calllog.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // date holds ms since the epoch, charge micro units and duration ms. charge and
                // duration may be NULL.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type INTEGER,"
                        + " own_number TEXT, number TEXT, name TEXT, charge INTEGER, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores a call.
     * @param type 1 incoming, 2 outgoing, 3 missed
     * @param chargeMicroUnits the charge, null if unknown
     * @param durationMs the connected time, null if unknown
     */
    public synchronized void addCallLog(Date date, int type, String ownNumber, String otherNumber, String name, Long chargeMicroUnits, Long durationMs) {
        ContentValues values = new ContentValues();
        // The date is stored as ms since the epoch, which the "date DESC" order sorts by.
        values.put("date", date.getTime());
        values.put("type", type);
        values.put("own_number", ownNumber);
        values.put("number", otherNumber);
        values.put("name", name);
        // A null charge or duration is stored as NULL, which load reads back as null.
        values.put("charge", chargeMicroUnits);
        values.put("duration", durationMs);
        helper.getWritableDatabase().insert(TABLE, null, values);
        AppLogger.debug(TAG, "addCallLog type %d number %s", type, otherNumber);
        // This runs after the insert, so an auto refresh already includes the new row.
        changed();
    }

    /** @return the calls, newest first, or null when there is none */
    public synchronized ArrayList<CallHistoryModels.CallRecord> getHistorySequenceCalls() {
        // The list is read only when it was dropped or never loaded.
        if (records == null) {
            records = load();
        }
        // An empty log gives null, not an empty list. The copy keeps callers from changing the
        // cached list.
        return records.isEmpty() ? null : new ArrayList<>(records);
    }

    /** Removes the calls with this number that started between startMs and endMs. */
    public synchronized void removeCallRecord(String number, long startMs, long endMs) {
        // Both bounds are inclusive, and the number must match the stored string exactly.
        int count = helper.getWritableDatabase().delete(TABLE, "number = ? AND date >= ? AND date <= ?",
                new String[]{number, Long.toString(startMs), Long.toString(endMs)});
        AppLogger.debug(TAG, "removeCallRecord %s: %d removed", number, count);
        changed();
    }

    /** With auto refresh the list is read again at each change, else at the next request. */
    public synchronized void setAutoRefresh(boolean enabled) {
        autoRefresh = enabled;
    }

    /** Reads the list again and tells the listeners. */
    public synchronized void reload() {
        changed();
    }

    private void changed() {
        // With auto refresh off, the cache is only dropped and is read at the next
        // getHistorySequenceCalls. The broadcast goes out either way.
        records = autoRefresh ? load() : null;
        context.sendBroadcast(new Intent(CALL_LOG_CHANGED));
    }

    private ArrayList<CallHistoryModels.CallRecord> load() {
        ArrayList<CallHistoryModels.CallRecord> list = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"date", "type", "number", "name", "charge", "duration"},
                null, null, null, null, "date DESC");
        try {
            while (cursor.moveToNext()) {
                CallHistoryModels.CallRecord record = new CallHistoryModels.CallRecord();
                record.startDate = new Date(cursor.getLong(0));
                record.type = cursor.getInt(1);
                record.number = cursor.getString(2);
                record.name = cursor.getString(3);
                // isNull keeps an unknown charge or duration as null instead of 0.
                record.charge = cursor.isNull(4) ? null : cursor.getLong(4);
                record.duration = cursor.isNull(5) ? null : cursor.getLong(5);
                // The end is the start plus the duration: 10:00:00 plus 90000 ms gives 10:01:30.
                // With no duration, the end equals the start.
                record.endDate = new Date(record.startDate.getTime() + (record.duration != null ? record.duration : 0));
                list.add(record);
            }
        } finally {
            // The cursor is closed even when reading throws.
            cursor.close();
        }
        return list;
    }
}
