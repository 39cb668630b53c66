package shared.MobileVoip;

import java.util.Date;

/**
 * Types of a call-log lookup: a query, the entries found and the listener that gets them.
 */
public final class CallHistory {

    /**
     * Holder of nested types only; never instantiated.
     */
    private CallHistory() {
    }

    public interface CallHistoryListener {
        /** The entries found for a query, newest first. */
        void onCallLogResolved(CallLogQuery query, CallLogEntry[] callHistory);

        /** The outcome of a call-log request and the number of entries it concerned. */
        void onCallLogResult(CallLogResult result, int count);
    }

    /** A lookup in the call log for one phone number. */
    public static class CallLogQuery {
        public final String number;

        public CallLogQuery(String number) {
            this.number = number;
        }
    }

    /** One call of the call log. */
    public static class CallLogEntry {
        /**
         * The fields start null and are public, so the code that builds an entry fills them in.
         */
        public String name;
        public String number;
        public Date date;
    }

    /**
     * Goes with the count in onCallLogResult.
     */
    public enum CallLogResult {
        Success,
        Failed
    }
}
