package com.valretro.common.activity;

import android.content.Intent;

/**
 * Activity 结果回调抽象类
 */
public abstract class ActivityResultCallback {
    /**
     * 处理 Activity 返回结果
     *
     * @param data 返回的 Intent 数据
     */
    public abstract void onResult(Intent data);

    /**
     * 处理 Activity 返回错误
     *
     * @param resultCode 错误码
     */
    public void onError(int resultCode) {
    }
}
