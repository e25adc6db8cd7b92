// Stand-in for the operator's config provider app (authority com.cmhi.informationreportlib), which
// a set-top box has and no registry serves: it keeps the rows inserted into its tables, config2
// (k, JSON v) and config (k, integer v), and answers queries with them. A table never given a row
// does not exist: its query gives null, as on a box whose provider predates that table.
package com.cmhi.informationreportlib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "com.cmhi.informationreportlib";

    private final Map<String, List<Object[]>> mTables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<Object[]> rows = mTables.get(uri.getLastPathSegment());
        if (rows == null) return null;
        String[] columns = projection != null ? projection : new String[] {"k", "v"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = "k".equals(columns[i]) ? row[0] : row[1];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<Object[]> rows = mTables.computeIfAbsent(uri.getLastPathSegment(), table -> new ArrayList<>());
        rows.add(new Object[] {values.getAsString("k"), values.get("v")});
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Object[]> rows = mTables.remove(uri.getLastPathSegment());
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
