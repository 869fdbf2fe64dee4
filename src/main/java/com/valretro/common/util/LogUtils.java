package com.valretro.common.util;

import android.util.Log;

/**
 * 输出日志的工具类
 */
public class LogUtils {

    /**
     * 输出错误日志
     *
     * @param tag 日志tag
     * @param msg 日志信息
     */
    public static void logError(String tag, String msg) {
        // Splits long messages into 2048-character entries so logcat does not cut them. For
        // example, 5000 chars log as 2048, 2048 and 904.
        while (msg.length() > 2048) {
            String line = msg.substring(0, 2048);
            Log.e(tag, line);
            msg = msg.substring(2048);
        }
        Log.e(tag, msg);
    }

    /**
     * 输出DEBUG日志
     *
     * @param tag 日志tag
     * @param msg 日志信息
     */
    public static void logDebug(String tag, String msg) {
        while (msg.length() > 2048) {
            String line = msg.substring(0, 2048);
            Log.d(tag, line);
            msg = msg.substring(2048);
        }
        Log.d(tag, msg);
    }
}
