/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Answers to a charge-information request.
 */
package JavaVoipCommonCodebaseItf.ChargeInfo;

public interface IChargeInfo {

    void IChargeInfoFailed(int iSystemReference);

    void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
}
