/*
 * Serializable download request whose constructor presets a Referer header to the origin of the
 * referring page.
 */
package com.valretro.download.api;

import android.net.Uri;

import com.valretro.common.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class DownloadInfo implements Serializable {

    public String url;

    //请求头信息
    public Map<String, String> headers = new HashMap<>();

    //文件名
    public String fileName;

    //文件大小
    public long fileLength;

    //mime
    public String mimeType;

    //是否提交到并行下载队列
    public boolean parallel;

    public DownloadInfo(String refererUrl, String url){
        this.url = url;
        String referer;

        if(StringUtils.isEmpty(refererUrl)){
            referer = url;
        }else{
            referer = refererUrl;
        }

        try {
            Uri uri = Uri.parse(referer);
            int port = uri.getPort();
            String portStr = "";

            if(port > 0){
                portStr = ":" + port;
            }

            String domainRoot = uri.getScheme() + "://" + uri.getHost() + portStr;
            headers.put("Referer", domainRoot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
