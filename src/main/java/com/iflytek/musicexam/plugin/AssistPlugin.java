/*
 * Gives the page two device utilities and a memory warning hook. "freeDiskSpaceInM" returns free
 * external storage in whole megabytes, and "exitApp" ends the process. initialize registers a
 * callback that calls the page's ramWarning() function when the system reports memory running low
 * or critical.
 */
package com.iflytek.musicexam.plugin;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Environment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class AssistPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {
        // freeDiskSpaceInM 获取手机外部储存剩余空间M
        if ("freeDiskSpaceInM".equals(action)) {
            // The division by 1,048,576 is done on the long before the int cast and truncates. For
            // example, 5,368,709,120 bytes gives 5120.
            int freeDiskSpaceInM = (int) (Environment.getExternalStorageDirectory().getFreeSpace() / (1024 * 1024));
            callbackContext.success(freeDiskSpaceInM);
            return true;
        } else if ("exitApp".equals(action)) {
            // Kills this process by its own pid, with System.exit as a second termination call.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return true;
        }
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Registered on the activity, so trim events arrive for the activity's lifetime. The
        // anonymous class captures the webView parameter to reach the page.
        cordova.getActivity().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                switch (level) {
                    // Only these two levels reach the page. Every other level, including
                    // background trims, falls through with no action.
                    case TRIM_MEMORY_RUNNING_LOW:
                    case TRIM_MEMORY_RUNNING_CRITICAL:
                        webView.loadUrl("javascript:ramWarning()");
                        break;
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onLowMemory() {

            }
        });
    }
}
