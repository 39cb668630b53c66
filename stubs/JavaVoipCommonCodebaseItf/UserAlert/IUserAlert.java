/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Alert and status texts that the engine passes to the app.
 */
package JavaVoipCommonCodebaseItf.UserAlert;

public interface IUserAlert {

    void IUserAlertAlert(String text);

    void IUserAlertStatus(String text);
}
