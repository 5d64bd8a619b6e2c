/*
 * Checks and requests Android runtime permissions for a Cordova plugin, and reports the outcome to
 * one AuthorizationListener. requestPermission answers at once when the permissions are already
 * held or the system is older than API 23. Otherwise it asks Cordova to prompt the user and keeps
 * the listener in a static field. The plugin must pass the prompt result to
 * onRequestPermissionResult, which notifies and then clears that listener. Until that happens,
 * every new request is dropped.
 */
package com.iflytek.musicexam.plugin.authorization;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;

import org.apache.cordova.CordovaPlugin;

/**
 * Permission check and request helper for cordova plugins.
 */
public class AuthorizationUtils {

    public static final String TAG = AuthorizationUtils.class.getSimpleName();
    /**
     * Sent with the prompt and compared in onRequestPermissionResult; a result with any other code
     * is reported as not granted.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x00000040;

    /**
     * Listener of the one request in progress, or null when none is pending; being static, it is a
     * single slot shared by all callers.
     */
    private static AuthorizationListener mListener;

    private AuthorizationUtils() {
        //No Init
    }

    /**
     * 请求某个权限
     * <p>
     * 若已经获取该权限，则直接回调{@link AuthorizationListener#onGranted(String[])}
     * 若系统版本不支持运行时申请，则回调{@link AuthorizationListener#onDenied(String[])}
     * 否则向用户展示权限获取界面，结果在{@link #onRequestPermissionResult}中处理
     *
     * @param requestObj cordova plugin 对象
     * @param listener 权限申请回调接口
     * @param perms 需要申请的权限数组
     */
    public static void requestPermission(@NonNull CordovaPlugin requestObj, @NonNull AuthorizationListener listener, @NonNull String[] perms) {
        // 若已有其它的权限申请正在进行，忽略本次申请
        if (mListener != null) {
            // The dropped request gets no callback at all.
            return;
        }

        mListener = listener;

        // 先判断权限是否已授予
        if (hasPermission(requestObj.cordova.getContext(), perms)) {
            mListener.onGranted(perms);
            mListener = null;
            return;
        }

        // 判断API版本是否支持允许弹窗请求用户授权
        if (Build.VERSION.SDK_INT < 23) {
            mListener.onDenied(perms);
            mListener = null;
            return;
        }

        // 等待用户操作 【同意/拒绝】，结果由 onRequestPermissionResult 处理
        requestObj.cordova.requestPermissions(requestObj, PERMISSION_REQUEST_CODE, perms);
    }

    /**
     * 判断当前是否已拥有某一权限集合
     *
     * @param context 上下文
     * @param perms 需要检测的权限集合
     * @return 是否拥有该权限集合
     */
    private static boolean hasPermission(@NonNull Context context, @NonNull String... perms) {
        // An empty set counts as not held, so a request with no permissions goes on to the prompt
        // instead of reporting granted.
        if (perms.length == 0) {
            return false;
        }

        for (String perm : perms) {
            if (PermissionChecker.checkSelfPermission(context, perm) != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the array is non-empty and every entry is PERMISSION_GRANTED; an empty result
     * array counts as refused.
     */
    private static boolean isGranted(@NonNull int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 跳转到当前应用设置界面，让其手动设置权限
     */
    public static void gotoSetting(@NonNull Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * 处理权限申请结果
     */
    public static void onRequestPermissionResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // 申请结果与当前实际权限状态都需为已授予
        if (requestCode == PERMISSION_REQUEST_CODE && isGranted(grantResults) && hasPermission(context, permissions)) {
            if (mListener != null) {
                mListener.onGranted(permissions);
            }
        } else {
            if (mListener != null) {
                mListener.onHasDenied();
            }
        }

        // Cleared whatever the request code or outcome, which frees the slot for the next
        // requestPermission call.
        mListener = null;
    }
}
