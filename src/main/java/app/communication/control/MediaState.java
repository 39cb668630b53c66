package app.communication.control;

/**
 * Speaker and microphone buttons of the call in progress. microphoneOn is the microphone button
 * (mute) being on, i.e. the microphone muted; both are off when a call starts.
 */
public class MediaState {
    public boolean speakerOn = false;
    /**
     * true means muted, not that the microphone is live.
     */
    public boolean microphoneOn = false;
}
