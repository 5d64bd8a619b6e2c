/*
 * Drives audio recording for the page through the shared RecorderManager: "start", "pause",
 * "resume" and "stop" map to init plus record, stop, record and release. The plugin itself is the
 * OnRecordCallback. Recorder events resolve the stored CallbackContext on start, pause and
 * release, reject it on error, and send the volume to the page's drawWave function while
 * recording. Every reply is posted to the UI thread through runOnMainThread.
 */
package com.iflytek.musicexam.plugin;

import android.util.Log;

import com.iflytek.musicexam.plugin.record.OnRecordCallback;
import com.iflytek.musicexam.plugin.record.RecorderManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RecorderPlugin extends CordovaPlugin implements OnRecordCallback {
    private static final String TAG = RecorderPlugin.class.getSimpleName();
    /**
     * One slot is shared by all actions, and each action overwrites it. A recorder event therefore
     * answers the most recent call, not necessarily the call that caused the event.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            // 开始录音
            case "start":
                String filename = args.getString(0);
                double frameTime = args.getDouble(1);
                // Converts seconds to milliseconds, rounded half up by adding 0.5 before the cast.
                // For example, 0.04 gives 40.5, truncated to 40, and 0.0255 gives 26.
                int time = (int) (frameTime * 1000 + 0.5);
                // The page supplies only a file name, which is placed inside the app's external
                // cache directory.
                filename = cordova.getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + filename;
                startRecord(filename, time, callbackContext);
                break;
            // 暂停录音
            case "pause":
                pauseRecord(callbackContext);
                break;
            // 继续录音
            case "resume":
                resumeRecord(callbackContext);
                break;
            // 停止录音
            case "stop":
                stopRecord(callbackContext);
                break;
            default:
                return false;
        }
        return true;
    }

    private void startRecord(String pathUri, int time, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        // init receives this plugin and the frame time in milliseconds. If it fails, the page gets
        // an error and no file is touched.
        boolean init = RecorderManager.getManager().init(this, time);
        if (!init) {
            onError("录音初始化失败");
            return;
        }

        File targetFile;
        try {
            // A plain absolute path has no scheme, so File(URI) rejects it with
            // IllegalArgumentException and the path is then used directly. URI.create also throws
            // that exception for characters that are illegal in a URI.
            targetFile = new File(URI.create(pathUri));
        } catch (IllegalArgumentException e) {
            targetFile = new File(pathUri);
        }
        try {
            // An existing file is deleted and recreated, so each recording starts from an empty
            // file.
            if (targetFile.exists()) {
                boolean isDeleted = targetFile.delete();
                if (!isDeleted) {
                    onError("file:" + pathUri + " delete Failure");
                    return;
                }
            }
            boolean isCreated = targetFile.createNewFile();
            if (!isCreated) {
                onError("file:" + pathUri + " create Failure");
                return;
            }
            RecorderManager.getManager().setAudioFile(targetFile);
            RecorderManager.getManager().record();
        } catch (IOException e) {
            onError("file path:" + pathUri + " Invalid");
        }
    }

    private void pauseRecord(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        // Registers this instance as callback again before pause, resume and stop, so their events
        // reach the context just stored.
        RecorderManager.getManager().setRecordCallback(this);
        RecorderManager.getManager().stop();
    }

    private void resumeRecord(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        RecorderManager.getManager().setRecordCallback(this);
        RecorderManager.getManager().record();
    }

    private void stopRecord(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        RecorderManager.getManager().setRecordCallback(this);
        RecorderManager.getManager().release();
    }

    @Override
    public void onStartRecord(boolean success) {
        Log.d(TAG, "开始录音");
        if (!success) {
            onError("录音启动失败");
            return;
        }
        // Success carries no payload; the page learns only that recording began.
        runOnMainThread(() -> callbackContext.success());
    }

    @Override
    public void onReadData(short[] data) {

    }

    @Override
    public void onRecording(long millisecond, float volume) {
        runOnMainThread(() -> {
            Log.d(TAG, String.valueOf(volume));
            // Locale.CANADA keeps a dot as the decimal separator, and %f prints six decimals, so
            // 0.5 becomes drawWave('0.500000').
            webView.loadUrl(String.format(Locale.CANADA, "javascript:drawWave('%f')", volume));
        });
    }

    @Override
    public void onRecordStopped(long millisecond) {
        Log.d(TAG, "暂停录音");
        runOnMainThread(() -> callbackContext.success());
    }

    @Override
    public void onRecordRelease(String filePath) {
        Log.d(TAG, "暂停并结束录音，文件：" + filePath);
        // The release reply carries the recorded file's path as its result string.
        runOnMainThread(() -> callbackContext.success(filePath));
    }

    @Override
    public void onError(String message) {
        Log.d(TAG, "错误：" + message);
        runOnMainThread(() -> callbackContext.error(message));
    }

    private void runOnMainThread(Runnable runnable) {
        // WebView methods such as loadUrl must run on the UI thread, so every reply and page call
        // is posted there.
        cordova.getActivity().runOnUiThread(runnable);
    }

}
