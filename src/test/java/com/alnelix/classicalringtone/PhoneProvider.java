/*
 * A ContentProvider registered through Robolectric under a given authority that keeps its rows in
 * a sorted map, keyed by uri path without the leading slash. Tests seed rows with row(), insert
 * files each new row under the folder path with a numeric id, update merges values into an exact
 * path, and query returns one row or every row below a folder that meets its selection terms.
 * Values are stored as strings, so tests compare strings, and refuseInserts makes insert throw.
 */
package com.alnelix.classicalringtone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's stand-in for the media store and contacts providers, which Robolectric lacks: rows by
 * path; a query of a row gives it, a query of a folder gives its rows that match "col = ?" terms.
 */
public class PhoneProvider extends ContentProvider {
    public final TreeMap<String, ContentValues> rows = new TreeMap<>();
    public boolean refuseInserts;

    public static PhoneProvider register(String authority) {
        return Robolectric.setupContentProvider(PhoneProvider.class, authority);
    }

    public PhoneProvider row(String path, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column name and value, and each value is stored as its string form,
        // so 7 becomes "7".
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        rows.put(path, values);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath().substring(1);
        // The selection is parsed only when args are given; each "col = ?" term is compared with
        // the argument at the same index by string equality, and a row without that column never
        // matches.
        String[] terms = args == null ? new String[0] : selection.split(" AND ");
        MatrixCursor cursor = null;
        for (Map.Entry<String, ContentValues> row : rows.entrySet()) {
            boolean match = row.getKey().equals(path) || row.getKey().startsWith(path + "/");
            for (int i = 0; i < terms.length && match; i++) {
                match = args[i].equals(row.getValue().getAsString(terms[i].replace(" = ?", "").trim()));
            }
            if (match) {
                // Without a projection, the first matching row decides the columns, and later rows
                // are read through those same columns.
                String[] columns = projection != null ? projection : row.getValue().keySet().toArray(new String[0]);
                if (cursor == null) {
                    cursor = new MatrixCursor(columns);
                }
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : columns) {
                    builder.add(row.getValue().getAsString(column));
                }
            }
        }
        // An empty result is an empty cursor with the projection's columns or a lone _id column,
        // never null.
        return cursor != null ? cursor : new MatrixCursor(projection != null ? projection : new String[]{"_id"});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (refuseInserts) {
            throw new SecurityException("insert refused");
        }
        // The id is the count of all stored rows plus one, so seeded rows move it forward: with
        // three seeded rows, the first insert gets id 4.
        String id = String.valueOf(rows.size() + 1);
        ContentValues row = new ContentValues();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            // Booleans become "1" or "0", which is why IS_RINGTONE reads back as "1".
            row.put(key, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        row.put("_id", id);
        rows.put(uri.getPath().substring(1) + "/" + id, row);
        return Uri.withAppendedPath(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(uri.getPath().substring(1));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
