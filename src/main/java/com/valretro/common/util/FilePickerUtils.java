/*
 * Opens the system document UI through a BaseActivity to create or pick one document. Each method
 * first registers an ActivityResultCallback on the activity and only then starts the intent, so
 * the handler is in place when the result is routed back; both use request code 1024.
 * createDocument returns only the chosen URI, while openDocument also queries its display name and
 * size through ContentUtils and turns extension filters into MIME types through
 * FileUtils.getMimeType.
 */
package com.valretro.common.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.valretro.common.activity.ActivityResultCallback;
import com.valretro.common.activity.BaseActivity;

public final class FilePickerUtils {
    public static void createDocument(BaseActivity activity, String mimeType, String fileTitle, final UriCallback callback) {
        activity.setActivityResultCallback(new ActivityResultCallback() {
            @Override
            public void onResult(Intent intent) {
                callback.onUriPicked(intent.getData());
            }
        });
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With an empty mimeType no type is set on the intent; fileTitle is passed as the
        // suggested name.
        if (!StringUtils.isEmpty(mimeType)) {
            intent.setType(mimeType);
        }
        intent.putExtra(Intent.EXTRA_TITLE, fileTitle);

        activity.startActivityForResult(intent, 1024);
    }

    public static void openDocument(BaseActivity activity, String[] exts, final FilePickCallback callback) {
        activity.setActivityResultCallback(new ActivityResultCallback() {
            @Override
            public void onResult(Intent result) {
                Uri uri = result.getData();

                String[] values = ContentUtils.queryColumns(activity, uri, new String[]{OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE});
                // When the provider returns no row, the method returns without calling either
                // onFilePicked or onCancel.
                if (values == null || values.length != 2) {
                    return;
                }

                String fileName = values[0] != null ? values[0] : "";
                // The size stays 0 when the column is null or not a number, for example "abc".
                long fileSize = 0;
                if (values[1] != null) {
                    try {
                        fileSize = Long.valueOf(values[1]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                callback.onFilePicked(uri, fileName, fileSize);
            }

            @Override
            public void onError(int resultCode) {
                // Any error result code, such as the user backing out, is reported as a cancel.
                callback.onCancel();
            }
        });
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setType("*/*");

        if (exts != null && exts.length > 0) {
            String[] mimeTypes = new String[exts.length];
            for (int i = 0; i < exts.length; i++) {
                mimeTypes[i] = FileUtils.getMimeType("*." + exts[i]);
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        activity.startActivityForResult(intent, 1024);
    }

    public interface FilePickCallback {
        void onFilePicked(Uri uri, String fileName, long fileSize);

        void onCancel();
    }

    public interface UriCallback {
        void onUriPicked(Uri uri);
    }
}
