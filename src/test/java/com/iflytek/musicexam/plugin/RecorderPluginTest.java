/*
 * Drives the recorder plugin's start, pause, resume and stop actions against a Robolectric
 * microphone that returns alternating samples of a chosen amplitude. Tests then check the drawWave
 * call loaded into the page and the WAV file that was written. Actions may answer from other
 * threads, so run waits for one result more than were present before the call. The file is read as
 * little-endian 16-bit samples after a 44-byte header. The recorder is shared by the whole
 * process, so every test ends with stop.
 */
package com.iflytek.musicexam.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.iflytek.musicexam.plugin.record.AudioCons;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecorderPluginTest extends HostTest {
    /**
     * A start with "a.wav" is expected to write the file at wav, as the stop assertions check.
     */
    private static final String START = "[\"a.wav\", 0.1]";
    /**
     * These fields are volatile because the recording thread reads them while the test thread
     * changes them.
     */
    private volatile short amplitude = 1000;
    /**
     * This caps the samples per read; MAX_VALUE lets each read fill the whole request.
     */
    private volatile int perRead = Integer.MAX_VALUE;
    /**
     * This counts every sample handed to the recorder, which the test compares with the size of
     * the file data.
     */
    private final AtomicInteger given = new AtomicInteger();
    private File wav;

    /** A microphone that another app holds: it never starts recording. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyAudioRecord {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Before
    public void microphone() {
        // A 16 kHz microphone: each read gives up to perRead samples of ±amplitude, in the time they take.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                int count = Math.min(size, perRead);
                try {
                    // At 16 samples per millisecond, a read of 1600 samples sleeps 100 ms, so
                    // reads come at a real-time pace.
                    Thread.sleep(count / 16);
                } catch (InterruptedException e) {
                    // When the recorder thread is interrupted, the read reports no samples.
                    return 0;
                }
                for (int i = 0; i < count; i++) {
                    // The samples alternate +amplitude and -amplitude.
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                given.addAndGet(count);
                return count;
            }
        });
        wav = new File(activity.getExternalCacheDir(), "a.wav");
    }

    @After
    public void release() throws Exception {
        // The recorder is one for the whole process: a test leaves none running.
        exec("RecorderPlugin", "stop", "[]");
    }

    private PluginResult run(String action, String args) throws Exception {
        int count = results.size();
        // The action must be accepted synchronously before its result is awaited.
        assertTrue(exec("RecorderPlugin", action, args));
        return await(count + 1);
    }

    private static String wave(short amplitude) {
        // A frame of 1600 samples, 100 ms at 16 kHz, filled with the amplitude gives the expected
        // drawWave URL for that amplitude.
        short[] frame = new short[1600];
        Arrays.fill(frame, amplitude);
        // Locale.CANADA prints a '.' decimal point and %f prints six decimals, so the text must
        // match the plugin's URL exactly.
        return String.format(Locale.CANADA, "javascript:drawWave('%f')", AudioCons.calculateVolume(frame));
    }

    private ByteBuffer read() throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void startRecordsAndDrawsTheWaveEachFrame() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), run("start", START).getStatus());
        until(() -> wave(amplitude).equals(lastLoadedUrl()));
    }

    @Test
    public void pauseAndResumeAppendToTheSameFile() throws Exception {
        run("start", START);
        until(() -> wave(amplitude).equals(lastLoadedUrl()));
        assertEquals(PluginResult.Status.OK.ordinal(), run("pause", "[]").getStatus());
        // The new value applies only to samples read after resume, so the file can show both
        // parts.
        amplitude = 2000;
        assertEquals(PluginResult.Status.OK.ordinal(), run("resume", "[]").getStatus());
        until(() -> wave(amplitude).equals(lastLoadedUrl()));
        assertEquals(JSONObject.quote(wav.getAbsolutePath()), run("stop", "[]").getMessage());

        ByteBuffer file = read();
        boolean before = false;
        boolean after = false;
        // Starting at 44 skips the header and steps over the 16-bit samples.
        for (int i = 44; i < file.limit(); i += 2) {
            before |= file.getShort(i) == 1000;
            after |= file.getShort(i) == 2000;
        }
        assertTrue(before && after);
    }

    @Test
    public void stopAfterPauseWithAPartFrameGivesThePath() throws Exception {
        // One sample per read makes the recording hold only part of a frame when it is paused.
        perRead = 1;
        run("start", START);
        // At least two samples are read before the pause.
        until(() -> given.get() >= 2);
        run("pause", "[]");
        assertEquals(JSONObject.quote(wav.getAbsolutePath()), run("stop", "[]").getMessage());
    }

    @Test
    public void stopGivesTheWavPathWithHeaderSizesOfTheData() throws Exception {
        run("start", START);
        until(() -> wave(amplitude).equals(lastLoadedUrl()));
        PluginResult stop = run("stop", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), stop.getStatus());
        assertEquals(JSONObject.quote(wav.getAbsolutePath()), stop.getMessage());
        ByteBuffer file = read();
        assertTrue(file.limit() > 44);
        // The RIFF size at offset 4 is the file length minus 8, for example 6436 for a 6444-byte
        // file.
        assertEquals(file.limit() - 8, file.getInt(4));
        // The data size at offset 40 is everything after the 44-byte header, for example 6400.
        assertEquals(file.limit() - 44, file.getInt(40));
        // Each sample the microphone gave is written as 2 bytes, so 3200 samples give 6400 bytes.
        assertEquals(2 * given.get(), file.limit() - 44);
    }

    @Test
    @Config(shadows = ShadowBusyAudioRecord.class)
    public void startIsAnErrorWhenTheMicrophoneDoesNotStart() throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), run("start", START).getStatus());
    }

    @Test
    public void stopAfterAFailedStartEndsTheRecorderThread() throws Exception {
        // Start fails with this path.
        assertEquals(PluginResult.Status.ERROR.ordinal(), run("start", "[\"none/a.wav\", 0.1]").getStatus());
        exec("RecorderPlugin", "stop", "[]");
        // The wait passes only when no thread whose class name ends in "$ReadThread" is alive, so
        // the stop must end the thread left over from the failed start.
        until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("$ReadThread")));
    }

    @Test
    public void startWhileARecorderRunsIsAnError() throws Exception {
        run("start", START);
        // A second start while the first is still recording must be refused.
        assertEquals(PluginResult.Status.ERROR.ordinal(), run("start", START).getStatus());
    }
}
