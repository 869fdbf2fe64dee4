/*
 * Lists the files of one or two folders as rows, newest first, and lets the user open, inspect,
 * export, secure or delete each one. reloadFiles reads either the private SecureFolder under the
 * app's files directory, or the internal Downloads folder plus the external one when present. It
 * turns each regular file into a JSON row and rebinds the list. Tapping a row opens the file; the
 * row's more button opens a menu whose actions run static helpers and call reloadFiles again after
 * a change, so the list matches the disk. moveOut hands off to MoveOutPicker and MoveOutTask,
 * while moveToSecure copies inside the app under a numbered name.
 */
package app.download.ui;

import app.download.pro.LayoutIds;
import app.download.pro.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.AsyncUtils;
import com.valretro.common.util.Callback;
import com.valretro.common.util.DateUtils;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.FileUtils;
import com.valretro.common.util.FilePickerUtils;
import com.valretro.common.util.StorageUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.common.util.UiUtils;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FileManagerActivity extends ProxyDelegate {

    /**
     * Holds one row per file; each row is a JSON object whose filePath key the click handlers read
     * back.
     */
    private JListView listView;
    /**
     * Read from the isSecureFolder extra; when true, only the secure folder is listed and the
     * title is changed.
     */
    private boolean secureMode;
    /**
     * Read from the enableSecureFolder extra; it controls only whether the "Move to Secure Folder"
     * menu item appears.
     */
    private boolean secureEnabled;

    /**
     * Exports a file through a create-document picker. The file must have an absolute path and
     * exist. Once the user picks a destination, MoveOutPicker copies the file there, deletes the
     * original and passes the destination Uri to callback.
     */
    public static void moveOut(final BaseActivity activity, String filePath,
                               final Callback<Uri> callback) {
        // Relative paths are rejected with the same toast as a missing file, without touching the
        // disk: "Download/a.mp4" fails here, while "/sdcard/a.mp4" goes on to the exists check.
        if (!filePath.startsWith("/")) {
            Toast.makeText(activity, "file not exists", Toast.LENGTH_SHORT).show();
            return;
        }
        final File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(activity, "file not exists", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the file name is passed, so the mime type comes from the name, not the content.
        String mimeType = FileUtils.getMimeType(file.getName());
        FilePickerUtils.createDocument(activity, mimeType, file.getName(),
                new MoveOutPicker(activity, file, callback));
    }

    /**
     * Moves a file into the app's private SecureFolder. First it asks FileUtil.checkDestination;
     * then, behind a loading dialog, it copies the file under the first free name and deletes the
     * source. callback receives null on success, and a failure shows a toast instead.
     */
    public static void moveToSecure(final BaseActivity activity, final File file, final Callback callback) {
        FileUtil.checkDestination(activity, new Callback<String>() {
            @Override
            public void accept(String error) {
                // A non-null string is an error message to show, and the move stops there; null
                // means the move may proceed.
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    return;
                }

                final AsyncUtils.TaskOptions options = new AsyncUtils.TaskOptions();
                options.showDialog = true;
                options.message = "";
                AsyncUtils.execute(activity, options, new AsyncUtils.TaskCallback() {
                    @Override
                    public Object runInBackground(final AsyncUtils.LoadingTask task) {
                        String fileName = file.getName();
                        // The name is split at the last dot. "clip.v2.mp4" gives name "clip.v2"
                        // and ext ".mp4". A name without a dot keeps the whole name and an empty
                        // ext.
                        int dotIndex = fileName.lastIndexOf(".");
                        String name = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
                        String ext = dotIndex < 0 ? "" : fileName.substring(dotIndex);
                        // The trailing slash lets targetName be appended directly; reloadFiles
                        // builds the same folder path without it.
                        String dir = activity.getFilesDir().getAbsolutePath() + "/SecureFolder/";
                        int counter = 0;
                        // append "(n)" to the name until no file with that name exists
                        while (true) {
                            String targetName;
                            // Counter 0 tries the plain name first. If clip.mp4 and clip(1).mp4
                            // both exist, the loop settles on clip(2).mp4; it ends only when a
                            // free name is found or the copy returns.
                            if (counter == 0) {
                                targetName = name + ext;
                            } else {
                                targetName = name + "(" + counter + ")" + ext;
                            }
                            File target = new File(dir + targetName);
                            if (!target.exists()) {
                                try {
                                    // The total is formatted once, so each progress tick only
                                    // formats the bytes copied so far and shows them as "copied /
                                    // total".
                                    final String totalSize = StringUtils.formatSize(file.length());
                                    // The progress callback is called off the UI thread, so the
                                    // loading text is updated through runOnUiThread.
                                    FileUtils.copyFile(file.getAbsolutePath(), dir + targetName, true, new Callback<Long>() {
                                        @Override
                                        public void accept(final Long size) {
                                            UiUtils.runOnUiThread(activity, new UiUtils.UiAction() {
                                                @Override
                                                public void run() {
                                                    task.setLoadingText(StringUtils.formatSize(size) + " / " + totalSize);
                                                }
                                            });
                                        }
                                    });
                                    // The original is deleted only after copyFile returns without
                                    // an exception, so a failed copy leaves it in place.
                                    file.delete();
                                    return null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return e.getMessage();
                                }
                            }
                            counter++;
                        }
                    }

                    @Override
                    public void onComplete(Object result) {
                        // A null result means success. The callback receives null rather than a
                        // destination.
                        if (result == null) {
                            callback.accept(null);
                            return;
                        }
                        Toast.makeText(activity, "Move fail: " + result.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Opens the file manager. The isSecureFolder extra is not set here, so the opened screen lists
     * the Downloads folders.
     */
    public static void startFileManager(Context context, boolean enableSecureFolder) {
        Intent intent = createIntent(context, FileManagerActivity.class);
        intent.putExtra("enableSecureFolder", enableSecureFolder);
        context.startActivity(intent);
    }

    /**
     * Rebuilds the list from disk on every call. Rows from all folders are merged and sorted by
     * last-modified time, newest first, so rows for deleted or moved files disappear.
     */
    private void reloadFiles() {
        List<File> dirs = new LinkedList<>();
        if (secureMode) {
            File secureDir = new File(getContext().getFilesDir().getAbsolutePath() + "/SecureFolder");
            dirs.add(secureDir);
        } else {
            File internalDownload = StorageUtil.getInternalDir(getContext(), Environment.DIRECTORY_DOWNLOADS);
            dirs.add(internalDownload);
            File externalDownload = StorageUtil.getExternalDir(getContext(), Environment.DIRECTORY_DOWNLOADS);
            // External Downloads is added only when available; otherwise only the internal folder
            // is listed.
            if (externalDownload != null) {
                dirs.add(externalDownload);
            }
        }

        List<JSONObject> rowBeans = new LinkedList<>();
        for (int i = 0; i < dirs.size(); i++) {
            File dir = dirs.get(i);
            File[] array = dir.listFiles();
            if (array != null) {
                for (File item : array) {
                    // Subdirectories and other non-regular entries are skipped, so nested folders
                    // never appear.
                    if (!item.isFile()) {
                        continue;
                    }
                    JSONObject jo = new JSONObject();
                    jo.put("fileName", item.getName());
                    jo.put("fileLength", StringUtils.formatSize(item.length()));
                    jo.put("lastModified", item.lastModified());
                    jo.put("createTime", DateUtils.format(item.lastModified(), "yyyy-MM-dd HH:mm:ss"));
                    jo.put("filePath", item.getAbsolutePath());
                    // Every folder after the first is marked isSdcard. In secure mode there is
                    // only one folder, so this is always false there.
                    jo.put("isSdcard", i != 0);
                    rowBeans.add(jo);
                }
            }
        }

        // The comparator sorts in descending order: times 2000 and 1000 give -1, so the newer file
        // comes first. It compares directly instead of subtracting, so a long difference is never
        // narrowed to int. Equal times keep their listing order because List.sort is stable.
        rowBeans.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                long l1 = o1.getLongValue("lastModified");
                long l2 = o2.getLongValue("lastModified");
                if (l1 > l2) {
                    return -1;
                }
                if (l1 < l2) {
                    return 1;
                }
                return 0;
            }

        });

        // The adapter is emptied, refilled row by row, and then notified once for the whole batch.
        listView.getAdapter().clear(false);
        for (final JSONObject fileInfo : rowBeans) {
            listView.bindItem(fileInfo, LayoutIds.fileManagerItem, false);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.fileManagerActivity);
        // Both flags default to false when the intent lacks them.
        secureMode = getIntent().getBooleanExtra("isSecureFolder", false);
        secureEnabled = getIntent().getBooleanExtra("enableSecureFolder", false);
        if (secureMode) {
            TextView titleView = findViewTyped(ViewIds.title, TextView.class);
            titleView.setText("Secure Folder");
        }

        listView = formBinder.findTypedView(ViewIds.listView, JListView.class);
        listView.setOnListClickListener(new JListView.OnListItemListener() {
            @Override
            public void onItemClick(View anchor, final JSONObject object, int pos) {
                String filePath = object.getString("filePath");
                FileUtil.openFile(getContext(), filePath);
            }

            @Override
            public void onItemTouch(final View anchor, final JSONObject object, int pos) {
                // onItemTouch fires for views inside a row; only the more button opens the menu.
                if (anchor.getId() == ViewIds.moreButton) {
                    List<String> buttons = new LinkedList<>();
                    buttons.add("Detail");
                    buttons.add("Move out");
                    // The secure option sits before Delete and is present only when the screen was
                    // opened with it enabled.
                    if (secureEnabled) {
                        buttons.add("Move to Secure Folder");
                    }
                    buttons.add("Delete");
                    // The menu reports the chosen label, and the switch below matches on it, so
                    // each label string must equal its case exactly.
                    DialogUtil.showPopupMenu(getActivity(), anchor,
                            buttons.toArray(new String[buttons.size()]),
                            new DialogUtil.MenuItemClickListener() {
                                @Override
                                public void onItemClick(int index, String label) {
                                    // The path comes from the row built at the last reload, so the
                                    // file may have gone since. For a missing file, Detail shows
                                    // size 0 and a last-modified time of 0, because File.length
                                    // and lastModified return 0 then.
                                    final String filePath = object.getString("filePath");
                                    switch (label) {
                                        case "Detail":
                                            File file = new File(filePath);
                                            String name = file.getName();
                                            String size = StringUtils.formatSize(file.length());
                                            String time = DateUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
                                            String path = file.getAbsolutePath();
                                            String msg = "Name\n" + name + "\n\nSize\n" + size + "\n\nLast modified\n" + time + "\n\nPath\n" + path;
                                            DialogUtil.showMessage(getActivity(), msg);
                                            break;
                                        case "Delete":
                                            DialogUtil.showConfirm(getActivity(), "Delete this file?", new DialogUtil.ConfirmListener() {
                                                @Override
                                                public void onResult(boolean positive) {
                                                    // The list is reloaded after any confirmed delete,
                                                    // whether or not the delete succeeded.
                                                    if (positive) {
                                                        new File(filePath).delete();
                                                        reloadFiles();
                                                    }
                                                }
                                            });
                                            break;
                                        case "Move out":
                                            // This callback runs only when MoveOutTask finishes
                                            // without error; cancelling the picker or a failed
                                            // copy leaves the list as it is.
                                            moveOut(getActivity(), filePath, new Callback() {
                                                @Override
                                                public void accept(Object o) {
                                                    Toast.makeText(getActivity(), "Move Success", Toast.LENGTH_SHORT).show();
                                                    reloadFiles();
                                                }
                                            });
                                            break;
                                        case "Move to Secure Folder":
                                            moveToSecure(getActivity(), new File(filePath), new Callback() {
                                                @Override
                                                public void accept(Object o) {
                                                    Toast.makeText(getActivity(), "Move Success", Toast.LENGTH_SHORT).show();
                                                    reloadFiles();
                                                }
                                            });
                                            break;
                                    }
                                }
                            });
                }
            }
        });

        // Fills the list once the listener is in place.
        reloadFiles();
    }

}
