/*
 * Reads app settings as JSON, preferring a copy saved in key-value storage under Global_Config and
 * falling back to the bundled config.json asset. Each lookup re-reads and re-parses the whole
 * config, so a saveConfig call takes effect on the next read.
 */
package app.base;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.FileUtils;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtils;

public final class AppConfig {

    private synchronized static JSONObject readConfig(Context context) {
        String configString = KeyValueUtil.getString("Global_Config", null);
        // An absent or empty saved string falls back to the asset.
        if (StringUtils.isEmpty(configString)) {
            configString = FileUtils.readAssetText(context, "config.json");
        }
        return JSON.parseObject(configString);
    }

    public synchronized static JSONObject getConfigObject(Context context, String key) {
        return readConfig(context).getJSONObject(key);
    }

    public static String getEmail(Context context) {
        return getConfigObject(context, "constant").getString("email");
    }

    public static String getPlayStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public synchronized static void saveConfig(String configString) {
        KeyValueUtil.put("Global_Config", configString);
    }
}
