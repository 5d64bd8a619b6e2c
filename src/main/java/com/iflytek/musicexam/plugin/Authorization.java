/*
 * Lets the page check and request runtime permissions and open the app's settings screen.
 * "checkAudioStatus" passes a permission list and a listener to
 * AuthorizationUtils.requestPermission, and the listener answers the page with a numeric status.
 * The system's permission result arrives through onRequestPermissionResult, which hands it to
 * AuthorizationUtils along with the activity.
 */
package com.iflytek.musicexam.plugin;

import android.Manifest;
import android.support.annotation.NonNull;

import com.iflytek.musicexam.plugin.authorization.AuthorizationListener;
import com.iflytek.musicexam.plugin.authorization.AuthorizationUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class Authorization extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if ("checkAudioStatus".equals(action)) {
            String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO};
            // Any arguments replace the default storage and audio pair entirely rather than adding
            // to it. With no arguments, the two defaults are requested.
            if (args.length() > 0) {
                perms = new String[args.length()];
            }
            for (int i = 0; i < args.length(); i++) {
                perms[i] = args.optString(i);
            }
            AuthorizationUtils.requestPermission(this, new AuthorizationListener() {
                @Override
                public void onGranted(@NonNull String[] permissions) {
                    // Status codes sent to the page are 3 from onGranted, 1 from onHasDenied and 0
                    // from onDenied. All three go through success, so the page reads a number
                    // instead of an error.
                    callbackContext.success(3);
                }

                @Override
                public void onHasDenied() {
                    callbackContext.success(1);
                }

                @Override
                public void onDenied(@NonNull String[] permissions) {
                    callbackContext.success(0);
                }
            }, perms);
            return true;
        } else if ("openSetting".equals(action)) {
            // This action sends no callback result to the page.
            AuthorizationUtils.gotoSetting(cordova.getContext());
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        AuthorizationUtils.onRequestPermissionResult(cordova.getActivity(), requestCode, permissions, grantResults);
    }
}
