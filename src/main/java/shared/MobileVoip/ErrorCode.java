package shared.MobileVoip;

import android.content.Context;

import solredor.GlobalFreeCall.R;

/**
 * Error codes of the engine as the app shows them. A code the app does not know is
 * eUnknownError.
 */
public enum ErrorCode {
    /**
     * value is the engine's number and appears in the header; textId is the string resource of the
     * message.
     */
    eNoError(0, R.string.ErrorCode_NoError),
    eWrongCredentials(1, R.string.ErrorCode_WrongCredentials),
    eNoInternet(2, R.string.ErrorCode_NoInternet),
    eUserExists(3, R.string.ErrorCode_UserExists),
    eInvalidAccount(4, R.string.ErrorCode_InvalidAccount),
    connectionLostError(5, R.string.ErrorCode_ConnectionLost),
    eUnknownError(6, R.string.ErrorCode_UnknownError);

    private final int value;
    private final int textId;

    ErrorCode(int value, int textId) {
        this.value = value;
        this.textId = textId;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the constants; an unknown number, e.g. 42, gives eUnknownError, never
     * null.
     */
    public static ErrorCode fromValue(int value) {
        for (ErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return eUnknownError;
    }

    /** Short title of the error, with its number, e.g. "Error (2)". */
    public static String getHeader(ErrorCode code, Context context) {
        // code.value fills the format argument of the header string, so eNoInternet gives its
        // header with 2.
        return context.getString(R.string.ErrorCode_Header, code.value);
    }

    public static String getText(ErrorCode code, Context context) {
        return context.getString(code.textId);
    }
}
