/*
 * Sends API requests through ApiClient and adds the Google sign-in signature and signed data to
 * the body when the user is signed in. A static block registers one app-wide ErrorHandler, which
 * shows each kind of failure as a short toast.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.lib.auth.GoogleSignature;
import app.net.ApiClient;
import app.net.ErrorHandler;
import app.net.RequestConfig;
import app.net.ResponseCallback;

import com.alibaba.fastjson.JSONObject;

public class SignedRequest {

    static {
        // Runs once when the class is first loaded, so the handler is registered before the first
        // send.
        ErrorHandler.setInstance(new ErrorHandler() {
            @Override
            public void onNetworkError(Context context, Throwable e) {
                e.printStackTrace();
                // Network and system failures show fixed text; parameter, general and unauthorized
                // errors show the server message instead.
                Toast.makeText(context, "request failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onParamError(Context context, RequestConfig requestConfig, ResponseCallback callback, JSONObject entity, int statusCode, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Context context, RequestConfig requestConfig, ResponseCallback callback, JSONObject entity, int statusCode, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSystemError(Context context, RequestConfig requestConfig, ResponseCallback callback, JSONObject entity, int statusCode, String message) {
                Toast.makeText(context, "system exception", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUnauthorized(Context context, RequestConfig requestConfig, ResponseCallback callback, JSONObject entity, int statusCode, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void send(Activity activity, String api, JSONObject entity, RequestConfig config, ResponseCallback responseCallback) {
        // A null body becomes an empty object; a body that is passed in gets the puts below added
        // to it.
        JSONObject requestEntity = entity != null ? entity : new JSONObject();
        // When signed out, the request is sent without the signature fields.
        if (GoogleSignature.isSignedIn()) {
            requestEntity.put("googleSignature", GoogleSignature.getSignature());
            requestEntity.put("googleSignedData", GoogleSignature.getSignedData());
        }
        new ApiClient().request(activity, api, requestEntity, config, responseCallback);
    }
}
