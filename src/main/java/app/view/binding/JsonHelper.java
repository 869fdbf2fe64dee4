/*
 * Reads values from a JSONObject by a dot-separated path and falls back to a default when any step
 * is missing.
 */
package app.view.binding;

import com.alibaba.fastjson.JSONObject;

public class JsonHelper {

    public static boolean getBoolean(JSONObject jsonObject, String expr, boolean def) {
        Object v = resolvePath(jsonObject, expr);
        // A value that exists but is not a Boolean throws ClassCastException here rather than
        // returning def.
        return v != null ? (Boolean) v : def;
    }

    public static Object getValueOr(JSONObject jsonObject, String expr, Object def) {
        Object v = resolvePath(jsonObject, expr);
        return v != null ? v : def;
    }

    /**
     * For data.user.age it steps into data and then user with getJSONObject, then returns the raw
     * value of age. A single key such as age reads the top level directly.
     */
    private static Object resolvePath(JSONObject jsonObject, String path) {
        // 按 '.' 分割，处理嵌套字段，例如 "data.user.age"
        String[] keys = path.split("\\.");
        Object current = jsonObject;

        // 循环访问除最后一个 key 之外的所有 key，穿透到最深的 JSONObject
        for (int i = 0; i < keys.length - 1; i++) {
            // 确保当前对象是 JSONObject 并能获取到下一层对象
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).getJSONObject(keys[i]);
            } else {
                // 路径在途中中断或格式错误
                return null;
            }
            if (current == null) {
                // 中间对象不存在
                return null;
            }
        }

        // 现在 current 是最后一个 key 的父级 JSONObject，获取最后一个 key 的值
        if (current instanceof JSONObject) {
            String lastKey = keys[keys.length - 1];

            return ((JSONObject) current).get(lastKey);
        }
        return null;
    }
}
