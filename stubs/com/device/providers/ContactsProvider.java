/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw_contacts, their data rows (mimetype, data1..data10, data14 the display photo's file id,
 * data15), contacts (one per raw contact), and display photos kept as files: writing
 * raw_contacts/<id>/display_photo gives the raw contact's photo row a new photo file id, and
 * display_photo/<photo file id> reads that file.
 */
package com.device.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class ContactsProvider extends SQLiteProvider {

    private File photoDir;

    public ContactsProvider() {
        super("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1, data2, data3,"
                        + " data4, data5, data6, data7, data8, data9, data10, data14, data15)",
                "CREATE VIEW contacts AS SELECT _id FROM raw_contacts",
                "CREATE TABLE photo_files (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER)");
    }

    @Override
    public boolean onCreate() {
        try {
            photoDir = Files.createTempDirectory("display_photo").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return super.onCreate();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long fileId;
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            String rawContactId = uri.getPathSegments().get(1);
            ContentValues photo = new ContentValues();
            photo.put(Data.RAW_CONTACT_ID, rawContactId);
            fileId = db.insertOrThrow("photo_files", null, photo);
            ContentValues file = new ContentValues();
            file.put(Photo.PHOTO_FILE_ID, fileId);
            if (db.update("data", file, "raw_contact_id = ? AND mimetype = ?",
                    new String[] { rawContactId, Photo.CONTENT_ITEM_TYPE }) == 0) {
                photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                photo.put(Photo.PHOTO_FILE_ID, fileId);
                db.insertOrThrow("data", null, photo);
            }
        } else {
            fileId = ContentUris.parseId(uri);
        }
        return ParcelFileDescriptor.open(new File(photoDir, Long.toString(fileId)),
                ParcelFileDescriptor.parseMode(mode));
    }
}
