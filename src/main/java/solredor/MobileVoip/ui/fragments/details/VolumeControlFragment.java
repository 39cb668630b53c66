/*
 * Shows and sets the voice-call stream volume with a seek bar and a text label. onCreateView sizes
 * the bar to the stream's maximum from AudioManager and passes user drags to AudioControl.
 * refreshPage, which BaseFragment.onResume calls with the page's visibility, loads the current
 * level from AppConfig into the bar. Both paths update the label through showVolume.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.communication.audio.AudioControl;
import app.communication.config.AppConfig;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Call volume (voice-call stream): from the settings tile, and from the call screen when the
 * volume is 0.
 */
public class VolumeControlFragment extends BaseFragment {

    private SeekBar volumeBar;
    private TextView volumeText;

    public VolumeControlFragment() {
        mTitle = "Volume Control";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_volume_control;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        volumeText = (TextView) v.findViewById(R.id.volume_value);
        volumeBar = (SeekBar) v.findViewById(R.id.volume_seekbar);
        AudioManager audioManager = (AudioManager) getApp().getSystemService(Context.AUDIO_SERVICE);
        // The bar's range runs from 0 to the device's own maximum for the voice-call stream, so a
        // progress value maps straight to a stream level.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in refreshPage also triggers this listener, with fromUser false; the
                // check keeps that programmatic update from writing the volume back.
                if (fromUser) {
                    AudioControl.getInstance().setVolume(progress);
                    showVolume();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return v;
    }

    @Override
    public void refreshPage(boolean bVisible) {
        super.refreshPage(bVisible);
        // volumeBar stays null until onCreateView has run, and a hidden page is not refreshed.
        if (bVisible && volumeBar != null) {
            volumeBar.setProgress(AppConfig.getInstance().getStreamVolume(false));
            showVolume();
        }
    }

    private void showVolume() {
        // The label shows getStreamVolume(true), while the bar takes getStreamVolume(false).
        volumeText.setText(getBaseResources().getString(R.string.VolumeControl_Value, AppConfig.getInstance().getStreamVolume(true)));
    }
}
