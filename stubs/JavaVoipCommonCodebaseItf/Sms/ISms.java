/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Answer to Sms.SendSms.
 */
package JavaVoipCommonCodebaseItf.Sms;

public interface ISms {

    enum SmsResult {
        Success, BalanceTooLow, Failed
    }

    void ISmsResult(int iSystemReference, SmsResult eSmsResult, String sOptionsResultString);
}
