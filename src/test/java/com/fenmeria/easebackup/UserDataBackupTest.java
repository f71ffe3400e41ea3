/*
 * Backs up contacts, the call log and bookmarks through WorkerService against Robolectric content
 * providers, then restores them into freshly registered, empty providers and compares the rows.
 * run wraps one Parcelable action, a backup entry or a RestoreIntent, in the extra_action_list
 * intent, runs the service and returns the first task's result. backUp adds checks on the .history
 * file and file names and hands back the RestoreIntent that each test runs twice: the first
 * restore adds every item and the second finds them all present. rows gives a sorted snapshot, so
 * the provider's contents before backup and after restore compare with equals.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.device.providers.BrowserProvider;
import com.device.providers.CallLogProvider;
import com.device.providers.ContactsProvider;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.ContentCountable;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.history.BackupFileInfo;
import com.fenmeria.easebackup.storage.BackupManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Backs user data up from the device's providers and restores it, through WorkerService as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class UserDataBackupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        // Each test starts from mounted storage before any backup is written.
        Backups.mountStorage();
    }

    private ActionResult run(Parcelable item) throws Exception {
        // The list holds exactly one action, so the service runs one task.
        ArrayList<Parcelable> actions = new ArrayList<Parcelable>();
        actions.add(item);
        WorkerService service = Backups.startService(
                new Intent(app, WorkerService.class).putParcelableArrayListExtra("extra_action_list", actions));
        // Waits until every task is done before reading the result.
        Backups.awaitFinished(service.getTasks());
        return service.getTasks().get(0).getResult();
    }

    /**
     * Backs the type up, checks that the type's .history file records the files it wrote under <storage>/EaseBackup/
     * (their names, sorted, match fileNames), and returns the restore request of that record as read back.
     */
    private RestoreIntent backUp(DataType type, String historyFile, String fileNames) throws Exception {
        ActionResult result = run(BackupableEntryFactory.create(app, type));
        // The result message is shown if the backup did not finish.
        assertEquals(result.getMessage(), ResultCode.FINISHED, result.getResultCode());
        Backups.mountStorage(); // a new store reads the .history file
        File dir = BackupManager.getInstance(app).getDefaultDir();
        assertTrue(new File(dir, historyFile).isFile());
        // The restore comes from the newest record of this type as the new store read it.
        RestoreIntent restore = BackupManager.getInstance(app).getLatestEntryByType(type).createRestoreIntent();
        List<String> names = new ArrayList<String>();
        for (BackupFileInfo file : restore.getBackupFiles()) {
            // Every file must be valid and lie directly in the default backup directory.
            assertTrue(file.isValid());
            assertEquals(dir, file.getFile().getParentFile());
            names.add(file.getFileName());
        }
        // Sorted so the joined names have a fixed order; matches needs the whole string to fit,
        // e.g. a contacts_ .dat name, a space, then an hd_photo_ .zip name.
        Collections.sort(names);
        assertTrue(names.toString(), String.join(" ", names).matches(fileNames));
        return restore;
    }

    /** The rows of the columns, sorted, as text. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        // No selection, so every row of the URI is read.
        Cursor cursor = resolver.query(uri, columns, null, null, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                // Blob columns become text through Arrays.toString, so the favicon {9, 8, 7} reads
                // "[9, 8, 7]"; other columns use getString, a null value reads "null", and each
                // value ends with '|'.
                row.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? Arrays.toString(cursor.getBlob(i))
                        : cursor.getString(i)).append('|');
            }
            rows.add(row.toString());
        }
        cursor.close();
        // Sorting makes the comparison independent of insertion order.
        Collections.sort(rows);
        return rows;
    }

    private int count(DataType type) {
        // A new entry of the type is built each time, so the count reflects the provider as it is
        // now.
        return ((ContentCountable) BackupableEntryFactory.create(app, type)).getContentCount();
    }

    private static ContentValues values(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments come as column and value pairs; an odd count makes index i + 1 run out of
        // bounds.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.putObject((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return values;
    }

    private long addContact(String given, String family, String number) {
        // A raw contact with no account name; its id is parsed from the returned URI and ties the
        // name row and the mobile phone row to it.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values(RawContacts.ACCOUNT_NAME, null)));
        resolver.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, id, Data.MIMETYPE,
                StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, given + " " + family,
                StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family));
        resolver.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, id, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER, number, Phone.TYPE, Phone.TYPE_MOBILE));
        return id;
    }

    /** The bytes of the one display photo on the device. */
    private byte[] displayPhoto() throws Exception {
        // data14 is the photo row's file id, which names the display photo under
        // DisplayPhoto.CONTENT_URI.
        Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { "data14" }, "data14 IS NOT NULL", null, null);
        // Exactly one display photo must exist; a duplicate from a second restore would fail here.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        Uri photo = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, cursor.getLong(0));
        cursor.close();
        try (InputStream in = resolver.openAssetFileDescriptor(photo, "r").createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void contactsWithAnHdPhotoComeBackOnceIntoAnEmptyAddressBook() throws Exception {
        // Turns on the HD avatar setting, so the backup also writes the hd_photo zip that backUp's
        // pattern expects.
        PreferenceManagerHelper.getDefaultSharedPreferences(app).edit()
                .putBoolean(R.id.backup_contacts_hd_avtar, true).commit();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        addContact("Ann", "Lee", "+1 555 0100");
        long bob = addContact("Bob", "Stone", "+1 555 0111");
        byte[] photo = { 1, 2, 3, 4, 5 };
        // The display photo directory of Bob's raw contact; the five bytes are written through its
        // file descriptor.
        Uri bobsPhoto = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, bob),
                RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        try (OutputStream out = resolver.openAssetFileDescriptor(bobsPhoto, "rw").createOutputStream()) {
            out.write(photo);
        }
        // Snapshot of the address book before the backup, used after the restores.
        List<String> contacts = rows(Data.CONTENT_URI, Data.MIMETYPE, "data1", "data2", "data3");

        RestoreIntent restore = backUp(DataType.CONTACTS, "contact.history",
                "contacts_\\d{14}\\.dat hd_photo_\\d{14}\\.zip");
        // Registering the provider again gives the restore an empty address book.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY); // an empty address book
        ActionResult first = run(restore);
        ActionResult again = run(restore); // the skip setting is on by default

        // The format arguments go from 2, 0 on the first run to 0, 2 on the second, since the
        // second run finds both contacts already present.
        assertEquals(app.getString(R.string.contacts_restore_result, 2, 0), first.getMessage());
        assertEquals(app.getString(R.string.contacts_restore_result, 0, 2), again.getMessage());
        // Still two contacts, so the second run added no duplicates.
        assertEquals(2, count(DataType.CONTACTS));
        assertEquals(contacts, rows(Data.CONTENT_URI, Data.MIMETYPE, "data1", "data2", "data3"));
        // The HD photo comes back byte-for-byte.
        assertArrayEquals(photo, displayPhoto());

        // A provider whose applyBatch always throws turns the same restore into
        // EXCEPTION_OCCURRED.
        Robolectric.setupContentProvider(RefusingContactsProvider.class, ContactsContract.AUTHORITY);
        assertEquals(ResultCode.EXCEPTION_OCCURRED, run(restore).getResultCode());
    }

    /** An address book that takes no batch of operations. */
    public static class RefusingContactsProvider extends ContactsProvider {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException {
            throw new OperationApplicationException("refused");
        }
    }

    @Test
    public void callLogIsBackedUpAndRestoredOnceAndAnEmptyOneIsUnavailable() throws Exception {
        // With an empty call log the backup fails, reporting call_log_unavaliable.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        ActionResult empty = run(BackupableEntryFactory.create(app, DataType.CALL_LOG));
        assertEquals(ResultCode.EXCEPTION_OCCURRED, empty.getResultCode());
        assertEquals(app.getString(R.string.call_log_unavaliable), empty.getMessage());
        // Two calls 360000 ms apart, one incoming lasting 65 seconds and one missed with no
        // duration.
        resolver.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.NUMBER, "+1 555 0100", CallLog.Calls.TYPE,
                CallLog.Calls.INCOMING_TYPE, CallLog.Calls.DATE, 1700000000000L, CallLog.Calls.DURATION, 65));
        resolver.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.NUMBER, "+1 555 0111", CallLog.Calls.TYPE,
                CallLog.Calls.MISSED_TYPE, CallLog.Calls.DATE, 1700000360000L, CallLog.Calls.DURATION, 0));
        String[] columns = { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION };
        List<String> calls = rows(CallLog.Calls.CONTENT_URI, columns);

        RestoreIntent restore = backUp(DataType.CALL_LOG, "call_log.history", "call_\\d{14}\\.dat");
        // A fresh, empty call log to restore into.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        ActionResult first = run(restore);
        ActionResult again = run(restore);

        // The three format arguments go from 2, 0, 0 to 0, 2, 0 as the second run finds both calls
        // present.
        assertEquals(app.getString(R.string.call_log_restore_result, 2, 0, 0), first.getMessage());
        assertEquals(app.getString(R.string.call_log_restore_result, 0, 2, 0), again.getMessage());
        // The restored rows match the originals in number, type, date and duration.
        assertEquals(calls, rows(CallLog.Calls.CONTENT_URI, columns));
    }

    @Test
    public void bookmarksAreBackedUpAndRestoredOnce() throws Exception {
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        // Two bookmarks (bookmark 1), one with a favicon, and a visited page (bookmark 0) that is
        // not a bookmark.
        resolver.insert(Browser.BOOKMARKS_URI, values("title", "Example", "url", "https://example.com/", "created",
                1700000000000L, "date", 1700000360000L, "visits", 3, "favicon", new byte[] { 9, 8, 7 }, "bookmark", 1));
        resolver.insert(Browser.BOOKMARKS_URI, values("title", "Docs", "url", "https://example.org/docs", "created",
                1700000720000L, "date", 0, "visits", 0, "bookmark", 1));
        resolver.insert(Browser.BOOKMARKS_URI, values("title", "Visited", "url", "https://example.net/", "created",
                0, "date", 1700000720000L, "visits", 1, "bookmark", 0));
        String[] columns = { "title", "url", "created", "date", "visits", "favicon", "bookmark" };
        // Rows begin with the title, so "Docs" and "Example" sort before "Visited" and the first
        // two rows are the bookmarks.
        List<String> bookmarks = rows(Browser.BOOKMARKS_URI, columns).subList(0, 2); // the visited page sorts last

        RestoreIntent restore = backUp(DataType.BOOKMARK, "bookmark.history", "bookmarks_\\d{14}\\.dat");
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        ActionResult first = run(restore);
        ActionResult again = run(restore);

        // The three format arguments go from 2, 0, 0 to 0, 2, 0 as the second run finds both
        // bookmarks present.
        assertEquals(app.getString(R.string.bookmark_restore_result, 2, 0, 0), first.getMessage());
        assertEquals(app.getString(R.string.bookmark_restore_result, 0, 2, 0), again.getMessage());
        // The fresh provider ends up with exactly the two bookmarks; the visited page is not among
        // the restored rows.
        assertEquals(bookmarks, rows(Browser.BOOKMARKS_URI, columns));
    }
}
