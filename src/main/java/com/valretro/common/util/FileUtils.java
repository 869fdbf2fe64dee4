/*
 * File helpers: copy a file to a path or a content URI with a running byte count, delete a tree,
 * read an asset or a URI as UTF-8 text, and convert between extensions and MIME types. Both
 * conversions read the single static MIME_TYPES table, whose keys are lowercase extensions with
 * their leading dot. The copy methods report progress through Callback<Long> after each chunk they
 * write.
 */
package com.valretro.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class FileUtils {
    /**
     * Several extensions share one type, for example ".jpg" and ".jpeg", or ".xml", ".txt", ".sh"
     * and ".log", so a lookup from type back to extension is not unique.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put(".apk", "application/vnd.android.package-archive");
        MIME_TYPES.put(".pdf", "application/pdf");

        MIME_TYPES.put(".zip", "application/zip");
        MIME_TYPES.put(".rar", "application/x-rar-compressed");
        MIME_TYPES.put(".tar", "application/x-tar");
        MIME_TYPES.put(".gz", "application/x-gzip");
        MIME_TYPES.put(".jar", "application/java-archive");
        MIME_TYPES.put(".7z", "application/x-7z-compressed");
        MIME_TYPES.put(".dll", "application/x-msdownload");
        MIME_TYPES.put(".exe", "application/octet-stream");

        MIME_TYPES.put(".doc", "application/msword");
        MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put(".xls", "application/vnd.ms-excel");
        MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put(".ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");

        MIME_TYPES.put(".gif", "image/gif");
        MIME_TYPES.put(".jpg", "image/jpeg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
        MIME_TYPES.put(".png", "image/png");
        MIME_TYPES.put(".svg", "image/svg+xml");

        MIME_TYPES.put(".3gp", "video/3gpp");
        MIME_TYPES.put(".m3u", "audio/x-mpegurl");
        MIME_TYPES.put(".m3u8", "application/x-mpegurl");
        MIME_TYPES.put(".mp4", "video/mp4");
        MIME_TYPES.put(".mpeg", "video/mpeg");
        MIME_TYPES.put(".avi", "video/x-msvideo");
        MIME_TYPES.put(".ts", "video/mp2t");
        MIME_TYPES.put(".mkv", "video/x-matroska");
        MIME_TYPES.put(".webm", "video/webm");
        MIME_TYPES.put(".rmvb", "audio/x-pn-realaudio");
        MIME_TYPES.put(".flv", "video/x-flv");

        MIME_TYPES.put(".aac", "audio/aac");
        MIME_TYPES.put(".aacp", "audio/aacp");
        MIME_TYPES.put(".ogg", "audio/ogg");
        MIME_TYPES.put(".mp3", "audio/x-mpeg");
        MIME_TYPES.put(".flac", "audio/flac");
        MIME_TYPES.put(".wav", "audio/x-wav");
        MIME_TYPES.put(".wma", "audio/x-ms-wma");

        MIME_TYPES.put(".xml", "text/plain");
        MIME_TYPES.put(".html", "text/html");
        MIME_TYPES.put(".txt", "text/plain");
        MIME_TYPES.put(".sh", "text/plain");
        MIME_TYPES.put(".log", "text/plain");
        MIME_TYPES.put(".css", "text/css");
        MIME_TYPES.put(".js", "application/x-javascript");
        MIME_TYPES.put(".json", "application/json");
    }

    /**
     * copy 文件的核心方法
     *
     * @param sourceFilePath 源文件路径
     * @param targetFilePath 目标文件路径
     * @param override       目标文件存在时是否先删除
     * @param listener       进度回调
     * @throws IOException 抛出IO异常
     */
    public static void copyFile(String sourceFilePath, String targetFilePath, boolean override, Callback<Long> listener) throws IOException {
        File sourceFile = new File(sourceFilePath);
        File targetFile = new File(targetFilePath);
        // The override flag only decides whether the existing target is deleted first; opening a
        // FileOutputStream truncates an existing file in either case.
        if (targetFile.exists()) {
            if (override) {
                targetFile.delete();
            }
        } else {
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(targetFile);
            long count = 0;
            int n = 0;
            // The listener gets the running total, not the chunk size: a 307200-byte file read in
            // full 128 KB chunks reports 131072, 262144, then 307200.
            byte[] buff = new byte[1024 * 128];
            while (-1 != (n = inputStream.read(buff))) {
                outputStream.write(buff, 0, n);
                if (listener != null) {
                    count += n;
                    listener.accept(count);
                }
            }
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * 递归删除某个目录或文件
     *
     * @param fileOrDirectory 目录或文件
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a directory that is not empty; a
        // null listFiles result, from an I/O error or missing permission, just skips the
        // recursion.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * 根据mime类型获取扩展名
     *
     * @param mimeType mime类型
     * @return 扩展名，并非每个mime类型都有后缀，没有的话则返回null
     */
    public static String getExtensionForMime(String mimeType) {
        // Matches by substring in HashMap order, so a type shared by several keys returns
        // whichever comes first, and "audio/aacp" contains "audio/aac", so it may return ".aac"
        // instead of ".aacp".
        if (StringUtils.isEmpty(mimeType)) return null;
        for (String ext : MIME_TYPES.keySet()) {
            if (mimeType.toLowerCase().contains(MIME_TYPES.get(ext).toLowerCase())) {
                return ext;
            }
        }
        return null;
    }

    /**
     * 根据文件名获取mime类型
     *
     * @param fileName 文件名
     * @return mime类型，如果没有扩展名或扩展名未知，则返回通配类型（表示不限类型）
     */
    public static String getMimeType(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex < 0) {
            return "*/*";
        }
        String fileExtension = fileName.substring(dotIndex, fileName.length())
                .toLowerCase();
        String type = MIME_TYPES.get(fileExtension);
        if (type != null) return type;
        return "*/*";
    }

    /**
     * 读取assets文件夹下的文件内容
     *
     * @param fileName 文件名称
     * @return 文件内容
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(fileName);
            // The buffer is sized from available() and filled in one read, then decoded as UTF-8;
            // every failure, including a failed close, is rethrown unchecked, so callers see no
            // checked exception.
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            return new String(buffer, "utf-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

    }

    /**
     * Reads the content behind the uri as UTF-8 text, to the end of the stream, since a pipe or
     * remote source may report less than all of it as available.
     */
    public static String readUriText(Context context, Uri uri) throws IOException {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Unlike readAssetText, IOException reaches the caller here.
            return IOUtils.toString(in, "utf-8");
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static void copyFileToUri(Context context, File inputFile, Uri uri, Callback<Long> listener) throws IOException {
        ContentResolver cr = context.getContentResolver();
        OutputStream out = null;
        InputStream in = null;
        try {
            in = new FileInputStream(inputFile);
            out = cr.openOutputStream(uri);
            long count = 0;
            // Same loop as copyFile but with a 1 MB buffer: a 2621440-byte file reports 1048576,
            // 2097152, then 2621440.
            byte[] buffer = new byte[1024 * 1024];
            int readBytes;
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
                if (listener != null) {
                    count += readBytes;
                    listener.accept(count);
                }
            }
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }

            if (in != null) {
                in.close();
            }
        }
    }
}
