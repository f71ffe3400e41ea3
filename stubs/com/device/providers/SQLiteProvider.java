/*
 * Stand-in base for the device's system content providers that Robolectric lacks (contacts, call
 * log, browser bookmarks): the rows are kept in real SQLite tables, in a database of the provider's
 * own in memory, through sqlite-jdbc (Robolectric's own SQLite has no native library for Linux on
 * Arm). The first segment of a URI's path names the table; selection, selectionArgs and sortOrder go
 * to SQLite as given, and values as parameters.
 */
package com.device.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.sqlite.JDBC;

public abstract class SQLiteProvider extends ContentProvider {

    private final String[] schema;

    private Connection db;

    /** schema: the statements that create the provider's tables and views. */
    protected SQLiteProvider(String... schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        try {
            db = JDBC.createConnection("jdbc:sqlite::memory:", new Properties());
            for (String sql : schema) {
                execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    /** Runs a statement that returns no rows; the number of rows it changed. */
    protected synchronized int execute(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        }
    }

    /** Inserts a row into the table; its id. */
    protected synchronized long insert(String table, ContentValues values) throws SQLException {
        List<String> columns = new ArrayList<String>(values.keySet());
        List<Object> args = new ArrayList<Object>();
        for (String column : columns) {
            args.add(values.get(column));
        }
        execute("INSERT INTO " + table + " (" + TextUtils.join(", ", columns) + ") VALUES ("
                + TextUtils.join(", ", Collections.nCopies(columns.size(), "?")) + ")", args.toArray());
        try (PreparedStatement statement = prepare("SELECT last_insert_rowid()", null);
                ResultSet id = statement.executeQuery()) {
            id.next();
            return id.getLong(1);
        }
    }

    private static String where(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM "
                + uri.getPathSegments().get(0) + where(selection)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        try (PreparedStatement statement = prepare(sql, selectionArgs)) {
            ResultSetMetaData meta = statement.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(names);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rows.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        } catch (SQLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            return ContentUris.withAppendedId(uri, insert(uri.getPathSegments().get(0), values));
        } catch (SQLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
