/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Progress of a VoIP call started with CallControl.StartCall. Charges are in millionths of the
 * account currency; the tariff is charged per started interval (seconds).
 */
package JavaVoipCommonCodebaseItf.CallControl;

public interface ICallControl {

    void Charge(int systemReference, long lSetupCharge, long lTariff, int iTariffInterval);

    void Connected(int systemReference);

    void Ringing(int iSystemReference);

    void End(int iSystemReference, int iEndCause, String sInfo);

    void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs);
}
