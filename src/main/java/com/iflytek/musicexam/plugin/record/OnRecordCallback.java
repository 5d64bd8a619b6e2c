package com.iflytek.musicexam.plugin.record;

/**
 * onReadData receives the recorder's reused buffer, so copy the samples if they are kept after the
 * call returns.
 */
public interface OnRecordCallback {

    /**
     * 开始录音
     */
    void onStartRecord(boolean success);

    /**
     * 停止录音
     */
    void onRecordStopped(long millisecond);


    /**
     * 录音资源释放，录音结束
     */
    void onRecordRelease(String wavPath);

    /**
     * 读取录音数据
     */
    void onReadData(short[] data);

    /**
     * 录音进行中
     * @param millisecond 时长
     */
    void onRecording(long millisecond, float volume);

    /**
     * 录音出错
     *
     * @param errMsg 错误信息
     */
    void onError(String errMsg);
}
