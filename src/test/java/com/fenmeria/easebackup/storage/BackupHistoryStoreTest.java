/*
 * Tests the per-package backup history kept on storage volumes under Robolectric. All but the last
 * test give a store one or two volumes on fresh temporary folders and choose where saves go with
 * setCurrentStorage. They then save app records or write history files by hand, and check both the
 * .history files under EaseBackup and what the queries return. The two-volume checks run on
 * BackupHistoryStore and BackupRecordStore alike through one generic helper, and the last test
 * covers the one-file XmlHistoryStore.
 */
package com.fenmeria.easebackup.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupHistoryStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A volume on a folder of its own. */
    private static StorageVolume volume(final File dir) {
        // Every answer but the folder is fixed: writable, available and primary. As a result a
        // test never depends on the state of a real medium.
        return new StorageVolume() {
            public File getDirectory() {
                return dir;
            }

            public boolean isWritable() {
                return true;
            }

            public boolean isAvailable() {
                return true;
            }

            public StorageType getStorageType() {
                return StorageType.PRIMARY;
            }
        };
    }

    private BackupHistoryStore storeOn(File dir) {
        BackupHistoryStore store = new BackupHistoryStore(context);
        store.addStorage(volume(dir));
        store.setCurrentStorage(volume(dir));
        return store;
    }

    private static AppBackupRecord save(Context context, BackupHistory store, File volumeDir, long date,
            String fileName) throws Exception {
        // The record points at volumeDir/EaseBackup for package com.example.notes. Its date is
        // what getLatestEntry and addDate later compare, and fileName names the file that removal
        // by date deletes.
        AppBackupRecord record = com.fenmeria.easebackup.Backups.record(context, new File(volumeDir, "EaseBackup"),
                "com.example.notes", "Notes", 1, date, fileName);
        assertTrue(store.deleteEntry(record, false)); // deleteEntry saves the record
        return record;
    }

    @Test
    public void savesRecordsIntoThePackagesHistoryFile() throws Exception {
        File dir = Files.createTempDirectory("volume").toFile();
        BackupHistoryStore store = storeOn(dir);

        save(context, store, dir, 1000L, "notes_1.apk");
        save(context, store, dir, 2000L, "notes_2.apk");

        // Both saves share the one file named after the package. So getApps yields one list
        // holding two records, and the latest entry is the one dated 2000.
        assertTrue(new File(dir, "EaseBackup/com.example.notes.history").isFile());
        assertEquals(2, store.getEntries("com.example.notes").size());
        assertEquals(new Date(2000L), store.getLatestEntry("com.example.notes").getDate());
        List<HistoryList> apps = store.getApps();
        assertEquals(1, apps.size());
        assertEquals(2, apps.get(0).getRecordCount());
    }

    @Test
    public void mergesTheRecordsOfEveryVolume() throws Exception {
        mergesTheRecordsOfEveryVolume(new BackupHistoryStore(context));
        // The record store hands the volumes it is given on to its history store.
        mergesTheRecordsOfEveryVolume(new BackupRecordStore(context));
    }

    /**
     * The intersection bound lets one body call the methods of both interfaces on either store
     * type.
     */
    private <S extends BackupHistory & BackupHistoryQuery> void mergesTheRecordsOfEveryVolume(S store) throws Exception {
        File first = Files.createTempDirectory("first").toFile();
        File second = Files.createTempDirectory("second").toFile();
        StorageVolume firstVolume = volume(first);
        StorageVolume secondVolume = volume(second);
        store.addStorage(firstVolume);
        store.addStorage(secondVolume);

        // Switching the current volume between saves sends each record to its own volume. Both
        // folders then hold a history file for the same package, while the queries merge them into
        // one app with two entries.
        store.setCurrentStorage(firstVolume);
        save(context, store, first, 1000L, "notes_1.apk");
        store.setCurrentStorage(secondVolume);
        save(context, store, second, 2000L, "notes_2.apk");

        assertTrue(new File(first, "EaseBackup/com.example.notes.history").isFile());
        assertTrue(new File(second, "EaseBackup/com.example.notes.history").isFile());
        assertEquals(2, store.getEntries("com.example.notes").size());
        assertEquals(1, store.getApps().size());

        // Removing a volume drops its records from the queries, so only the record dated 1000 on
        // the first volume is left.
        store.removeStorage(secondVolume);
        List<HistoryRecord> left = store.getEntries("com.example.notes");
        assertEquals(1, left.size());
        assertEquals(new Date(1000L), left.get(0).getDate());
    }

    @Test
    public void removesRecordsByDateWithTheirFiles() throws Exception {
        File dir = Files.createTempDirectory("volume").toFile();
        BackupHistoryStore store = storeOn(dir);
        save(context, store, dir, 1000L, "notes_1.apk");
        save(context, store, dir, 2000L, "notes_2.apk");
        File history = new File(dir, "EaseBackup/com.example.notes.history");

        // Removal by date also deletes that record's backup file and leaves the other one in
        // place. A second call for the same date finds nothing and returns false.
        assertTrue(store.addDate("com.example.notes", new Date(1000L))); // addDate removes
        assertFalse(new File(dir, "EaseBackup/notes_1.apk").exists());
        assertTrue(new File(dir, "EaseBackup/notes_2.apk").exists());
        assertEquals(1, store.getEntries("com.example.notes").size());
        assertFalse(store.addDate("com.example.notes", new Date(1000L)));

        // Removing the last record deletes the package's history file, so there is no latest entry
        // and no app left. getApps may answer either null or an empty list.
        assertTrue(store.addDate("com.example.notes", new Date(2000L)));
        assertFalse(history.exists());
        assertNull(store.getLatestEntry("com.example.notes"));
        assertTrue(store.getApps() == null || store.getApps().isEmpty());
    }

    private static void write(File file, String xml) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheUserDataHistoriesOfAVolume() throws Exception {
        File dir = Files.createTempDirectory("volume").toFile();
        // A calendar history has no record kind: it lists with no records instead of failing the read.
        write(new File(dir, "EaseBackup/calendar.history"), "<Calendar><Record date=\"1000\"/></Calendar>");
        // The history file is written before the store is built, so the store finds it on the
        // volume rather than through a save.
        BackupHistoryStore store = storeOn(dir);
        List<HistoryList> others = store.getOtherEntries();
        assertEquals(1, others.size());
        assertEquals(0, others.get(0).getRecordCount());

        // A one-file history with a Ringtone section is written here. A separate
        // BackupHistoryManager on the same folder then reports RINGTONE as its only entry type.
        write(new File(dir, "EaseBackup/BackupHistory.xml"),
                "<BackupHistory><Ringtone><Record date=\"1000\"/></Ringtone></BackupHistory>");
        BackupHistoryManager manager = new BackupHistoryManager(context);
        manager.addStorage(volume(dir));
        assertEquals(Collections.singleton(DataType.RINGTONE), manager.getEntryTypes());
    }

    @Test
    public void theOneFileHistorySavesTheAppsListFileOnlyWhenAsked() throws Exception {
        File dir = Files.createTempDirectory("history").toFile();
        // The store is built on one BackupHistory.xml. With false as deleteEntry's second argument
        // the per-package list file is not written, and with true it is, while the records from
        // both calls are still counted.
        XmlHistoryStore store = new XmlHistoryStore(context, new File(dir, "BackupHistory.xml"));
        File listFile = new File(dir, "com.example.notes.history");

        assertTrue(store.deleteEntry(com.fenmeria.easebackup.Backups.record(context, dir, "com.example.notes", "Notes", 1,
                1000L, "notes_1.apk"), false));
        assertFalse(listFile.exists());
        assertTrue(store.deleteEntry(com.fenmeria.easebackup.Backups.record(context, dir, "com.example.notes", "Notes", 1,
                2000L, "notes_2.apk"), true));
        assertTrue(listFile.isFile());
        assertEquals(2, store.getEntries("com.example.notes").size());
    }
}
