/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Thrown by engine calls that cannot answer in the current state.
 */
package JavaVoipCommonCodebaseItf;

public class VCCBException extends Exception {

    public VCCBException(String message) {
        super(message);
    }
}
