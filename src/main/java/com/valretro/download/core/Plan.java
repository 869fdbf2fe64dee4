/*
 * ActiveAndroid model for one download task in table t_plan, with static helpers that read and
 * write rows by their database id. Updates are column-level UPDATE statements through
 * DatabaseUtil, so callers pass an id instead of holding a Plan, and changes appear on the next
 * getPlan or getPlanList. addPlan inserts a task with status Downloading. Headers are stored as
 * one JSON string and turned back into a map by getHeader.
 */
package com.valretro.download.core;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DatabaseUtil;
import com.valretro.common.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Table(name = "t_plan")
public final class Plan extends Model {

    /**
     * Stored in the type column; addPlan and the change2 helpers set it, and TaskListView picks a
     * row layout from it.
     */
    public static final int Type_Common = 1;
    public static final int Type_M3U8 = 2;
    public static final int Type_Live = 3;
    public static final int Type_Parallel = 4;

    /**
     * Stored as plain text in the status column and compared with equals, so the exact spelling
     * matters.
     */
    public static final String Status_Downloading = "Downloading";
    public static final String Status_Resolution = "Resolution";
    public static final String Status_Finish = "Finish";
    public static final String Status_Failed = "Failed";
    public static final String Status_Merging = "Merging";

    @Column(name = "uuid")
    public String uuid;

    @Column(name = "type")
    public int type;

    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    @Column(name = "status")
    public String status;

    @Column(name = "url")
    public String url;

    @Column(name = "targetUri")
    public String targetUri;

    @Column(name = "headers")
    public String headers;

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "progress")
    public int progress;

    @Column(name = "progressText")
    public String progressText;

    @Column(name = "fileSize")
    public long fileSize;

    @Column(name = "speed")
    public long speed;

    @Column(name = "remark")
    public String remark;

    // 修改任务为直播
    public static void change2Live(long id, String url) {
        // Switching to live resets progress to 0 with text "0B", while change2M3U8 below uses "0 /
        // 0"; status and other columns are left as they were.
        DatabaseUtil.update(new Update(Plan.class).set(
                "type=?,url=?,progress=?,progressText=?",
                Type_Live,
                url,
                0,
                "0B").where("id=?", id));
    }

    // 修改任务为M3U8
    public static void change2M3U8(long id, String url) {
        DatabaseUtil.update(new Update(Plan.class).set(
                "type=?,url=?,progress=?,progressText=?",
                Type_M3U8,
                url,
                0,
                "0 / 0").where("id=?", id));
    }

    // 更新m3u8加密状况
    public static void updateM3U8EncryptMethod(long id, String m3u8EncryptMethod) {
        DatabaseUtil.update(new Update(Plan.class).set("m3u8EncryptMethod=?", m3u8EncryptMethod).where("id=?", id));
    }

    // 更新进度
    public static void updateProgress(long id, long speed, int progress, String progressText) {
        // A null progress text is stored as "" so the column never holds null from this path.
        progressText = progressText == null ? "" : progressText;
        DatabaseUtil.update(new Update(Plan.class).set(
                "speed=?,progress=?,progressText=?",
                speed,
                progress,
                progressText).where("id=?", id));
    }

    // 更新备注
    public static void updateRemark(long id, String remark) {
        DatabaseUtil.update(new Update(Plan.class).set("remark=?", remark).where("id=?", id));
    }

    // 更新状态
    public static void updateStatus(long id, String status) {
        DatabaseUtil.update(new Update(Plan.class).set("status=?", status).where("id=?", id));
    }

    // 更新目标
    public static void updateTarget(long id, String targetUri, String fileName, long fileSize) {
        DatabaseUtil.update(new Update(Plan.class).set(
                "targetUri=?,fileName=?,fileSize=?",
                targetUri,
                fileName,
                fileSize).where("id=?", id));
    }

    // 删除计划
    public static void delete(long id) {
        DatabaseUtil.delete(new Delete().from(Plan.class).where("id=?", id));
    }

    // 添加计划
    public static long addPlan(String url, Map<String, String> headers, String fileName, boolean isParallel) {
        Plan plan = new Plan();
        plan.uuid = UUID.randomUUID().toString().replace("-", "");
        plan.url = url;
        if (headers != null) {
            plan.headers = JSON.toJSONString(headers);
        } else {
            plan.headers = "";
        }
        plan.fileName = fileName;
        plan.type = url.startsWith("http") ? (isParallel ? Type_Parallel : Type_Common) : Type_M3U8;
        plan.status = Status_Downloading;
        plan.progress = 0;
        plan.progressText = "0%";

        // The returned long is the value from DatabaseUtil.insert for the new row.
        return DatabaseUtil.insert(plan);
    }

    // 获取计划
    public static Plan getPlan(long id) {
        return DatabaseUtil.selectSingle(new Select().from(Plan.class).where("id=?", id));
    }

    // 获取计划列表
    public static List<Plan> getPlanList() {
        // Highest id first, so the newest tasks lead the list.
        return DatabaseUtil.select(new Select().from(Plan.class).orderBy("id desc"));
    }

    // 获取完成的计划列表
    public static List<Plan> getFinishTaskList(){
        return DatabaseUtil.select(new Select().from(Plan.class).where("status=?", Status_Finish).orderBy("id desc"));
    }

    /**
     * Returns an empty map when headers is empty or not valid JSON; each value is read with
     * getString, so non-string JSON values come back as text.
     */
    public Map<String, String> getHeader() {
        Map<String, String> headerMap = new HashMap<>();
        if (!StringUtils.isEmpty(this.headers)) {
            try {
                JSONObject data = JSON.parseObject(this.headers);
                for (String key : data.keySet()) {
                    headerMap.put(key, data.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return headerMap;
    }
}
