/*
 * Default ErrorHandler that reports every failure as a short toast. Network errors also print
 * their stack trace. Codes 500, 400 and 401 show fixed texts rather than the server's message.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

public class ToastErrorHandler extends ErrorHandler {

    @Override
    public void onNetworkError(Context context, Throwable throwable) {
        throwable.printStackTrace();
        Toast.makeText(context, "请求失败稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message) {
        // Only this handler shows the server's message. The cast holds for calls from
        // ApiClient.request, which always passes an Activity.
        Toast.makeText((Activity) context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSystemError(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message) {
        // The server's message and data are ignored; the toast text is fixed.
        Toast.makeText(context, "系统异常请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onParamError(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message) {
        Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnauthorized(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message) {
        Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
    }

}
