/*
 * Renames layout ids of the com.m3u8loader R class for the download screens and task rows; each
 * field holds the same int as its R field.
 */
package app.download.pro;

/**
 * Layout ids of the download screens and the task list rows.
 */
public final class LayoutIds {
    public static final int fileManagerActivity = com.m3u8loader.R.layout.activity_file_manager;
    public static final int fileManagerItem = com.m3u8loader.R.layout.item_file_manager;
    public static final int mergeTaskActivity = com.m3u8loader.R.layout.activity_merge_task;
    public static final int mergeTaskItem = com.m3u8loader.R.layout.item_merge_task;
    public static final int newDownload = com.m3u8loader.R.layout.activity_new_download;
    public static final int taskList = com.m3u8loader.R.layout.view_task_list;
    /**
     * The four task-row layouts drop the item_task_ prefix, so commonItem is item_task_common and
     * liveItem is item_task_live.
     */
    public static final int commonItem = com.m3u8loader.R.layout.item_task_common;
    public static final int m3u8Item = com.m3u8loader.R.layout.item_task_m3u8;
    public static final int liveItem = com.m3u8loader.R.layout.item_task_live;
    public static final int parallelItem = com.m3u8loader.R.layout.item_task_parallel;
}
