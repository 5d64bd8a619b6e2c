/*
 * Fixes the recording format at 16 kHz mono 16-bit PCM, and converts byte counts to durations and
 * sample blocks to a volume level from 0 to 1.
 */
package com.iflytek.musicexam.plugin.record;

import android.media.AudioFormat;

public class AudioCons {
    public static final int SAMPLE_IN_HZ = 16000;
    public static final int CHANNEL_IN_TYPE = AudioFormat.CHANNEL_IN_MONO;
    public static final int CHANNEL_COUNT = 1;
    public static final int ENCODING_PCM_BITS = AudioFormat.ENCODING_PCM_16BIT;
    public static final int BYTES_PER_MSEC = 32;
    /**
     * ENCODING_PCM_16BIT has the value 2, so this is 16000 × 1 × 2 = 32000 bytes per second, which
     * matches BYTES_PER_MSEC.
     */
    public static final int BYTES_PER_SEC = SAMPLE_IN_HZ * CHANNEL_COUNT * ENCODING_PCM_BITS;

    private AudioCons() {
        // Empty
    }

    public static long getSecond(long length) {
        return length / AudioCons.BYTES_PER_SEC;
    }

    public static long getMilliSecond(long length) {
        return length / AudioCons.BYTES_PER_MSEC;
    }

    public static long getLength(int second) {
        return second * (long) AudioCons.BYTES_PER_SEC;
    }

    public static float calculateVolume(short[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        float sumVolume = 0.0f;
        for (short aData : data) {
            sumVolume += Math.abs(aData);
        }

        double avgVolume = sumVolume / data.length;

        // Mean absolute amplitude in decibels, clamped to 32–80 and scaled to 0–1. A mean of 1000
        // gives 60 dB and (60 − 32) / 48 ≈ 0.58; an all-zero block gives negative infinity, which
        // is clamped and yields 0.
        double globalAudioLevel = 20.0 * Math.log10(avgVolume);
        globalAudioLevel = Math.min(Math.max(globalAudioLevel, 32), 80);

        return (float) (globalAudioLevel - 32) / 48f;
    }
}
