/*
 * Shows an editable form for a pending download and returns the edited DownloadInfo through a
 * callback. start stores the DownloadInfo and the callback in static fields and then launches the
 * screen. onCreate prefills the URL, name, size and headers from them, then fetches the URL's
 * response headers in the background to refine the name and size. ok validates the form, writes
 * into that same DownloadInfo, may re-read the content length to decide on parallel mode, and
 * calls the callback after finish. selectFile instead delivers a new DownloadInfo for a picked
 * local .m3u8 file, and onDestroy clears both statics.
 */
package app.download.ui;

import app.download.pro.LayoutIds;
import app.download.pro.ViewIds;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.Callback;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileUtils;
import com.valretro.common.util.FilePickerUtils;
import com.valretro.common.util.NetUtils;
import com.valretro.common.util.StringUtils;
import com.valretro.common.util.UiUtils;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.api.StorageLocation;

import java.util.HashMap;
import java.util.Map;

public class NewDownloadActivity extends ProxyDelegate {

    private EditText urlInput;
    private EditText fileNameInput;
    private EditText headersInput;
    private TextView headersPreview;
    private TextView sizeText;
    private TextView storageText;
    private Switch parallelSwitch;

    /**
     * Copied from the intent extras in onCreate. enableParallel also decides whether the switch is
     * set automatically and whether ok re-reads the content length.
     */
    private boolean enableLocalM3U8;
    private boolean enableParallel;

    /**
     * Static because only the two booleans travel in the intent. ok changes this object in place
     * before passing it to callback, and onDestroy nulls both fields, so every launch must go
     * through start again.
     */
    private static DownloadInfo downloadInfo;
    private static Callback<DownloadInfo> callback;

    /**
     * Closes the screen without invoking callback, so the caller gets no result.
     */
    public void cancel(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.newDownload);
        enableLocalM3U8 = getIntent().getBooleanExtra("enableLocalM3U8", false);
        enableParallel = getIntent().getBooleanExtra("enableParallel", false);
        urlInput = findViewTyped(ViewIds.urlInput, EditText.class);
        fileNameInput = findViewTyped(ViewIds.fileNameInput, EditText.class);
        headersInput = findViewTyped(ViewIds.headersInput, EditText.class);
        headersPreview = findViewTyped(ViewIds.headersPreview, TextView.class);
        sizeText = findViewTyped(ViewIds.sizeText, TextView.class);
        storageText = findViewTyped(ViewIds.storageText, TextView.class);
        parallelSwitch = findViewTyped(ViewIds.parallelSwitch, Switch.class);

        getView(ViewIds.localM3u8Layout).setVisibility(enableLocalM3U8 ? View.VISIBLE : View.GONE);
        getView(ViewIds.parallelLayout).setVisibility(enableParallel ? View.VISIBLE : View.GONE);

        DownloadApi.getCallback().showDialog(getActivity());

        StorageLocation storageLocation = StorageLocation.getCurrent(getContext());
        storageText.setText(storageLocation.path);

        // Without a DownloadInfo from start there is nothing to edit or return, so the screen
        // closes at once.
        if (downloadInfo == null) {
            finish();
            return;
        }
        // An empty URL leaves the form blank for manual entry and skips both the prefill and the
        // header fetch below.
        if (StringUtils.isEmpty(downloadInfo.url)) {
            return;
        }
        urlInput.setText(downloadInfo.url);
        if (!StringUtils.isEmpty(downloadInfo.fileName)) {
            fileNameInput.setText(downloadInfo.fileName);
        }
        if (StringUtils.isEmpty(fileNameInput.getText().toString())) {
            String[] pathSegments = downloadInfo.url.split("\\?")[0].split("#")[0].split("/");
            String urlFileName = pathSegments[pathSegments.length - 1];
            // Playlist and MP4 URLs get the fixed name video.mp4.
            if (urlFileName.contains(".m3u8") || urlFileName.contains(".m3u") || urlFileName.contains(".mp4")) {
                fileNameInput.setText("video.mp4");
            } else {
                if (!urlFileName.contains(".")) {
                    String extension = FileUtils.getExtensionForMime(downloadInfo.mimeType);
                    if (!StringUtils.isEmpty(extension)) {
                        urlFileName += extension;
                    }
                }
                fileNameInput.setText(urlFileName);
            }
        }
        // Size stays empty when fileLength is zero or negative; the header fetch may fill it
        // later.
        if (downloadInfo.fileLength > 0) {
            sizeText.setText(StringUtils.formatSize(downloadInfo.fileLength));
        }
        // Writes one trimmed Key:value line per header and drops any Range header, whatever its
        // case. parseHeaders reads this same format back in ok.
        if (downloadInfo.headers != null) {
            StringBuilder headerText = new StringBuilder();
            for (String k : downloadInfo.headers.keySet()) {
                if (k.trim().toLowerCase().equals("range")) {
                    continue;
                }
                headerText.append(k.trim())
                        .append(":")
                        .append(downloadInfo.headers.get(k).trim())
                        .append("\n");
            }
            headersInput.setText(headerText.toString());
            headersPreview.setText(headerText.toString());
        }
        // The callback arrives asynchronously and its result is applied on the UI thread. A null
        // map is only logged.
        NetUtils.fetchHeaders(downloadInfo.url, new Callback<Map<String, String>>() {
            @Override
            public void accept(Map<String, String> headers) {
                UiUtils.runOnUiThread(getActivity(), new UiUtils.UiAction() {
                    @Override
                    public void run() {
                        if (headers == null) {
                            Log.d("aa", "读取头部信息错误");
                            return;
                        }
                        if (fileNameInput == null) {
                            return;
                        }
                        String contentType = null;
                        long contentLength = 0;
                        // Header names are compared in lower case, so Content-Length and
                        // content-length both match.
                        for (String k : headers.keySet()) {
                            if ("content-type".equals(k.toLowerCase())) {
                                contentType = headers.get(k);
                            } else if ("content-length".equals(k.toLowerCase())) {
                                contentLength = Long.parseLong(headers.get(k));
                            }
                        }
                        // The MIME extension is added only while the name still has no dot, so a
                        // name that already carries an extension is kept. An .m3u8 type replaces
                        // the name with video.mp4.
                        if (!StringUtils.isEmpty(contentType)) {
                            String extension = FileUtils.getExtensionForMime(contentType);
                            if (!StringUtils.isEmpty(extension)
                                    && !fileNameInput.getText().toString().contains(".")) {
                                if (extension.equals(".m3u8")) {
                                    fileNameInput.setText("video.mp4");
                                } else {
                                    fileNameInput.setText(fileNameInput.getText().toString() + extension);
                                }
                            }
                        }

                        // Above 50 MiB, which is 52,428,800 bytes, the parallel switch is turned
                        // on, and otherwise it is turned off. The user can still change it before
                        // ok.
                        if (contentLength > 0) {
                            sizeText.setText(StringUtils.formatSize(contentLength));
                            if (enableParallel) {
                                parallelSwitch.setChecked(contentLength > 1024 * 1024 * 50);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        downloadInfo = null;
        callback = null;
    }


    /**
     * An empty URL, an empty file name or a name without a dot each shows a toast and leaves the
     * screen open.
     */
    public void ok(View view) {
        String url = urlInput.getText().toString().trim();
        String filename = fileNameInput.getText().toString().trim();
        String headersStr = headersInput.getText().toString().trim();

        if (StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "url is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            Toast.makeText(getContext(), "filename is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!filename.contains(".")) {
            Toast.makeText(getContext(), "error filename without extension", Toast.LENGTH_LONG).show();
            return;
        }

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        // These writes go to the shared object the caller passed to start, before callback sees
        // it.
        downloadInfo.url = url;
        downloadInfo.fileName = filename;
        downloadInfo.headers = parseHeaders(headersStr);
        // With parallel requested, the content length is read again behind a loading dialog before
        // the screen finishes.
        if (enableParallel && parallelSwitch.isChecked()) {
            // 读取文件尺寸
            final Dialog loading = DialogUtil.createLoadingDialog(getActivity(), "loading", false, null);
            DialogUtil.showDialogSafely(loading);
            NetUtils.fetchHeaders(downloadInfo.url, new Callback<Map<String, String>>() {
                @Override
                public void accept(Map<String, String> map) {
                    UiUtils.runOnUiThread(getActivity(), new UiUtils.UiAction() {
                        @Override
                        public void run() {
                            DialogUtil.dismissSafely(loading);
                            // A failed fetch keeps the screen open so the user can turn parallel
                            // off and retry.
                            if (map == null) {
                                Toast.makeText(getContext(), "fail to read content length, disable parallel and try again", Toast.LENGTH_LONG).show();
                                return;
                            }
                            long contentLength = 0;
                            for (String k : map.keySet()) {
                                if ("content-length".equals(k.toLowerCase())) {
                                    contentLength = Long.parseLong(map.get(k));
                                    break;
                                }
                            }
                            // A missing Content-Length leaves 0, so parallel becomes false; 50 MiB
                            // or more turns it on.
                            downloadInfo.parallel = contentLength >= (50 * 1024 * 1024);
                            // finish runs before callback, so the result is delivered while this
                            // screen is closing.
                            finish();
                            callback.accept(downloadInfo);
                        }
                    });
                }
            });
        } else {
            downloadInfo.parallel = false;
            finish();
            callback.accept(downloadInfo);
        }
    }

    private Map<String, String> parseHeaders(String headersStr) {
        if (StringUtils.isEmpty(headersStr)) {
            return new HashMap<>();
        }
        Map<String, String> headers = new HashMap<>();
        String[] headerArr = headersStr.split("\n");
        for (String header : headerArr) {
            int index = header.indexOf(":");
            if (index <= 0) {
                continue;
            }
            String key = header.split(":")[0].trim();
            String value = header.substring(index + 1).trim();
            headers.put(key, value);
        }
        return headers;
    }

    /**
     * The entry point. It stores the data and the callback in the static fields that onCreate and
     * ok read, and it passes the two flags as intent extras.
     */
    public static void start(Context context, DownloadInfo downloadInfo, boolean enableLocalM3U8, boolean enableParallel, Callback<DownloadInfo> callback) {
        NewDownloadActivity.downloadInfo = downloadInfo;
        NewDownloadActivity.callback = callback;
        Intent intent = createIntent(context, NewDownloadActivity.class);
        intent.putExtra("enableLocalM3U8", enableLocalM3U8);
        intent.putExtra("enableParallel", enableParallel);
        context.startActivity(intent);
    }

    /**
     * Accepts only a file whose name ends in .m3u8 and whose size is at most 5 MiB, which is
     * 5,242,880 bytes. On success it finishes and hands callback a new DownloadInfo built from the
     * document URI and named video.mp4, leaving the shared downloadInfo untouched. Cancelling the
     * picker does nothing.
     */
    public void selectFile(View view) {
        FilePickerUtils.openDocument(getActivity(), null, new FilePickerUtils.FilePickCallback() {
            @Override
            public void onFilePicked(Uri uri, String name, long size) {
                if (!name.endsWith(".m3u8")) {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (size > 1024 * 1024 * 5) {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }
                finish();
                DownloadInfo info = new DownloadInfo(null, uri.toString());
                info.fileName = "video.mp4";
                callback.accept(info);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Opens a page at a relative path inside the common web screen.
     */
    public void m3u8Test(View view) {
        CommonWebActivity.start(view.getContext(), "/app-m3u8test.html");
    }
}
