/*
 * Parses the text of an M3U8 playlist into playlist fields and a list of FileInfo entries; it is
 * also saved and read back as JSON. load(String) fetches a URL through HttpUtil and passes the
 * response's URL and body to load(String, String), which scans line by line. Tag lines set
 * playlist fields or fill a pending attribute map, and each URI line becomes a FileInfo carrying
 * the attributes gathered since the previous URI. Fields are only ever set, so loading twice
 * appends to fileInfos and keeps earlier values.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class M3U8Info implements Serializable {

    private static final String TAG = M3U8Info.class.getSimpleName();
    /**
     * Whole value after the colon of #EXT-X-TARGETDURATION, e.g. "#EXT-X-TARGETDURATION:10" gives
     * 10.
     */
    public long EXT_X_TARGETDURATION = 0;// 最大分段时长
    public boolean EXT_X_ENDLIST = false;// 是否是结束
    public String EXT_X_MEDIA_SEQUENCE;// 内容序号
    public boolean isMaster = false;// 是否是主播放列表
    // 加密信息
    public boolean isEncrypted = false;
    public String encryptedMETHOD;// AES-128
    public String encryptedURI;
    public String encryptedIV;// 0xD2559F391BBB32641AC39E12F0021D27

    /**
     * Kept in playlist order: variant streams for a master playlist, segments otherwise.
     */
    public List<FileInfo> fileInfos = new LinkedList<FileInfo>();

    @JSONField(serialize = false)
    public boolean isLive() {
        // Live means no end tag and a media sequence that is present and not "0": sequence "120"
        // without #EXT-X-ENDLIST is live, but sequence "0" is not.
        return !EXT_X_ENDLIST && !StringUtils.isEmpty(EXT_X_MEDIA_SEQUENCE) && !EXT_X_MEDIA_SEQUENCE.equals("0");
    }

    @JSONField(serialize = false)
    public FileInfo getHighestResolution() {
        try {
            FileInfo result = fileInfos.get(0);
            int maxWidth = 0;
            for (FileInfo fileInfo : fileInfos) {
                String resolution = fileInfo.getResolution();
                if (StringUtils.isEmpty(resolution)) {
                    continue;
                }
                String[] sizeParts = resolution.split("x");
                if (sizeParts.length != 2) {
                    continue;
                }
                int width = Integer.parseInt(sizeParts[0]);
                if (maxWidth <= 0 || width > maxWidth) {
                    maxWidth = width;
                    result = fileInfo;
                }
            }
            Log.d(TAG, "自动选择最高分辨率:" + result.url + ", 宽度为" + maxWidth + "P");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return fileInfos.get(fileInfos.size() - 1);
        }
    }

    @JSONField(serialize = false)
    public void load(String url) throws IOException {
        HttpUtil.HttpResponse result = HttpUtil.fetchText(url, null);
        Log.d("aa", result.content);
        // Relative URIs in the body are resolved against result.url rather than the URL that was
        // requested.
        load(result.url, result.content);
    }

    @JSONField(serialize = false)
    public void load(String playlistUrl, String content) {
        Log.d(TAG, "加载m3u8内容:" + content);
        Map<String, String> attrMap = new HashMap<String, String>();
        // Each line is trimmed before use, so CRLF endings and blank lines cause no problems.
        String[] lines = content.split("\n", -1);

        // Recomputed at every #EXT-X-KEY after the first; while it is true, URI lines are dropped,
        // and a later key equal to the first again lets entries resume.
        boolean isEncryptInfoDifferent = false;
        for (String line : lines) {
            line = line.trim();
            if (StringUtils.isEmpty(line)) {
                continue;
            }

            if (line.startsWith("#")) {
                // Tags are matched by upper-cased prefix, and each check runs on its own, so a
                // line is tested against every tag.
                if (line.toUpperCase().startsWith("#EXT-X-TARGETDURATION")) {// 加载最大分段时长
                    String[] parts = line.split(":");
                    EXT_X_TARGETDURATION = Long.parseLong(parts[1]);
                }
                if (line.toUpperCase().startsWith("#EXT-X-MEDIA-SEQUENCE")) {// 加载序号
                    String[] parts = line.split(":");
                    EXT_X_MEDIA_SEQUENCE = parts[1].trim();
                }
                if (line.toUpperCase().startsWith("#EXTINF")) {// 加载当前段的时间
                    String[] parts = line.split(":");
                    // "#EXTINF:9.009,Title" stores Duration "9.009" in the pending map for the
                    // next URI.
                    String[] durationParts = parts[1].split(",");
                    attrMap.put("Duration", durationParts[0]);
                }
                if (line.toUpperCase().startsWith("#EXT-X-ENDLIST")) {// 列表结束
                    EXT_X_ENDLIST = true;
                }
                if (line.toUpperCase().startsWith("#EXT-X-STREAM-INF")) {// 主播放列表属性
                    // #EXT-X-STREAM-INF:PROGRAM-ID=1, BANDWIDTH=2240000, RESOLUTION=854x480, CODECS="avc1.77.30, mp4a.40.2"
                    this.isMaster = true;
                    // With the prefix and quotes removed, the line is split on commas and keys are
                    // upper-cased, giving RESOLUTION=854x480. A comma inside CODECS leaves a piece
                    // like " mp4a.40.2" with no "=", which is skipped, so CODECS keeps only the
                    // first codec.
                    line = line.replace("#EXT-X-STREAM-INF:", "");
                    line = line.replace("\"", "");
                    String[] splits = line.trim().split(",", -1);
                    for (String s : splits) {
                        int index = s.indexOf("=");
                        if (index < 0) {
                            continue;
                        }
                        String k = s.substring(0, index).trim().toUpperCase();
                        String v = s.substring(index + 1).trim();
                        attrMap.put(k, v);
                    }
                }
                if (line.toUpperCase().startsWith("#EXT-X-KEY")) {// 密钥属性
                    // #EXT-X-KEY:METHOD=AES-128,URI="..."
                    line = line.replace("#EXT-X-KEY:", "");
                    line = line.replace("\"", "");
                    String[] splits = line.trim().split(",", -1);

                    String method = null, uri = null, iv = null;
                    for (String s : splits) {
                        int index = s.indexOf("=");
                        if (index < 0) {
                            continue;
                        }
                        String k = s.substring(0, index).trim().toUpperCase();
                        String v = s.substring(index + 1).trim();
                        switch (k) {
                            case "METHOD": {
                                method = v;
                                break;
                            }
                            case "URI": {
                                // The key URI is made absolute against the playlist URL, just as
                                // segment and variant URIs are.
                                uri = M3u8Utils.resolveUrl(playlistUrl, v);
                                break;
                            }
                            case "IV": {
                                iv = v;
                                break;
                            }
                        }
                    }
                    // The first key tag fills the fields, but a NONE method clears them again, so
                    // the playlist counts as unencrypted. The check is on encryptedMETHOD being
                    // empty, so after a NONE the next key tag is treated as the first.
                    if (StringUtils.isEmpty(encryptedMETHOD)) {// 第一次为加密赋值
                        this.encryptedMETHOD = method;
                        this.encryptedURI = uri;
                        this.encryptedIV = iv;

                        this.isEncrypted = true;
                        if ("none".equals(method) || "NONE".equals(method)) {// 有NONE
                            this.encryptedMETHOD = null;
                            this.encryptedURI = null;
                            this.encryptedIV = null;
                            this.isEncrypted = false;
                        }
                    } else {// 出现两次不同则无法处理
                        isEncryptInfoDifferent =
                                !StringUtils.equalsNullable(encryptedMETHOD, method)
                                        || !StringUtils.equalsNullable(encryptedURI, uri)
                                        || !StringUtils.equalsNullable(encryptedIV, iv);
                    }
                }
            } else if (!isEncryptInfoDifferent) {
                // The pending map goes to this entry and a fresh one is started, so each entry
                // holds only the tags seen since the previous URI.
                FileInfo fileInfo = new FileInfo();
                fileInfo.attributes = attrMap;
                fileInfo.url = M3u8Utils.resolveUrl(playlistUrl, line);
                fileInfos.add(fileInfo);

                attrMap = new HashMap<String, String>();
            }
        }

        Log.d(TAG, JSON.toJSONString(this, true));
    }

    public static class FileInfo implements Serializable {
        public String url;
        public Map<String, String> attributes = new HashMap<String, String>();

        /**
         * From the #EXTINF tag; 0 when the entry has none, as a master playlist variant would.
         */
        public double getDuration() {
            String duration = attributes.get("Duration");
            if (StringUtils.isEmpty(duration)) {
                return 0;
            }
            return Double.parseDouble(duration);
        }

        /**
         * From #EXT-X-STREAM-INF; null for plain segments.
         */
        public String getResolution() {
            return attributes.get("RESOLUTION");
        }

        /**
         * transient keeps this local file out of Java serialization.
         */
        public transient File file;
    }
}
