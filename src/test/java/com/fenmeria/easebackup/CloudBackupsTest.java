/*
 * Before each test, setUp builds a full fixture: temporary device and Dropbox folders named
 * through system properties, a contacts provider holding two contacts, two installed apps each
 * with a preferences file, and the cloud section opened and signed in. It then uploads both apps
 * and the contacts through WorkerService. The tests reopen the section on its backups screen, pick
 * rows on the apps page (0) or the user-data page (1), answer the Wi-Fi prompt and run the intent
 * the page started, first passing it through a Parcel as a device would. They then check the
 * restored files, the provider folder and BackupHistory.xml. Purchase is granted per test and
 * withdrawn in tearDown, so the unpaid test sees the upsell.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.android.vending.billing.PurchaseState;
import com.device.providers.ContactsProvider;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.CloudBackupAction;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.action.TaskState;
import com.fenmeria.easebackup.cloud.CloudAppListFragment;
import com.fenmeria.easebackup.cloud.CloudBackupActivity;
import com.fenmeria.easebackup.cloud.CloudBackupListFragment;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.cloud.CloudSectionFragment;
import com.fenmeria.easebackup.cloud.DeletingCloudBackupDialog;
import com.fenmeria.easebackup.cloud.ViewCloudBackupFragment;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.ContentCountable;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.storage.CloudServiceManager;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud section's backups page over Dropbox's stand-in (its app folder is a local folder):
 * two apps and the contacts backed up there, then listed, restored and deleted from the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The stand-in's app folder, where the backups go. */
    private File dropbox;

    /**
     * Kept so a test can find notes' preferences file under its data folder.
     */
    private PackageInfo notes;

    /**
     * Replaced on each openSection call; section() and findPage always look at the newest
     * activity.
     */
    private CloudBackupActivity activity;

    @Before
    public void setUp() throws Exception {
        Backups.mountStorage();
        // Must be set before installApp, which writes each app's preferences file under this root.
        System.setProperty("easebackup.device.root", Files.createTempDirectory("device").toFile().getPath());
        dropbox = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("dropbox.app.folder", dropbox.getPath());
        // Registered before addContact, which inserts through it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Flags 0: neither app is a system app, unlike the launcher.
        notes = Backups.installApp(app, "com.example.notes", 0);
        PackageInfo tasks = Backups.installApp(app, "com.example.tasks", 0);
        // Two contacts, so a restore into an empty address book can be checked by a count of 2.
        addContact("Ann Lee", "+1 555 0100");
        addContact("Bob Stone", "+1 555 0111");

        // the user opens the cloud section and signs in, then the apps and the contacts are backed up there
        openSection();
        AppEntry[] apps = { entry(notes, "Notes"), entry(tasks, "Tasks") };
        // All three uploads run in one service; each must finish for the fixture to be usable.
        for (ActionTask task : Backups.runInService(new CloudBackupAction(CloudProvider.DROPBOX, apps[0]),
                new CloudBackupAction(CloudProvider.DROPBOX, apps[1]),
                new CloudBackupAction(CloudProvider.DROPBOX, BackupableEntryFactory.create(app, DataType.CONTACTS)))) {
            assertEquals(task.getResult().getMessage(), ResultCode.FINISHED, task.getResult().getResultCode());
        }
    }

    @After
    public void tearDown() {
        // setUp never grants the purchase itself; the tests that need it grant it.
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, false);
        System.clearProperty("easebackup.device.root");
        System.clearProperty("dropbox.app.folder");
    }

    private AppEntry entry(PackageInfo info, String name) {
        AppEntry entry = new AppEntry(app, info);
        // The name is what the apps page lists and what a restore task shows as its title.
        entry.appName = name;
        entry.setBackupMode(AppEntry.buildBackupMode(true, true));
        return entry;
    }

    private void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.putNull(RawContacts.ACCOUNT_NAME);
        // The new raw contact's id is the last path segment of the returned URI.
        long id = Long.parseLong(app.getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        // The name and the number go in separate data rows, both tied to the raw contact id.
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Opens the cloud section on Dropbox, signed in once its sign-in has come back. */
    private void openSection() throws Exception {
        activity = Robolectric.buildActivity(CloudBackupActivity.class, new Intent(app, CloudBackupActivity.class)
                .putExtra("service_type", CloudProvider.DROPBOX)).setup().get();
        // Waits until the section has its history, which also means the sign-in has come back.
        Backups.settleUntil(() -> activity.getBackupHistory() != null);
        Backups.settle(); // the screen built anew with the history
        assertTrue(CloudServiceManager.getInstance(app).getService(CloudProvider.DROPBOX).isLoggedIn());
    }

    private CloudSectionFragment section() {
        return (CloudSectionFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The page of the backups screen now shown, once its list has loaded. */
    private <T extends SelectableListFragment> T page(int position) throws Exception {
        // Polls until the page exists and its list is shown; after ten seconds it returns what it
        // finds, possibly null.
        Backups.settleUntil(() -> findPage(position) != null && findPage(position).getListView().isShown());
        return findPage(position);
    }

    @SuppressWarnings("unchecked")
    private <T extends SelectableListFragment> T findPage(int position) {
        android.support.v4.app.Fragment screen = section().getChildFragmentManager().findFragmentById(R.id.cloud_section);
        // Returns null unless the backups screen (ViewCloudBackupFragment) fills cloud_section, so
        // a wait cannot pick up the other screen's pages.
        return !(screen instanceof ViewCloudBackupFragment) ? null : (T) screen.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Opens the section anew, as the user comes back to it, on its "backups" screen. */
    private void openBackups() throws Exception {
        openSection();
        // Navigation item 1 switches the section to its backups screen.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        Backups.settle();
    }

    /**
     * Matches on the item's toString; -1 means no item matched.
     */
    private static int indexOf(SelectableListFragment page, String name) {
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            if (page.getListAdapter().getItem(i).toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the button of the Wi-Fi prompt (shown while Wi-Fi is off) that reads "sync directly". */
    private void syncDirectly() throws Exception {
        Backups.settle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tries both buttons and clicks whichever carries the sync_directly label, so the check
        // does not depend on which side it sits.
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            if (prompt.getButton(which).getText().toString().equals(app.getString(R.string.sync_directly))) {
                prompt.getButton(which).performClick();
            }
        }
        Backups.settle();
    }

    /** Runs the tasks the page handed to WorkerService, from a parcelled copy of the intent as on a device. */
    private ActionTask runStarted() throws Exception {
        // The page starts both the service and ActionProgressActivity; each is taken off the
        // shadow's queue and the activity is checked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ActionProgressActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Writing the intent to a Parcel and reading it back makes the actions survive parcelling,
        // as they must between processes.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The app's Parcelable action classes are found through this class loader when the extras
        // are unparcelled.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        List<ActionTask> tasks = Backups.startService(intent).getTasks();
        // Each test selects one row, so one task is expected.
        assertEquals(1, tasks.size());
        // Gives up after ten seconds without failing; runFinished or the caller checks the result.
        Backups.settleUntil(() -> tasks.get(0).getState() == TaskState.FINISHED);
        return tasks.get(0);
    }

    private ActionTask runFinished() throws Exception {
        ActionTask task = runStarted();
        assertEquals(task.getResult().getMessage(), ResultCode.FINISHED, task.getResult().getResultCode());
        return task;
    }

    private static void select(SelectableListFragment page, int position, int action) {
        page.setItemChecked(position, true);
        // Fires the action with no ActionMode, as a menu press would.
        page.onActionItemClicked(null, new ActionMenuItem(page.getActivity(), 0, action, 0, 0, null));
    }

    private int contacts() {
        // Counts contacts through the app's own contacts entry, as a restore would see them.
        return ((ContentCountable) BackupableEntryFactory.create(app, DataType.CONTACTS)).getContentCount();
    }

    /** The row of the user-data page whose title is the label. */
    private static int indexOfTitle(SelectableListFragment page, String label) {
        // User-data rows are found by the title they show, compared with the DataType's label.
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            View row = page.getListAdapter().getView(i, null, page.getListView());
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the row and checks that its details show the backup's size: that of the provider's files named so. */
    private void assertDetailsShowTheSizeOf(SelectableListFragment page, int position, String prefix) throws Exception {
        // Adds up the sizes of the provider's files whose names start with the prefix, for example
        // every file named com.example.notes..., to get the expected backup size.
        long size = 0;
        for (File file : dropbox.listFiles((dir, name) -> name.startsWith(prefix))) {
            size += file.length();
        }
        page.onListItemClick(null, null, position, 0);
        Backups.settle();
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        // The details must show the size label followed directly by that total, formatted by
        // SystemUtils.formatFileSize.
        assertTrue(details, details.contains(app.getString(R.string.app_backup_size) + SystemUtils.formatFileSize(app, size)));
        // Dismissed so it does not stay open over the next step.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void anAppTheContactsAndTheLauncherComeBackFromTheBackupsPage() throws Exception {
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, true);
        // The launcher is a system app answering the home intent, and its data folder lies under
        // the device root.
        PackageInfo home = Backups.installLauncher(app);
        File widgets = Backups.onDevice("/data/system/users/0/appwidgets.xml");
        // Written before the launcher backup so that backup includes it.
        write(widgets, "<gs/>");
        assertEquals(ResultCode.FINISHED, Backups.runInService(new CloudBackupAction(CloudProvider.DROPBOX,
                BackupableEntryFactory.create(app, DataType.LAUNCHER))).get(0).getResult().getResultCode());
        openBackups();
        CloudAppListFragment apps = page(0);
        // Only notes and tasks are listed; the launcher backup does not add an app row.
        assertEquals(2, apps.getListAdapter().getCount());
        assertDetailsShowTheSizeOf(apps, indexOf(apps, "Notes"), "com.example.notes");
        File prefs = Backups.onDevice(notes.applicationInfo.dataDir + "/shared_prefs/prefs.xml");
        // Overwriting with "v2" lets the restore be proven by "v1" coming back.
        write(prefs, "v2");

        select(apps, indexOf(apps, "Notes"), R.id.restore);
        syncDirectly();
        ActionTask restore = runFinished();

        assertEquals("Notes", restore.getTitle(app).toString());
        assertEquals("v1", read(prefs));
        // No file named after the package is left in the cache folder once the restore finishes.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("com.example.notes")).length);

        // Registering the provider again leaves an empty address book, so a count of 2 afterwards
        // must come from the backup.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY); // an empty address book
        CloudBackupListFragment data = page(1);
        // Two user-data rows: the contacts and the launcher.
        assertEquals(2, data.getListAdapter().getCount());
        int contactsRow = indexOfTitle(data, DataType.CONTACTS.getLabel(app));
        assertDetailsShowTheSizeOf(data, contactsRow, "contacts_");
        select(data, contactsRow, R.id.restore);
        syncDirectly();
        runFinished();
        assertEquals(2, contacts());

        // The launcher's data and the widgets file are removed so the restore has to recreate
        // both.
        SystemUtils.deleteRecursively(new File(home.applicationInfo.dataDir));
        assertTrue(widgets.delete());
        select(data, indexOfTitle(data, DataType.LAUNCHER.getLabel(app)), R.id.restore);
        syncDirectly();
        runFinished();
        assertEquals("v1", read(new File(home.applicationInfo.dataDir, "shared_prefs/prefs.xml")));
        assertEquals("<gs/>", read(widgets));
    }

    @Test
    public void deletingAnAppsBackupAndThenAllEmptiesTheProvidersFolder() throws Exception {
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, true);
        openBackups();
        CloudAppListFragment apps = page(0);

        select(apps, indexOf(apps, "Notes"), R.id.delete);
        // Runs the delete task the page started; it must finish.
        runFinished();

        // Every file of notes is gone from the provider, while those of tasks remain.
        assertFalse(Arrays.toString(dropbox.list()), Arrays.stream(dropbox.list()).anyMatch(name -> name.startsWith("com.example.notes")));
        assertTrue(Arrays.stream(dropbox.list()).anyMatch(name -> name.startsWith("com.example.tasks")));
        // The provider's history drops notes and keeps tasks.
        String history = read(new File(dropbox, "BackupHistory.xml"));
        assertFalse(history.contains("com.example.notes"));
        assertTrue(history.contains("com.example.tasks"));

        // Asks to clear every backup on the provider; the confirmation dialog is then accepted.
        section().onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.clear_cloud_backup, 0, 0, null));
        Backups.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Looked up afresh on each call, since the dialog fragment is not yet there at first.
        Supplier<DeletingCloudBackupDialog> deleting = () -> DialogFragment.findInstance(section().getChildFragmentManager(),
                DeletingCloudBackupDialog.class, false);
        // Runs one main-looper task at a time so the dialog is caught as soon as it resumes,
        // before the deletion can finish as a full settle might allow.
        while (deleting.get() == null || !deleting.get().isResumed()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        deleting.get().onPause(); // the user leaves the progress dialog and comes back while the deletion runs
        deleting.get().onResume();
        // Waits until the apps page has been replaced by a new fragment, that is, the screen was
        // rebuilt after the deletion.
        Backups.settleUntil(() -> findPage(0) != apps && findPage(0) != null);

        // Exactly one toast is shown for the whole deletion.
        assertEquals(1, ShadowToast.shownToastCount());
        // The folder may be removed altogether, so a missing folder counts as empty.
        assertEquals(0, dropbox.exists() ? dropbox.list().length : 0);
        assertEquals(0, page(0).getListAdapter().getCount());
        assertEquals(0, page(1).getListAdapter().getCount());
    }

    /**
     * Sets the shadow's Wi-Fi network info to connected or disconnected.
     */
    private void setWifi(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
                        : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void aRestoreFailsWhenWifiIsLostOrTheFilesAreGoneAndSuchABackupIsStillDeleted() throws Exception {
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, true);
        openBackups();
        CloudAppListFragment apps = page(0);
        int notes = indexOf(apps, "Notes");

        setWifi(true);
        // The Wi-Fi check happens when the action is picked; switching Wi-Fi off afterwards means
        // the running task finds it lost.
        select(apps, notes, R.id.restore); // no prompt while Wi-Fi is on: the restore needs it
        setWifi(false);
        ActionResult noWifi = runStarted().getResult();
        assertEquals(app.getString(R.string.msg_interrupted_for_wifi_disconnected), noWifi.getMessage());

        // Removes the provider files of notes while its history entry stays.
        for (File file : dropbox.listFiles((dir, name) -> name.startsWith("com.example.notes"))) {
            assertTrue(file.delete());
        }

        select(apps, notes, R.id.restore);
        syncDirectly();
        ActionResult restore = runStarted().getResult();
        // The restore then fails with the file-not-found message.
        assertEquals(ResultCode.EXCEPTION_OCCURRED, restore.getResultCode());
        assertEquals(app.getString(R.string.error_file_not_found), restore.getMessage());

        // A backup whose files are already gone can still be deleted, and it leaves the history.
        select(apps, notes, R.id.delete);
        runFinished();
        assertFalse(read(new File(dropbox, "BackupHistory.xml")).contains("com.example.notes"));
    }

    @Test
    public void unpaidRestoreAndDeleteShowTheUpsellAndChangeNothing() throws Exception {
        openBackups();
        // Snapshot of the provider folder, compared at the end.
        String[] before = dropbox.list();
        SelectableListFragment[] pages = { page(0), page(1) };

        for (SelectableListFragment page : pages) {
            for (int action : new int[] { R.id.restore, R.id.delete }) {
                // Row 0 on each page, for both restore and delete, must show the upsell.
                select(page, 0, action);
                Backups.settle();
                assertEquals(app.getString(R.string.ads_cloud_backup), ((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(org.holoeverywhere.R.id.message)).getText().toString());
                ShadowDialog.getLatestDialog().dismiss();
            }
        }

        // No service was started and the provider folder is unchanged.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(before), Arrays.asList(dropbox.list()));
    }
}
