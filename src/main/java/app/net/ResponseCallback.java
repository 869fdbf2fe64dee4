/*
 * Receives a reply's data and code; overriding isEnabled to return false silences network errors
 * for that request.
 */
package app.net;

import com.alibaba.fastjson.JSONObject;

public abstract class ResponseCallback {

    public boolean isEnabled(){
        return true;
    }

    public abstract void onResult(JSONObject data, int code);
}
