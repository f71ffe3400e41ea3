/*
 * Stand-in base for the device's system content providers that Robolectric lacks (contacts, call
 * log, browser bookmarks): the rows are kept in real SQLite tables, in an in-memory database of the
 * provider's own. The first segment of a URI's path names the table; selection, selectionArgs and
 * sortOrder go to SQLite as given, and values as parameters.
 */
package com.device.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class SQLiteProvider extends ContentProvider {

    private final String[] schema;

    protected SQLiteDatabase db;

    /** schema: the statements that create the provider's tables and views. */
    protected SQLiteProvider(String... schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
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
