/*
 * Records 16 kHz mono PCM from the microphone on a background thread, delivers timing, volume and
 * raw samples to an OnRecordCallback, and can append them to a WAV file. One shared manager holds
 * at most one ReadThread, used in the order init, optional setAudioFile, any number of record and
 * stop pairs, then release. record, stop and release only change an atomic state and wake the
 * thread, which does the recorder reads and sample writes itself and reports through the callback.
 * After a stop the file is closed and the thread sleeps until the next record or a release; a
 * released thread ends for good, so the next init builds a new one.
 */
package com.iflytek.musicexam.plugin.record;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class RecorderManager {
    private ReadThread mReadThread;
    private static RecorderManager sManager;

    private RecorderManager() {
        // no impl
    }

    public static RecorderManager getManager() {
        if (sManager == null) {
            synchronized (RecorderManager.class) {
                if (sManager == null) {
                    sManager = new RecorderManager();
                }
            }
        }
        return sManager;
    }

    public boolean init(OnRecordCallback listener, int intervals) {
        boolean result = false;
        // If a previous thread is still live, it is released, an error is reported and false is
        // returned; mReadThread is then null, so the next init builds a fresh thread.
        if (!isRelease()) {
            release();
            listener.onError("last recorder is running! ");
        } else {
            mReadThread = new ReadThread();
            result = mReadThread.init(intervals);
            // On success the thread starts but stays idle in enterWait until record wakes it.
            if (result) {
                mReadThread.setRecordListener(listener);
                // 开始线程
                mReadThread.start();
            } else {
                mReadThread = null;
                listener.onError("recorder init failure, please check RECORD_AUDIO permission");
            }
        }
        return result;
    }

    public void setRecordCallback(OnRecordCallback callback) {
        if (mReadThread != null) {
            mReadThread.setRecordListener(callback);
        }
    }

    public void setAudioFile(File file) {
        if (mReadThread != null) {
            // Each stop closes the file and the next record opens it again, appending at its end.
            // A file that cannot be opened leaves the helper unchanged.
            mReadThread.setAudioFile(file);
        }
    }

    /**
     * Only wakes the thread; the state turns to RECORD on the recording thread, so isRecording can
     * still be false just after this returns.
     */
    public synchronized void record() {
        if (mReadThread != null) {
            mReadThread.begin();
        }
    }

    /**
     * Only marks STOP; on its next check the thread flushes buffered samples, calls
     * onRecordStopped, stops the recorder and closes the file.
     */
    public synchronized void stop() {
        if (mReadThread != null) {
            mReadThread.end();
        }
    }

    /**
     * Dropping the reference at once lets isRelease report true right away, while the old thread
     * finishes its last write and callbacks on its own.
     */
    public synchronized void release() {
        if (mReadThread != null) {
            mReadThread.release();
            mReadThread = null;
        }
    }

    public boolean isInit() {
        return mReadThread != null && mReadThread.isRecordInit();
    }

    public synchronized boolean isRecording() {
        return mReadThread != null && mReadThread.isRecording();
    }

    public synchronized boolean isRelease() {
        return mReadThread == null || mReadThread.isRelease();
    }

    /**
     * Worker that owns the AudioRecord and the WAV writer. Its state starts at 0, becomes RECORD
     * when enterWait runs after a wake-up, becomes STOP after end, and becomes RELEASE for good.
     * Callers only set the state and notify; recorder reads and sample writes happen on this
     * thread.
     */
    private static class ReadThread extends Thread {
        private static final int RECORD = 0xff01;
        private static final int STOP = 0xff02;
        private static final int RELEASE = 0xff03;

        private AudioRecord mRecord;
        private short[] mRecordBuf;
        /**
         * Holds 0 before the first record, then RECORD, STOP or RELEASE; isRecording and isRelease
         * read it without locking.
         */
        private AtomicInteger mCurrentState = new AtomicInteger();
        private OnRecordCallback mOnRecordCallback;
        private WavOpsHelper mFileHelper;
        private File mFile;
        // Bytes of audio written to the file, two per sample, as AudioCons.getMilliSecond takes.
        private long mRecordDataLength;
        /**
         * Period in milliseconds that sets the buffer size and the sleep between partial reads.
         */
        private int intervals;
        // Set by wakeup and taken by enterWait, so a wake-up that comes before the wait is kept.
        private boolean mWoken;

        ReadThread() {
            // empty
        }

        void setRecordListener(OnRecordCallback listener) {
            mOnRecordCallback = listener;
        }

        boolean init(int intervals) {
            this.intervals = intervals;
            int recordBufSize = AudioRecord.getMinBufferSize(AudioCons.SAMPLE_IN_HZ,
                    AudioCons.CHANNEL_IN_TYPE, AudioCons.ENCODING_PCM_BITS);
            // 缓冲区至少能容纳两秒的数据，再取两倍
            mRecord = new AudioRecord(AudioSourceGrayControl.getAudioSourceType(),
                    AudioCons.SAMPLE_IN_HZ,
                    AudioCons.CHANNEL_IN_TYPE,
                    AudioCons.ENCODING_PCM_BITS,
                    Math.max(AudioCons.BYTES_PER_SEC * 2, recordBufSize) * 2);
            // 16 samples per millisecond times intervals: 100 ms gives a 1600-sample buffer, and
            // each full buffer adds 3200 bytes, or 100 ms, to the recorded length.
            if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // 每毫秒的采样数 × 间隔毫秒数
                mRecordBuf = new short[AudioCons.SAMPLE_IN_HZ / 1000 * intervals];
                return true;
            } else {
                // A recorder that failed to initialize is freed here, and the manager then drops
                // this thread without starting it.
                mRecord.release();
                mRecord = null;
                return false;
            }
        }

        void setAudioFile(File file) {
            mFile = file;
            try {
                mFileHelper = new WavOpsHelper(file, true);
            } catch (IOException e) {
                e.printStackTrace();
                mOnRecordCallback.onError("file:" + file + " open Failure");
            }
            // Reported durations count only audio written since this call, even when the file
            // already held samples.
            mRecordDataLength = 0;
        }

        boolean isRecordInit() {
            return mRecord != null && mRecord.getState() == AudioRecord.STATE_INITIALIZED;
        }

        boolean isRecording() {
            return mCurrentState.get() == RECORD && mRecord.getRecordingState()
                    == AudioRecord.RECORDSTATE_RECORDING;
        }

        boolean isRelease() {
            return mCurrentState.get() == RELEASE;
        }

        /**
         * Wakes the thread from its initial wait or after a stop; ignored while recording or once
         * released.
         */
        synchronized void begin() {
            int state = mCurrentState.get();
            if (state != RECORD && state != RELEASE) {
                wakeup();
            }
        }

        /**
         * Has effect only while recording; the thread notices the change after its current read or
         * timed wait.
         */
        synchronized void end() {
            if (mCurrentState.get() == RECORD) {
                mCurrentState.set(STOP);
            }
        }

        synchronized void release() {
            int state = mCurrentState.get();
            if (state != RELEASE) {
                mCurrentState.set(RELEASE);
                // A stopped thread, or one that never recorded, sits in wait() and must be woken to
                // exit. A recording thread sees RELEASE at the top of its loop.
                if (state != RECORD) {
                    wakeup();
                }
            }
        }

        @Override
        public void run() {
            // Blocks until the first record or a release, then loops reading into mRecordBuf. The
            // checkState codes are 0 to keep recording, 1 when the thread stopped (with the buffer
            // flushed) and later resumed, and -1 on release.
            try {
                if (enterWait()) { // 录音恢复
                    int bufOff = 0;
                    int state = 0;
                    int readSize;
                    while (mCurrentState.get() != RELEASE) {  // 非销毁状态一直读数据
                        // Reads only the space left, so a buffer is filled across several short
                        // reads and handed on in one piece.
                        readSize = mRecord.read(mRecordBuf, bufOff,
                                mRecordBuf.length - bufOff);
                        if (readSize > 0) {
                            bufOff += readSize;
                        }
                        // bufOff includes the data just read, so a stop writes it to the file
                        // before the recorder halts, and a release keeps it for the final write.
                        state = checkState(bufOff);
                        // A negative read is an AudioRecord error code and ends recording the same
                        // way a release does.
                        if (state == -1 || isError(readSize)) {
                            break;
                        }
                        if (state == 1) {  // 停止录音，已写入文件
                            bufOff = 0;
                            continue;
                        }

                        if (bufOff >= mRecordBuf.length) {   //buffer已结满，需要写入文件
                            // Counted in bytes, two per sample, before the callbacks, so
                            // onRecording already includes this buffer.
                            mRecordDataLength += bufOff * 2;
                            bufOff = 0;
                            mOnRecordCallback.onRecording(AudioCons.getMilliSecond(mRecordDataLength),
                                    AudioCons.calculateVolume(mRecordBuf));
                            if (mFileHelper != null) {
                                mFileHelper.append(mRecordBuf, 0, mRecordBuf.length);
                            }
                            // The same array is refilled by the next read, so a listener that
                            // keeps the data must copy it.
                            mOnRecordCallback.onReadData(mRecordBuf);
                            // The buffer was just written, so a stop here uses the plain onStop
                            // with nothing left to flush.
                            if (checkState() == -1) {
                                break;
                            }
                            //buffer已满时不必sleep，直接继续读取
                        } else {  // buffer未结满，sleep后再尝试读取
                            synchronized (this) {
                                // Gives the recorder about one interval to gather more samples
                                // before the next read.
                                wait(intervals);
                            }
                            state = checkState(bufOff);
                            if (state == -1) {  // 销毁状态
                                break;
                            } else if (state == 1) {
                                // A stop arrived during the wait and recording has since resumed;
                                // the flushed samples must not be counted again.
                                bufOff = 0;
                            }
                        }
                    }

                    // 这段逻辑的作用是将buffer中剩余的数据（未超过buffer容量）写入文件
                    if (bufOff > 0 && mFileHelper != null) {
                        // Reached when release arrives while data is still buffered. A stop has
                        // already written the buffer and closed the file.
                        mFileHelper.append(mRecordBuf, 0, bufOff);
                        mRecordDataLength += bufOff * 2;
                    }

                    // 录音线程销毁，通知前台录音结束
                    if (mOnRecordCallback != null) {
                        // onRecordRelease reads mFile, so setAudioFile must have been called
                        // before recording ends.
                        long time = AudioCons.getMilliSecond(mRecordDataLength);
                        mOnRecordCallback.onRecording(time, AudioCons.calculateVolume(mRecordBuf));
                        mOnRecordCallback.onRecordRelease(mFile.getAbsolutePath());
                    }
                    if (mRecord != null) {
                        mRecord.release();
                        mRecord = null;
                    }
                    if (mFileHelper != null) {
                        mFileHelper.close();
                        mFileHelper = null;
                    }
                    // Also covers a loop ended by a read error, where the state was still RECORD,
                    // so that isRelease becomes true.
                    mCurrentState.set(RELEASE);
                } else {
                    mRecord.release();
                    mRecord = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns 0 while recording, 1 after a stop followed by a new record, and -1 on release,
         * including a release that arrives during the stop's wait.
         */
        private int checkState() throws Exception {
            int state = mCurrentState.get();
            if (state == RECORD) {
                return 0;
            } else if (state == STOP) {
                if (onStop()) {
                    return 1;
                }
            }
            return -1;
        }

        /**
         * Same codes, but a stop first writes the bufOff samples still held in the buffer.
         */
        private int checkState(int bufOff) throws Exception {
            int state = mCurrentState.get();
            if (state == RECORD) {
                return 0;
            } else if (state == STOP) {
                if (onStop(bufOff)) {
                    return 1;
                }
            }
            return -1;
        }

        private boolean onStop() throws Exception {
            mOnRecordCallback.onRecordStopped(AudioCons.getMilliSecond(mRecordDataLength));
            mRecord.stop();
            if (mFileHelper != null) {
                mFileHelper.close();
                mFileHelper = null;
            }
            return enterWait();
        }

        private boolean onStop(int bufOff) throws Exception {
            //这段是防止buffer中剩余的数据丢失没有写入
            if (bufOff > 0) {
                if (mFileHelper != null) {
                    mFileHelper.append(mRecordBuf, 0, bufOff);
                }
                // Example: 800 buffered samples add 1600 bytes, or 50 ms, to the length passed to
                // onRecording and onRecordStopped.
                mRecordDataLength += bufOff * 2;
                long time = AudioCons.getMilliSecond(mRecordDataLength);
                mOnRecordCallback.onRecording(time, AudioCons.calculateVolume(mRecordBuf));
                mOnRecordCallback.onRecordStopped(time);
            } else {
                mOnRecordCallback.onRecordStopped(AudioCons.getMilliSecond(mRecordDataLength));
            }
            // The file is closed on every stop, and enterWait reopens it in append mode on the
            // next record.
            mRecord.stop();
            if (mFileHelper != null) {
                mFileHelper.close();
                mFileHelper = null;
            }
            return enterWait();
        }

        private boolean isError(int readSize) {
            return readSize < 0;
        }

        /**
         * Waits for wakeup and consumes its flag, then applies the request. A thread at 0 or STOP
         * moves to RECORD and starts capturing, while RELEASE returns false.
         */
        private synchronized boolean enterWait() throws Exception {
            while (!mWoken) {
                wait();
            }
            mWoken = false;
            mCurrentState.compareAndSet(STOP, RECORD);
            mCurrentState.compareAndSet(0, RECORD);
            switch (mCurrentState.get()) {
                case RECORD:
                    if (mFileHelper == null && mFile != null) {
                        // Resumed after a stop, which closed the file.
                        mFileHelper = new WavOpsHelper(mFile, true);
                    }
                    mRecord.startRecording();
                    boolean isSuccess = mRecord.getRecordingState() ==
                            AudioRecord.RECORDSTATE_RECORDING;
                    mOnRecordCallback.onStartRecord(isSuccess);
                    if (isSuccess) {
                        // 初始态
                        mOnRecordCallback.onRecording(AudioCons.getMilliSecond(mRecordDataLength),
                                AudioCons.calculateVolume(mRecordBuf));
                    } else {
                        // A failed start falls back to STOP and waits again for the next record or
                        // release, instead of reading from a stopped recorder.
                        mCurrentState.set(STOP);
                        return enterWait();
                    }
                    break;
                case RELEASE:
                    return false;
                default:
                    break;
            }
            return true;
        }

        private synchronized void wakeup() {
            mWoken = true;
            notify();
        }
    }
}
