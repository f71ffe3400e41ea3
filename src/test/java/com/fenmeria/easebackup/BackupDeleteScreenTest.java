/*
 * Exercises deleting backups end to end. The restore screen's delete item swaps in the delete
 * page, rows and versions are picked there, and the deletes the page hands off are run in
 * WorkerService. The test then checks the files on disk and the store's records. setUp saves three
 * records for two apps before the activity starts, so each test begins with two rows, Gone then
 * Notes. run() replays a started service intent through a parcel and waits on its tasks, and
 * runDelete() connects the page's menu handler to run(). The last test skips the UI and builds the
 * delete strategies directly.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.DeletingBackupStrategy;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.action.TaskState;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.ContactsHistory;
import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.storage.BackupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupDeleteScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackupManager store;
    /**
     * The store's default directory, where the backup files named in the assertions are written.
     */
    private File dir;
    private MainActivity activity;

    /** Notes is backed up at versions 1 and 2; Gone once, with an APK and its data. */
    @Before
    public void setUp() throws Exception {
        Backups.mountStorage();
        store = BackupManager.getInstance(app);
        dir = store.getDefaultDir();
        Backups.save(app, store, "com.example.notes", "Notes", 1, 1000L, "notes_1.apk");
        Backups.save(app, store, "com.example.notes", "Notes", 2, 2000L, "notes_2.apk");
        Backups.save(app, store, "com.example.gone", "Gone", 1, 1000L, "gone.apk", "gone.tar");
        // The activity is built after the records exist, so its screen lists them on first load.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AppRestoreFragment page() {
        // The fragment now shown in the content frame, which the delete page replaces.
        return (AppRestoreFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The restore screen's delete item, then the delete page once it has loaded. */
    private BackupDeleteFragment openDeletePage() throws Exception {
        Backups.startRestoreScreen(activity).onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.delete_backup, 0, 0, null));
        // The page swap is not immediate, so the test waits until the content frame holds the
        // delete page.
        Backups.settleUntil(() -> page() instanceof BackupDeleteFragment);
        return (BackupDeleteFragment) Backups.startRestoreScreen(activity);
    }

    /** Runs the tasks in WorkerService from a parcelled copy of the intent, as on a device, until they finish. */
    private List<ActionTask> run(Intent started) throws Exception {
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a parcel and reading it back sends the extras through real
        // marshalling, so a strategy that does not parcel correctly fails here.
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the app's Parcelable extras in the copy could not be
        // unmarshalled.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        // startCommand(0, 1) passes no flags and start id 1.
        WorkerService service = Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1).get();
        List<ActionTask> tasks = service.getTasks();
        // Only the last task's state is awaited, so the list must hold at least one task.
        Backups.settleUntil(() -> tasks.get(tasks.size() - 1).getState() == TaskState.FINISHED);
        return tasks;
    }

    /** The page's delete item, with the deletes it hands to WorkerService run. */
    private ActionTask runDelete(BackupDeleteFragment screen, int itemId) throws Exception {
        screen.onRestoreItemSelected(new ActionMenuItem(activity, 0, itemId, 0, 0, null));
        // Selecting the item starts both the service, whose intent is taken here, and the progress
        // activity.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ActionProgressActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        List<ActionTask> tasks = run(started);
        // Each delete here concerns one app, so exactly one task is expected.
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    @Test
    public void deletingAnOlderBackupRemovesItsFilesAndRecord() throws Exception {
        BackupDeleteFragment screen = openDeletePage();
        assertEquals(2, screen.getListAdapter().getCount());
        // Row 1 is Notes, and its click opens the version dialog. Entry 1 picks the version 1
        // backup dated 1000, which the assertions later find removed.
        screen.onListItemClick(1);
        Backups.settle();
        ListView versions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = versions.getAdapter();
        versions.performItemClick(adapter.getView(1, null, versions), 1, adapter.getItemId(1));
        // The row is checked after the version is chosen, so the delete applies to that version
        // alone.
        screen.setItemChecked(1, true);

        ActionTask task = runDelete(screen, R.id.delete);

        assertEquals(ResultCode.FINISHED, task.getResult().getResultCode());
        assertEquals("Notes", task.getTitle(app).toString());
        // Only notes_1.apk goes; the version 2 file and record stay, leaving one entry dated 2000.
        assertFalse(new File(dir, "notes_1.apk").exists());
        assertTrue(new File(dir, "notes_2.apk").exists());
        assertEquals(1, store.getEntries("com.example.notes").size());
        assertEquals(new Date(2000L), store.getLatestEntry("com.example.notes").getDate());
    }

    @Test
    public void deletingAllOfAnAppsBackupsRemovesItsFileAndItsRestoreRow() throws Exception {
        BackupDeleteFragment screen = openDeletePage();
        // Row 0 is Gone.
        screen.setItemChecked(0, true);

        ActionTask task = runDelete(screen, R.id.delete_all);

        assertEquals(ResultCode.FINISHED, task.getResult().getResultCode());
        // delete_all removes the app's history file as well as both files its record named.
        assertFalse(new File(dir, "com.example.gone.history").exists());
        assertFalse(new File(dir, "gone.apk").exists());
        assertFalse(new File(dir, "gone.tar").exists());
        // The page drops Gone's row later, so the count is awaited.
        Backups.settleUntil(() -> screen.getListAdapter().getCount() == 1);
        assertEquals(1, screen.getListAdapter().getCount());
        // Navigation item 0 leads back to the restore page, which is rebuilt without Gone.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        Backups.settleUntil(() -> !(page() instanceof BackupDeleteFragment));
        AppRestoreFragment restore = Backups.startRestoreScreen(activity);
        assertFalse(restore instanceof BackupDeleteFragment);
        assertEquals(1, restore.getListAdapter().getCount());
        // The row's cursor prints as its app name.
        assertEquals("Notes", ((HistoryCursor) restore.getListAdapter().getItem(0)).toString());
    }

    @Test
    public void deletingABackupThatIsAlreadyGoneReportsAFailure() throws Exception {
        BackupDeleteFragment screen = openDeletePage();
        store.addDate("com.example.gone", new Date(1000L)); // removes it behind the page's back
        screen.setItemChecked(0, true);

        ActionTask task = runDelete(screen, R.id.delete);

        // The task still reaches FINISHED, but its result carries the failure code and the
        // delete-failed title.
        assertEquals(ResultCode.EXCEPTION_OCCURRED, task.getResult().getResultCode());
        assertEquals(app.getString(R.string.delete_backup_files_action_failed), task.getResult().getTitle());
    }

    private void saveContacts(long date, String file) throws Exception {
        ContactsHistory record = new ContactsHistory(app);
        record.setBackupDate(new Date(date));
        // An empty file is created so the record names a file that exists and its removal can be
        // checked.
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
        // One strategy removes a single contacts backup by date and the other removes a set of
        // dates. Here each removes one, leaving only the backup dated 3000.
        actions.add(new DeletingBackupStrategy.DeletingEntryBackupStragegy(DataType.CONTACTS, new Date(1000L)));
        actions.add(new DeletingBackupStrategy.BatchDeletingEntryBackupStragegy(DataType.CONTACTS,
                new HashSet<Date>(Arrays.asList(new Date(2000L)))));

        // Each strategy runs as its own task; the results are checked in list order.
        List<ActionTask> tasks = run(new Intent(app, WorkerService.class).putParcelableArrayListExtra("extra_action_list", actions));

        assertEquals(ResultCode.FINISHED, tasks.get(0).getResult().getResultCode());
        assertEquals(ResultCode.FINISHED, tasks.get(1).getResult().getResultCode());
        assertFalse(new File(dir, "contacts_1.vcf").exists());
        assertFalse(new File(dir, "contacts_2.vcf").exists());
        assertEquals(Collections.singleton(new Date(3000L)), store.getDatesByType(DataType.CONTACTS));
    }
}
