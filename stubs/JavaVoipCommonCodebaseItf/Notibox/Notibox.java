/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * The notification box: the engine fetches the messages the provider keeps for the logged-on
 * user. The stand-in has no provider, so no message is ever waiting.
 */
package JavaVoipCommonCodebaseItf.Notibox;

import JavaVoipCommonCodebaseItf.Engine;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

public class Notibox {

    private static final Notibox instance = new Notibox();

    public static Notibox getInstance() {
        return instance;
    }

    /** The messages waiting for the user; null unless the engine is connected for that user. */
    public NotiboxMessage[] GetMessages(String sUserName) {
        Engine engine = Engine.getInstance();
        boolean connected = engine.isLoggedOn() || engine.getUserState() == IUserAccount.UserState.Connected;
        if (!connected || !engine.account.user.equalsIgnoreCase(sUserName)) {
            return null;
        }
        return new NotiboxMessage[0];
    }
}
