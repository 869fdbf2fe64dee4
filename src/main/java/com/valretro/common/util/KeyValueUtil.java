/*
 * Stores settings as string key/value rows in the t_keyvalue table through DatabaseUtil, with
 * typed getters and setters that convert to and from strings. put inserts a new row, updates an
 * existing one, skips an unchanged value and deletes the key when given an empty value, so a key
 * written only through put keeps at most one row.
 */
package com.valretro.common.util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

@Table(name ="t_keyvalue")
public final class KeyValueUtil extends Model{
    @Column(name = "key", index = true)
    public String key;

    @Column(name = "value")
    public String value;

    public static void clear() {
        // The "1=1" condition matches every row, so clear empties the table.
        DatabaseUtil.delete(new Delete().from(KeyValueUtil.class).where("1=1"));
    }

    public static boolean getBoolean(String key, boolean defaultVal) {
        // parseBoolean gives true only for "true" in any case; any other stored text reads as
        // false.
        return Boolean.parseBoolean(getString(key, String.valueOf(defaultVal)));
    }

    public static int getInt(String key, int defaultVal) {
        // Throws NumberFormatException when the stored text is not an int, e.g. a value saved as
        // "abc".
        return Integer.parseInt(getString(key, String.valueOf(defaultVal)));
    }

    public static long getLong(String key, long defaultVal) {
        return Long.parseLong(getString(key, String.valueOf(defaultVal)));
    }

    public static String getString(String key, String defaultVal) {
        KeyValueUtil keyValue = DatabaseUtil.selectSingle(new Select().from(KeyValueUtil.class).where("key=?", key));
        if (keyValue != null) {
            return keyValue.value;
        }
        return defaultVal;
    }

    public static void put(String key, int value) {
        put(key, ""+value);
    }

    public static void put(String key, long value) {
        put(key, ""+value);
    }

    public static void put(String key, String value) {
        // Storing an empty value removes the key, so a later get returns the caller's default.
        if (StringUtils.isEmpty(value)) {
            remove(key);
            return;
        }
        String oldVal = getString(key, null);
        if (value.equals(oldVal)) {
            return;
        }
        if (oldVal == null) {
            KeyValueUtil item = new KeyValueUtil();
            item.key = key;
            item.value = value;
            DatabaseUtil.insert(item);
        } else {
            DatabaseUtil.update(new Update(KeyValueUtil.class).set("value=?", value).where("key=?", key));
        }
    }

    public static void put(String key, boolean value) {
        put(key, ""+value);
    }

    public static void remove(String key) {
        DatabaseUtil.delete(new Delete().from(KeyValueUtil.class).where("key=?", key));
    }

}
