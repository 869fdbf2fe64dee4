// Stand-in for the ActiveAndroid ORM library (com.michaelpardo:activeandroid): base class of a table row.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.List;

public abstract class Model {
    // Row id, null until the first save.
    private Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or updates it when it already has an id, and returns the row id. */
    public Long save() {
        List<Field> fields = ActiveAndroid.columns(getClass());
        Object[] values = new Object[fields.size() + (id == null ? 0 : 1)];
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String sep = i == 0 ? "" : ",";
                String name = "\"" + fields.get(i).getAnnotation(Column.class).name() + "\"";
                names.append(sep).append(name).append(id == null ? "" : "=?");
                marks.append(sep).append("?");
                values[i] = fields.get(i).get(this);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = "\"" + ActiveAndroid.tableName(getClass()) + "\"";
        if (id == null) {
            id = ActiveAndroid.insert(getClass(),
                    "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values);
        } else {
            values[fields.size()] = id;
            ActiveAndroid.execute(getClass(), "UPDATE " + table + " SET " + names + " WHERE Id=?", values);
        }
        return id;
    }

    // A new instance of type filled from the cursor's current row.
    static Model read(Class<? extends Model> type, Cursor cursor) {
        try {
            Model model = type.getConstructor().newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : ActiveAndroid.columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                // Only int, long, boolean, double and float get their own read here, and every
                // other field type is read as a string, whereas ActiveAndroid also maps fields of
                // other types, such as related models and enums.
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (t == double.class || t == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (t == float.class || t == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else {
                    field.set(model, cursor.getString(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
