/*
 * Reads content providers and builds URIs: queryColumns returns the string values of chosen
 * columns from the first row of a query, and toUri turns a bare absolute path into a file URI
 * while parsing anything else as given.
 */
package com.valretro.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * ContentResolver 操作的工具类
 */
public class ContentUtils {

    /**
     * Returns null for a null uri, a null cursor or zero rows, otherwise values in the same order
     * as columns; a column the provider lacks makes getColumnIndexOrThrow throw. The cursor is
     * closed on every path.
     */
    public static String[] queryColumns(Context context, final Uri uri, String[] columns) {
        if (uri == null) {
            return null;
        }
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(uri, columns, null, null, null);
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        try {
            cursor.moveToFirst();
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
            }
            return values;
        } finally {
            cursor.close();
        }
    }

    public static Uri toUri(String path) {
        Uri sourceUri = null;
        if (path.startsWith("/")) {
            sourceUri = Uri.parse("file://" + path);
        } else {
            sourceUri = Uri.parse(path);
        }
        return sourceUri;
    }
}
