/*
 * Supplies one fixed audio source, the device microphone, from a static method of a class that
 * cannot be instantiated.
 */
package com.iflytek.musicexam.plugin.record;

import android.media.MediaRecorder;

public class AudioSourceGrayControl {
    private AudioSourceGrayControl() {
        // Empty
    }

    public static int getAudioSourceType() {
        return MediaRecorder.AudioSource.MIC;
    }
}
