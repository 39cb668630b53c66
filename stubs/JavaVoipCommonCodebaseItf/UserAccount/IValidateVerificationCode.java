/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Asks the app for the code that validates a newly created account.
 */
package JavaVoipCommonCodebaseItf.UserAccount;

public interface IValidateVerificationCode {

    void IValidateVerificationCode(int eVerificationType);
}
