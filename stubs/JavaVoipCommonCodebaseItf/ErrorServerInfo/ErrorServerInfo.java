/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * The engine may replace an error text with one its server sends; the stand-in has no server, so
 * each text stays as the app gives it.
 */
package JavaVoipCommonCodebaseItf.ErrorServerInfo;

public class ErrorServerInfo {

    private static final ErrorServerInfo instance = new ErrorServerInfo();

    public static ErrorServerInfo getInstance() {
        return instance;
    }

    public String GetHeader(String sHeader) {
        return sHeader;
    }

    public String GetMediumText(String sText) {
        return sText;
    }
}
