package app.net;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/**
 * Global strategy for request failures: a single static instance, ToastErrorHandler by default,
 * receives the network and status-code errors that ApiClient routes to it.
 */
public abstract class ErrorHandler {

    private static ErrorHandler instance = new ToastErrorHandler();

    public static ErrorHandler getInstance() {
        return instance;
    }

    /**
     * Passing null is ignored, so the previous handler stays in place.
     */
    public static void setInstance(ErrorHandler handler) {
        if (handler != null) {
            instance = handler;
        }
    }

    /**
     * 网络异常处理
     */
    public abstract void onNetworkError(Context context, Throwable throwable);

    /**
     * 其他非200状态码统一处理
     */
    public abstract void onError(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message);

    /**
     * 系统异常
     */
    public abstract void onSystemError(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message);

    /**
     * 参数异常
     */
    public abstract void onParamError(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message);

    /**
     * 未登录
     */
    public abstract void onUnauthorized(Context context, RequestConfig config, ResponseCallback callback, JSONObject data, int code, String message);

}
