package com.fenmeria.easebackup.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.BackupRecord2;
import com.fenmeria.easebackup.history.HistoryList;

import java.io.File;
import java.nio.file.Files;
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

    private static AppBackupRecord save(Context context, BackupHistoryStore store, File volumeDir, long date,
            String fileName) throws Exception {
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

        assertTrue(new File(dir, "EaseBackup/com.example.notes.history").isFile());
        assertEquals(2, store.getEntries("com.example.notes").size());
        assertEquals(new Date(2000L), store.getLatestEntry("com.example.notes").getDate());
        List<HistoryList> apps = store.getApps();
        assertEquals(1, apps.size());
        assertEquals(2, apps.get(0).getRecordCount());
    }

    @Test
    public void mergesTheRecordsOfEveryVolume() throws Exception {
        File first = Files.createTempDirectory("first").toFile();
        File second = Files.createTempDirectory("second").toFile();
        StorageVolume firstVolume = volume(first);
        StorageVolume secondVolume = volume(second);
        BackupHistoryStore store = new BackupHistoryStore(context);
        store.addStorage(firstVolume);
        store.addStorage(secondVolume);

        store.setCurrentStorage(firstVolume);
        save(context, store, first, 1000L, "notes_1.apk");
        store.setCurrentStorage(secondVolume);
        save(context, store, second, 2000L, "notes_2.apk");

        assertTrue(new File(first, "EaseBackup/com.example.notes.history").isFile());
        assertTrue(new File(second, "EaseBackup/com.example.notes.history").isFile());
        assertEquals(2, store.getEntries("com.example.notes").size());
        assertEquals(1, store.getApps().size());

        store.removeStorage(secondVolume);
        List<BackupRecord2> left = store.getEntries("com.example.notes");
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

        assertTrue(store.addDate("com.example.notes", new Date(1000L))); // addDate removes
        assertFalse(new File(dir, "EaseBackup/notes_1.apk").exists());
        assertTrue(new File(dir, "EaseBackup/notes_2.apk").exists());
        assertEquals(1, store.getEntries("com.example.notes").size());
        assertFalse(store.addDate("com.example.notes", new Date(1000L)));

        assertTrue(store.addDate("com.example.notes", new Date(2000L)));
        assertFalse(history.exists());
        assertNull(store.getLatestEntry("com.example.notes"));
        assertTrue(store.getApps() == null || store.getApps().isEmpty());
    }
}
