/*
 * Fetches content over HTTP in three ways: queued large downloads through a shared
 * ThinDownloadManager, a streaming download to a file, and reading a whole page as UTF-8 text. All
 * three pass their headers through buildHeaders, which fills in a default User-Agent, asks for
 * uncompressed responses and copies the WebView cookie for the URL, so requests carry the cookies
 * a WebView has stored. Logged request details leave out the Cookie header.
 */
package com.valretro.common.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.thindownload.DefaultRetryPolicy;
import com.valretro.thindownload.DownloadRequest;
import com.valretro.thindownload.DownloadStatusListenerV1;
import com.valretro.thindownload.ThinDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {
    private static final String TAG="f";

    //下载管理器
    public static final ThinDownloadManager downloader = new ThinDownloadManager();

    /**
     * 构建请求头，供外部自由调用
     */
    public static Map<String, String> buildHeaders(String url, Map<String, String> headers) {
        // A null map is replaced by a new one; a map the caller passes is changed in place and
        // returned.
        if (headers == null) {
            headers=new HashMap<>();
        }

        //未指定时使用安卓手机的ua
        if (!headers.containsKey("User-Agent")) {
            // A caller-supplied User-Agent is kept; otherwise a fixed mobile browser string is
            // used.
            headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36");
        }

        //不接受压缩编码
        headers.put("Accept-Encoding", "identity");

        //cookie头，从WebView的CookieManager中取
        String cookie = CookieManager.getInstance().getCookie(url);
        // No Cookie header is added when CookieManager holds none for this URL.
        if (!StringUtils.isEmpty(cookie)) {
            headers.put("Cookie", cookie);
        }

        return headers;
    }

    /**
     * 下载一个大文件。下载完成后会调用DownloadListener回调
     */
    public static int download(final Context context, final String url, Map<String,String> headers, final String targetPath,
                                final boolean cleanFileIfBefore, final boolean removeFileWhenFail, final DownloadListener listener) {
        // Queues the download and returns the manager's id for it; results arrive through
        // listener, which must be non-null.
        final File file=new File(targetPath);
        if (cleanFileIfBefore && file.exists()) {
            file.delete();
        }
        Uri uri=ContentUtils.toUri(url);
        Uri destinationUri=ContentUtils.toUri(file.getAbsolutePath());
        DownloadRequest request = new DownloadRequest(uri);
        // The request is set to remove the destination on failure regardless of
        // removeFileWhenFail, which adds its own delete in onDownloadFailed.
        request.setDeleteDestinationFileOnFailure(true);
        request.setRetryPolicy(new DefaultRetryPolicy());

        request.setDestinationURI(destinationUri);

        //设置请求头
        headers=buildHeaders(url, headers);
        for (String key : headers.keySet()) {
            request.addCustomHeader(key, headers.get(key));
        }

        // 设置下载优先级
        request.setPriority(DownloadRequest.Priority.HIGH);

        //设置下载状态回调
        request.setDownloadContext(context);
        request.setStatusListener(new DownloadStatusListenerV1() {
            /**
             * @param totalBytes 总字节数
             * @param downloadedBytes 已下载字节数
             * @param progress 已下载百分比
             */
            @Override
            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                listener.onProgress(totalBytes, downloadedBytes, progress);
            }

            @Override
            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                if (removeFileWhenFail && file.exists()) {
                    file.delete();
                }
                Log.d(TAG, "下载失败: code = " + errorCode + ", msg = " + errorMessage);
                listener.onFailure(errorCode, errorMessage);
            }

            @Override
            public void onDownloadComplete(DownloadRequest downloadRequest) {
                listener.onSuccess(downloadRequest);
                Log.d(TAG, "下载成功");
            }
        });

        int downloadId=downloader.add(request);
        // onStart is called only after the request is already queued.
        listener.onStart();

        //打印下载参数，不含cookie
        Map<String, String> loggedHeaders = new HashMap<>(headers);
        // The copy is logged so the cookie stays out of the log while the request still sends it.
        loggedHeaders.remove("Cookie");
        JSONObject json=new JSONObject();
        json.put("url", url);
        json.put("header", loggedHeaders);
        json.put("targetPath", targetPath);
        Log.d(TAG, "下载文件: \n"+ JSON.toJSONString(json, true));

        return downloadId;
    }

    public interface DownloadListener {
        public void onSuccess(DownloadRequest downloadRequest);

        public void onFailure(int errorCode, String errorMessage);

        //开始下载时回调
        public void onStart();

        /**
         * @param totalBytes 总字节数
         * @param downloadedBytes 已下载字节数
         * @param progress 已下载百分比
         */
        public void onProgress(long totalBytes, long downloadedBytes, int progress);
    }

    /**
     * 下载一个小文件，内存固定消耗。每读取一块数据回调一次读取的字节数
     */
    public static void downloadFile(String url, Map<String,String> headers, String targetPath, final Callback<Long> progress) throws IOException {
        //url请求连接
        URL httpUrl = new URL(url);

        //打开连接
        HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();

        // Connect and read each time out after 15 000 ms.
        conn.setConnectTimeout(15*1000);
        conn.setReadTimeout(15*1000);

        //设置请求头
        headers=buildHeaders(url, headers);
        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }

        //打印请求参数，不含cookie
        Map<String, String> loggedHeaders = new HashMap<>(headers);
        loggedHeaders.remove("Cookie");
        JSONObject json=new JSONObject();
        json.put("url", httpUrl);
        json.put("header", loggedHeaders);
        json.put("targetPath", targetPath);
        // Logged before connecting, so the line appears even when the connection fails.
        Log.d(TAG, "下载文件: \n"+ JSON.toJSONString(json, true));

        //连接
        conn.connect();

        //得到输入流
        InputStream inputStream = null;
        FileOutputStream fos = null;

        try {
            inputStream = conn.getInputStream();

            //1M的读取缓冲区
            byte[] bs = new byte[1024*1024];

            //存放数据的长度, 每次存放在bs字节数组的长度
            int length = -1;
            //写入目标文件
            fos = new FileOutputStream(targetPath);

            // Reads up to 1 MiB at a time, so memory stays at one buffer whatever the file size.
            while ((length = inputStream.read(bs)) != -1) {
                //把数据写入到指定的本地文件, 0表示从第一个开始读, len表示的是读取到的数据长度
                fos.write(bs, 0, length);
                // progress gets each chunk's size, not a running total: reads of 1048576 then 2000
                // bytes call it with 1048576 and then 2000, and the caller sums them.
                if (progress != null) {
                    progress.accept((long)length);
                }
            }

            fos.flush();

            Log.d(TAG, "下载文件成功: "+ url);
        } finally {
            // Both streams are closed even when reading or writing throws; a partly written file
            // stays at targetPath.
            if (inputStream != null) {
                inputStream.close();
            }

            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Result of fetchText: the decoded body and the URL the connection ended on.
     */
    public static class HttpResponse {
        public String content;//内容
        public String url;//最终真实url(跟随重定向后)
    }

    /**
     * 获取一个页面的文本内容。指定的headers可以为null
     * @return 页面内容及最终url
     */
    public static HttpResponse fetchText(String url, Map<String,String> headers) throws IOException {
        // The whole response is held in memory, so page size is bounded by the available heap.
        InputStream inputStream = null;

        try
        {
            /* 得到HTTP连接 */
            HttpURLConnection con = (HttpURLConnection)new URL(url.trim()).openConnection();

            /* 设置请求参数 */
            con.setConnectTimeout(15 * 1000);
            con.setReadTimeout(15 * 1000);

            //设置请求头
            headers=buildHeaders(url, headers);
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.get(key));
            }

            //连接
            con.connect();

            //取得输入流
            inputStream = con.getInputStream();

            //读取全部字节
            byte[] ret = readBytes(inputStream);

            //返回
            String content = new String(ret,"utf-8");
            HttpResponse res=new HttpResponse();
            res.content=content;
            // getURL reflects any redirects the connection followed, so it can differ from the
            // requested url.
            res.url=con.getURL().toString();
            return res;
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * 从流中读取所有字节
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        //1M的读取缓冲区
        byte[] bs = new byte[1024*1024];

        //存放数据的长度, 每次存放在bs字节数组的长度
        int length = -1;
        // Bytes build up in memory until the stream ends; closing a ByteArrayOutputStream has no
        // effect, so toByteArray still works after it.
        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
        while ((length = inputStream.read(bs)) != -1) {
            outStr.write(bs, 0, length);
        }
        outStr.close();
        return outStr.toByteArray();
    }

}
