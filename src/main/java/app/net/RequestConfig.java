package app.net;

import com.alibaba.fastjson.JSON;

/**
 * Per-request options read by ApiClient. toString returns the public fields as a JSON string.
 */
public class RequestConfig {

    /**
     * 加载窗口提示文字
     */
    public String message;

    /**
     * 是否显示加载窗口
     */
    public boolean showLoading = false;

    /**
     * 自定义处理业务错误
     * 如果此值为 TRUE, 则500/400/401以外的业务异常走自定义回调流程, 不触发全局错误处理
     * 如果为 FALSE, 则将触发全局错误处理
     */
    public boolean handleCustom = false;


    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
