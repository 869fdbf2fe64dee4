/*
 * Sends JSON requests carrying a timestamp and an MD5 sign, optionally behind a loading dialog,
 * and routes each reply. request changes the caller's params, signs a copy that also carries a
 * fixed key, logs the call and hands it to NetUtils. Replies reach handleResponse or handleError
 * only while the calling activity is alive and not destroyed. handleResponse first dismisses that
 * request's own dialog, then gives code 200 to the ResponseCallback and codes 400, 401 and 500 to
 * the shared ErrorHandler. Any other code goes to ErrorHandler.onError, unless
 * RequestConfig.handleCustom lets the callback take it.
 */
package app.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.LogUtils;
import com.valretro.common.util.NetUtils;
import com.valretro.common.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;

public class ApiClient {

    private static final String TAG = "a.b.b.h.e";

    /**
     * The last loading dialog shown by this client. Each request's callbacks keep their own.
     */
    private Dialog loadingDialog;

    /**
     * On a network failure, ResponseCallback.onResult is never called; only the global
     * ErrorHandler hears of it, and only if the callback exists and is enabled.
     */
    protected final void handleError(
            Context context,
            Dialog dialog,
            RequestConfig config,
            Throwable throwable,
            ResponseCallback callback) {

        if (config.showLoading && dialog != null) {
            DialogUtil.dismissSafely(dialog);
        }

        // A null or disabled callback makes the failure silent apart from dismissing the dialog.
        if (callback == null || !callback.isEnabled()) {
            return;
        }

        ErrorHandler.getInstance().onNetworkError(context, throwable);
    }

    protected final void handleResponse(
            Context context,
            Dialog dialog,
            RequestConfig config,
            JSONObject response,
            ResponseCallback callback) {

        if (config.showLoading && dialog != null) {
            DialogUtil.dismissSafely(dialog);
        }

        // getIntValue yields 0 when code is absent, so such a reply falls through to the
        // custom-code branch.
        int code = response.getIntValue("code");
        String msg = response.getString("msg");
        // data may be null when the reply lacks it, and callbacks then receive null.
        JSONObject data = response.getJSONObject("data");

        // For 200 the callback gets data with the code; 400, 401 and 500 never reach the callback
        // from here.
        if (code == 200) {
            if (callback == null) {
                return;
            }
        } else if (code == 500) {
            ErrorHandler.getInstance().onSystemError(context, config, callback, data, code, msg);
            return;
        } else if (code == 400) {
            ErrorHandler.getInstance().onParamError(context, config, callback, data, code, msg);
            return;
        } else if (code == 401) {
            ErrorHandler.getInstance().onUnauthorized(context, config, callback, data, code, msg);
            return;
        } else {
            // For an unlisted code such as 403, handleCustom false sends it to onError, while true
            // calls callback.onResult(data, 403).
            if (config.handleCustom == false) {
                ErrorHandler.getInstance().onError(context, config, callback, data, code, msg);
                return;
            }
            if (callback == null) {
                return;
            }
        }
        callback.onResult(data, code);
    }

    /**
     * Adds timestamp and sign to params in place, so the caller's object is changed.
     */
    public void request(final Activity activity, final String api,
                        JSONObject params, final RequestConfig config, final ResponseCallback callback) {
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);

        // build param
        params.put("timestamp", System.currentTimeMillis());
        // Signing uses a serialize-and-parse copy, so the key entry is hashed but never added to
        // the params that are sent.
        JSONObject signMap = JSON.parseObject(params.toJSONString());
        signMap.put("key", "YOUR_SIGN_KEY");

        // 将JSON字符串去除换行、空格和引号后按字符排序, 再做摘要得sign
        String json = signMap.toJSONString().replace("\n", "").replace(" ", "").replace("\"", "");
        // Sorting the characters makes the sign independent of field order. With the key left
        // aside, a map serialized as {b:2,a:1} becomes ",12::ab{}" before hashing.
        char[] chars = json.toCharArray();
        Arrays.sort(chars);
        json = new String(chars);
        String sign = StringUtils.md5(json);
        // The sign is added after hashing, so it is not part of its own input.
        params.put("sign", sign);


        // log
        JSONObject log = new JSONObject();
        log.put("url", api);
        log.put("param", params);
        Log.d(TAG, "发起请求:\n" + JSON.toJSONString(log, true));

        // The field is overwritten by each request, but the dialog is also captured in a final
        // local, so each reply dismisses the dialog of its own request.
        if (config.showLoading) {
            // The cancel listener does nothing, so cancelling the dialog does not stop the
            // request.
            loadingDialog = DialogUtil.createLoadingDialog(activity, config.message, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            DialogUtil.showDialogSafely(loadingDialog);
        }
        // Null when no loading dialog is requested, which the handlers check before dismissing.
        final Dialog dialog = config.showLoading ? loadingDialog : null;

        // NetUtils takes an org.json object, so the fastjson params are parsed again in that form.
        org.json.JSONObject jsonObject = null;
        try {
            jsonObject = new org.json.JSONObject(params.toJSONString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetUtils.requestJson(activity, api, jsonObject, new NetUtils.RequestCallback() {
            @Override
            public void onError(String resp, Throwable throwable) {
                // A collected or destroyed activity drops the reply entirely, including the dialog
                // dismissal.
                Activity a = activityRef.get();
                if (a != null && !a.isDestroyed()) {
                    handleError(a, dialog, config, throwable, callback);
                }
            }

            @Override
            public void onSuccess(String str) {
                Activity a = activityRef.get();
                if (a != null && !a.isDestroyed()) {
                    JSONObject result = JSON.parseObject(str);
                    LogUtils.logDebug(TAG, "请求响应:\n" + JSON.toJSONString(result, true));
                    handleResponse(a, dialog, config, result, callback);
                }
            }
        });
    }

}
