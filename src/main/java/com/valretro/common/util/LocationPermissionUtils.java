/*
 * Requests coarse and fine location together through BaseActivity.checkPermissions, which reports
 * the outcome to the Boolean callback.
 */
package com.valretro.common.util;

import android.Manifest;

import com.valretro.common.activity.BaseActivity;

/**
 * 申请位置权限的工具类
 */
public class LocationPermissionUtils {

    public static void requestLocationPermission(BaseActivity act, Callback<Boolean> cb) {
        act.checkPermissions(cb, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
