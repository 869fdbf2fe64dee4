/*
 * Collects the media a page's script reports and passes it, grouped, to the callback that waits on
 * the web view. The script calls onMediaExtract with JSON holding video, image and audio arrays.
 * On the UI thread the bridge closes the extract dialog, sorts the videos by height and appends
 * the video and audio requests the request monitor recorded. It then drops repeated urls and hands
 * a {video, img, audio} object to extractCallback once. Both methods use the extractDialog and
 * extractCallback fields that CommonWebView holds.
 */
package com.valretro.common.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.common.util.UiUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MediaBridge {

    private CommonWebView webView;

    public MediaBridge(CommonWebView webView){
        this.webView = webView;
    }

    /**
     * Builds a new array that keeps the first item for each url and drops later ones, in input
     * order; the input is not changed. For urls [a, b, a] the result holds the items for a and b.
     * Items with no url share one key, so only the first of them is kept.
     */
    private JSONArray dedupeByUrl(JSONArray srcList){
        JSONArray targetList = new JSONArray();
        Set<String> urlSet = new HashSet<>();

        for(int i = 0; i < srcList.size(); i++){
            JSONObject item = srcList.getJSONObject(i);
            String url = item.getString("url");
            if(urlSet.contains(url)){
                continue;
            }
            targetList.add(item);
            urlSet.add(url);
        }

        return targetList;
    }

    @JavascriptInterface
    public void back(){

        // Methods marked @JavascriptInterface run on a WebView background thread, so the close is
        // posted to the UI thread before the handler touches views.
        UiUtils.runOnUiThread((Activity) webView.getContext(), new UiUtils.UiAction() {
            @Override
            public void run() {
                webView.getWebViewHandler().onClose();
            }
        });
    }

    @JavascriptInterface
    public void onMediaExtract(String json){

        UiUtils.runOnUiThread((Activity) webView.getContext(), new UiUtils.UiAction() {
            @Override
            public void run() {

                //1. 关闭媒体解析弹窗
                if(webView.extractDialog != null && webView.extractDialog.isShowing()){
                    DialogUtil.dismissSafely(webView.extractDialog);
                    webView.extractDialog = null;
                }

                try {

                    // An empty payload returns here, after the dialog is closed and without
                    // calling extractCallback, which stays set.
                    if(StringUtils.isEmpty(json)){
                        return;
                    }

                    //2. 解析JS脚本提取到的媒体资源
                    JSONObject result = JSONObject.parseObject(json);
                    // getJSONArray returns null for a missing key; a null array throws at its
                    // first use, and control goes to the catch below.
                    JSONArray videoArray = result.getJSONArray("videoArray");
                    JSONArray imageArray = result.getJSONArray("imageArray");
                    JSONArray audioArray = result.getJSONArray("audioArray");

                    //2.1 根据视频清晰度对视频结果排序
                    if(!videoArray.isEmpty()) {
                        // Sorts by height parsed from quality, highest first, so "1080p" (1080)
                        // comes before "720P" (lowercased to 720p, then 720). A null quality next
                        // to a set one throws on toLowerCase and also counts as lowest.
                        videoArray.sort((item1, item2) -> {
                            JSONObject video1 = (JSONObject) item1;
                            JSONObject video2 = (JSONObject) item2;
                            String quality1 = video1.getString("quality");
                            String quality2 = video2.getString("quality");

                            if (StringUtils.isEmpty(quality1) && StringUtils.isEmpty(quality2)) {
                                return 0;
                            }

                            Integer height1;
                            Integer height2;

                            // A quality that does not parse counts as the lowest, so two of
                            // them compare equal whichever comes first.
                            try {
                                height1 = Integer.parseInt(quality1.toLowerCase().replace("p", ""));
                            }catch (Exception e){
                                height1 = Integer.MIN_VALUE;
                            }

                            try {
                                height2 = Integer.parseInt(quality2.toLowerCase().replace("p", ""));
                            }catch (Exception e){
                                height2 = Integer.MIN_VALUE;
                            }

                            if(height1 > height2){
                                return -1;
                            }else if(height1 < height2){
                                return 1;
                            }

                            return 0;
                        });
                    }

                    //3. 获取媒体请求监控的结果
                    Map<String, List<RequestInfo>> monitorResult = webView.getRequestMonitor().getGroupedRequests();
                    //3.1 追加视频媒体资源请求
                    for(RequestInfo req : monitorResult.get(RequestMonitor.VIDEO)){
                        // Each RequestInfo goes through a JSON string and back so it joins the
                        // array as a JSONObject, like the script's items. These come after the
                        // sorted script videos, so a script item wins over a monitored one with
                        // the same url.
                        videoArray.add(JSONObject.parseObject(JSONObject.toJSONString(req)));
                    }
                    //3.2 追加音频媒体资源
                    for(RequestInfo req : monitorResult.get(RequestMonitor.AUDIO)){
                        audioArray.add(JSONObject.parseObject(JSONObject.toJSONString(req)));
                    }

                    //4. 视频、音频、图片资源去重
                    dedupeByUrl(videoArray);
                    dedupeByUrl(audioArray);
                    dedupeByUrl(imageArray);

                    //5. 资源分类返回
                    JSONObject targetObj = new JSONObject();
                    // The arrays sent out are the deduplicated copies returned here; img holds the
                    // script's images only, since the monitor adds just video and audio.
                    targetObj.put("video", dedupeByUrl(videoArray));
                    targetObj.put("img", dedupeByUrl(imageArray));
                    targetObj.put("audio", dedupeByUrl(audioArray));

                    //6. 如果回调还未调用，则返回结果给JS脚本，只回调一次
                    if(webView.extractCallback != null) {
                        webView.extractCallback.accept(targetObj);
                        webView.extractCallback = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // The waiting callback gets null, as for a failed request, so it does not wait
                    // forever.
                    if(webView.extractCallback != null) {
                        webView.extractCallback.accept(null);
                        webView.extractCallback = null;
                    }
                }
            }
        });
    }

}
