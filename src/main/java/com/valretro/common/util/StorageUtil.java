package com.valretro.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * App version, storage folders and the app's own preferences. The folder getters return the File
 * without creating it; callers mkdirs where they need.
 */
public class StorageUtil {

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return 0;
        }
        // getLongVersionCode exists from API 28; minSdk is 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The app-specific folder. It is the same as getAppSpecificDir, so the file manager, which lists
     * this and getExternalDir, never lists one folder twice and shows every download location.
     */
    public static File getInternalDir(Context context, String type) {
        return getAppSpecificDir(context, type);
    }

    /**
     * Where a download to the "Downloads" location really goes: the shared public folder.
     */
    public static File getExternalDir(Context context, String type) {
        return getPublicDir(context, type);
    }

    /**
     * The shared public folder of that type, e.g. /storage/emulated/0/Download.
     */
    public static File getPublicDir(Context context, String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * The app folder on a removable card, or null when no card is mounted. Index 0 of
     * getExternalFilesDirs is the primary storage, so the search starts at 1.
     */
    public static File getSdCardDir(Context context, String type) {
        File[] dirs = context.getExternalFilesDirs(type);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                return dirs[i];
            }
        }
        return null;
    }

    /**
     * The app's own external folder: on the card when there is one, else on primary storage.
     */
    public static File getAppSpecificDir(Context context, String type) {
        File sdCardDir = getSdCardDir(context, type);
        if (sdCardDir != null) {
            return sdCardDir;
        }
        return context.getExternalFilesDir(type);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    // The app's default preferences file.
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
