/*
 * Receives the outcome of AuthorizationUtils.requestPermission: the permissions are granted, they
 * are refused without a prompt below API 23, or they are still not granted after the user was
 * prompted.
 */
package com.iflytek.musicexam.plugin.authorization;

import android.support.annotation.NonNull;

public interface AuthorizationListener {

    /**
     * 已经授予该权限
     */
    void onGranted(@NonNull String[] permissions);


    /**
     * 拒绝授予该权限
     */
    void onDenied(@NonNull String[] permissions);

    /**
     * 向用户申请权限后，权限未被授予
     */
    void onHasDenied();
}
