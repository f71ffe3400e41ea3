package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.DeletingBackupStrategy;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.action.TaskState;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.ContactsHistory;
import com.fenmeria.easebackup.storage.BackupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupDeleteScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackupManager store;
    private File dir;

    /** Notes is backed up at versions 1 and 2; Gone once, with an APK and its data. */
    @Before
    public void setUp() throws Exception {
        Backups.mountStorage();
        store = BackupManager.getInstance(app);
        dir = store.getDefaultDir();
        Backups.save(app, store, "com.example.notes", "Notes", 1, 1000L, "notes_1.apk");
        Backups.save(app, store, "com.example.notes", "Notes", 2, 2000L, "notes_2.apk");
        Backups.save(app, store, "com.example.gone", "Gone", 1, 1000L, "gone.apk", "gone.tar");
    }

    /** Runs the tasks in WorkerService from a parcelled copy of the intent, as on a device, until they finish. */
    private List<ActionTask> run(Intent started) throws Exception {
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(getClass().getClassLoader());
        WorkerService service = Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1).get();
        List<ActionTask> tasks = service.getTasks();
        Backups.settleUntil(() -> tasks.get(tasks.size() - 1).getState() == TaskState.FINISHED);
        return tasks;
    }

    private void saveContacts(long date, String file) throws Exception {
        ContactsHistory record = new ContactsHistory(app);
        record.setBackupDate(new Date(date));
        new FileOutputStream(new File(dir, file)).close();
        record.addBackupFile(new File(dir, file));
        store.deleteEntry(record, false); // deleteEntry saves the record
    }

    @Test
    public void theDataTypeStrategiesDeleteThatTypesBackups() throws Exception {
        saveContacts(1000L, "contacts_1.vcf");
        saveContacts(2000L, "contacts_2.vcf");
        saveContacts(3000L, "contacts_3.vcf");
        ArrayList<DeletingBackupStrategy> actions = new ArrayList<DeletingBackupStrategy>();
        actions.add(new DeletingBackupStrategy.DeletingEntryBackupStragegy(DataType.CONTACTS, new Date(1000L)));
        actions.add(new DeletingBackupStrategy.BatchDeletingEntryBackupStragegy(DataType.CONTACTS,
                new HashSet<Date>(Arrays.asList(new Date(2000L)))));

        List<ActionTask> tasks = run(new Intent(app, WorkerService.class).putParcelableArrayListExtra("extra_action_list", actions));

        assertEquals(ResultCode.FINISHED, tasks.get(0).getResult().getResultCode());
        assertEquals(ResultCode.FINISHED, tasks.get(1).getResult().getResultCode());
        assertFalse(new File(dir, "contacts_1.vcf").exists());
        assertFalse(new File(dir, "contacts_2.vcf").exists());
        assertEquals(Collections.singleton(new Date(3000L)), store.getDatesByType(DataType.CONTACTS));
    }
}
