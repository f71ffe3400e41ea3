/*
 * Drives the cloud screen's backup flow under Robolectric. Each test installs packages whose APKs
 * are small text files in a temporary folder, opens CloudBackupActivity for Dropbox, checks rows
 * and presses the backup action. It then accepts the Wi-Fi prompt, starts WorkerService from the
 * intent the screen produced and waits for its tasks. Results are read back from the folder named
 * by the dropbox.app.folder property, partly through an XmlHistoryStore over its
 * BackupHistory.xml. setUp resets the app's singletons and grants the full version, and tearDown
 * withdraws it and clears the property, so every test starts from the same state. Other tests skip
 * the screen and run CloudBackupAction through Backups.runInService, or exercise the selection
 * rules, the user-data page and AppListLoader.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.android.vending.billing.PurchaseState;
import com.device.providers.CallLogProvider;
import com.device.providers.ContactsProvider;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.CloudBackupAction;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.cloud.CloudBackupActivity;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.cloud.NewAppBackupFragment;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.SortOrder;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.storage.AppListLoader;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.CloudServiceManager;
import com.fenmeria.easebackup.storage.XmlHistoryStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Backing apps up to a cloud provider (Dropbox's stand-in: a local folder) from the cloud screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupScreenTest {

    /**
     * JUnit creates this folder fresh for each test and deletes it afterwards; it holds both the
     * provider folder and the fake APKs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The provider's backup folder. */
    private File remote;

    @Before
    public void setUp() throws Exception {
        // Must run first, so BackupManager and AppPreferences are rebuilt on mounted storage
        // instead of keeping state from an earlier test.
        Backups.mountStorage();
        remote = folder.newFolder("EaseBackup");
        // Backups land in remote, which is why the assertions read the uploaded files and
        // BackupHistory.xml from it.
        System.setProperty("dropbox.app.folder", remote.getPath());
        // Granted before any screen opens so the backup action is not stopped by the upsell; the
        // unpaid test withdraws it only after its page has loaded.
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, true);
    }

    @After
    public void tearDown() {
        // Cleared here so tests in other classes do not inherit this test's folder or purchase.
        System.clearProperty("dropbox.app.folder");
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, false);
    }

    /**
     * The APK holds "apk <versionCode>", so a test can tell which version reached the provider
     * (version 2 gives "apk 2"). Its name joins package and version, and TemporaryFolder.newFile
     * throws if that file already exists, so each package and version pair can be installed only
     * once per test.
     */
    private void installApp(String packageName, int versionCode) throws Exception {
        PackageInfo info = Backups.packageInfo(packageName, versionCode);
        File apk = folder.newFile(packageName + versionCode + ".apk");
        Files.write(apk.toPath(), ("apk " + versionCode).getBytes("UTF-8"));
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        Backups.install(app, info);
    }

    /**
     * Opens the cloud section for the provider, signed in through its stand-in, and returns its backup
     * screen's page (0 apps, 1 user data) once it lists its rows.
     */
    private SelectableListFragment openPage(int position) throws Exception {
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached before the wait below.
        final CloudBackupActivity activity = Robolectric.buildActivity(CloudBackupActivity.class,
                new Intent(app, CloudBackupActivity.class).putExtra("service_type", CloudProvider.DROPBOX)).setup().get();
        // A one-element array lets the lambda keep the page it found, since a lambda can only
        // capture effectively final locals.
        final SelectableListFragment[] page = new SelectableListFragment[1];
        // Polls until the page exists, the history has loaded and at least one row is listed.
        // settleUntil gives up silently after ten seconds, so a page that never loads comes back
        // as whatever was last found, possibly null.
        Backups.settleUntil(() -> (page[0] = findPage(activity, position)) != null && activity.getBackupHistory() != null
                && page[0].getListAdapter() != null && page[0].getListAdapter().getCount() > 0);
        return page[0];
    }

    private NewAppBackupFragment openAppPage() throws Exception {
        return (NewAppBackupFragment) openPage(0);
    }

    /**
     * Walks three fragment levels: the section at android.R.id.content, the screen inside
     * R.id.cloud_section, then the pager page, which FragmentPagerAdapter tags
     * "android:switcher:<pager id>:<position>".
     */
    private static SelectableListFragment findPage(CloudBackupActivity activity, int position) {
        Fragment section = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Fragment screen = section.getChildFragmentManager().findFragmentById(R.id.cloud_section);
        // Returns null while the inner screen is not attached yet, so the caller's wait keeps
        // polling instead of failing.
        return screen == null ? null : (SelectableListFragment) screen.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The state line of the row, as shown. */
    private static String state(NewAppBackupFragment page, int position) {
        // Builds a fresh row view from the adapter, so the text is read the same way whether or
        // not the row is laid out on screen.
        View row = page.getListAdapter().getView(position, null, page.getListView());
        return ((TextView) row.findViewById(R.id.subInfo)).getText().toString();
    }

    /**
     * Uses holoeverywhere's message id, because these dialogs are holoeverywhere AlertDialogs.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(org.holoeverywhere.R.id.message)).getText().toString();
    }

    /** Checks the rows and picks "backup"; returns the WorkerService tasks once run. */
    private List<ActionTask> backUp(SelectableListFragment page, int... positions) throws Exception {
        for (int position : positions) {
            page.setItemChecked(position, true);
        }
        // Fires the backup item as the action bar would, with no ActionMode.
        page.onActionItemClicked(null, new ActionMenuItem(app, 0, R.id.backup, 0, 0, null));
        // Lets the click's work run so the Wi-Fi prompt is showing before it is read.
        Backups.settle();
        // Wi-Fi is off here and the setting interrupts without it: the prompt comes first.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tip_open_wifi), message(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // sync directly
        Backups.settle();
        // The screen only asks for the service; the test starts it by hand from that intent and
        // binds it as the progress screen would.
        Intent started = shadowOf(app).getNextStartedService();
        WorkerService service = Backups.startService(started);
        // Asserts that each task finished within 30 seconds in all.
        Backups.awaitFinished(service.getTasks());
        return service.getTasks();
    }

    @Test
    public void backingUpTwoAppsPutsTheirFilesAndHistoryOnTheProvider() throws Exception {
        installApp("com.example.maps", 1);
        installApp("com.example.notes", 1);
        NewAppBackupFragment page = openAppPage();
        // Before any backup, the first row shows the not-backed-up state.
        assertEquals(app.getString(R.string.not_backuped), state(page, 0));

        List<ActionTask> tasks = backUp(page, 0, 1);

        // Two checked rows give two tasks, each of them a CloudBackupAction.
        assertEquals(2, tasks.size());
        for (ActionTask task : tasks) {
            assertTrue(task instanceof CloudBackupAction);
            assertEquals(task.getResult().getMessage(), ResultCode.FINISHED, task.getResult().getResultCode());
        }
        // Reads the provider's history straight from its file, independently of the screen.
        XmlHistoryStore history = new XmlHistoryStore(app, new File(remote, "BackupHistory.xml"));
        AppBackupRecord maps = (AppBackupRecord) history.getLatestEntry("com.example.maps");
        // The record's APK file name is relative to the provider folder; the content "apk 1"
        // proves that version 1's APK was the one uploaded.
        assertEquals("apk 1", new String(Files.readAllBytes(new File(remote, maps.getApkBackup().getFileName()).toPath()), "UTF-8"));
        assertTrue(history.hasApp("com.example.notes"));
        // the local copies are gone, and the rows show the apps backed up once the history is read again
        assertEquals(0, BackupManager.getInstance(app).getDefaultDir().list().length);
        // Opening a new activity makes the screen read the provider's history again.
        page = openAppPage();
        // a backed-up row shows when it was backed up
        assertFalse(state(page, 0).equals(app.getString(R.string.not_backuped)));
        assertFalse(state(page, 1).equals(app.getString(R.string.not_backuped)));
    }

    @Test
    public void unpaidBackupShowsTheUpsellAndUploadsNothing() throws Exception {
        installApp("com.example.maps", 1);
        NewAppBackupFragment page = openAppPage();
        // Withdrawn after the page has loaded, so only the backup action meets the unpaid state.
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, false);

        page.setItemChecked(0, true);
        page.onActionItemClicked(null, new ActionMenuItem(app, 0, R.id.backup, 0, 0, null));
        Backups.settle();

        assertEquals(app.getString(R.string.ads_cloud_backup), message((AlertDialog) ShadowDialog.getLatestDialog()));
        // Neither a service start nor a single file in remote, not even BackupHistory.xml, shows
        // that nothing was uploaded.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(0, remote.list().length);
    }

    /** Backs the installed app up to the provider as the screen does, in WorkerService. */
    private AppBackupRecord backUpToProvider(String packageName, boolean apk, boolean data) throws Exception {
        // Builds the entry from the package manager's current info, so it picks up the version
        // installed last.
        AppEntry entry = new AppEntry(app, app.getPackageManager().getPackageInfo(packageName, 0));
        // buildBackupMode chooses the parts to back up: the APK, the data, or both.
        entry.setBackupMode(AppEntry.buildBackupMode(apk, data));
        // A single action gives a single task.
        ActionTask task = Backups.runInService(new CloudBackupAction(CloudProvider.DROPBOX, entry)).get(0);
        assertEquals(task.getResult().getMessage(), ResultCode.FINISHED, task.getResult().getResultCode());
        // Reads the history file anew so the record reflects this backup.
        return (AppBackupRecord) new XmlHistoryStore(app, new File(remote, "BackupHistory.xml")).getLatestEntry(packageName);
    }

    /**
     * Signs the Dropbox service in through a MainActivity and then authorizes it, for tests that
     * back up through backUpToProvider before any cloud screen is open.
     */
    private void signIn() {
        CloudService service = CloudServiceManager.getInstance(app).getService(CloudProvider.DROPBOX);
        service.login(Robolectric.buildActivity(MainActivity.class).setup().get());
        service.authorize(app, null);
    }

    @Test
    public void theProvidersHistoryKeepsTheApkADataBackupLacksAndDropsWhatANewVersionReplaces() throws Exception {
        signIn();
        installApp("com.example.maps", 1);
        String apk1 = backUpToProvider("com.example.maps", true, false).getApkBackup().getFileName();

        installApp("com.example.maps", 2);
        AppBackupRecord second = backUpToProvider("com.example.maps", true, false);
        // Backing up version 2's APK removes version 1's APK file from the provider.
        assertFalse(new File(remote, apk1).exists());
        String apk2 = second.getApkBackup().getFileName();
        assertEquals("apk 2", new String(Files.readAllBytes(new File(remote, apk2).toPath()), "UTF-8"));

        PackageInfo installed = app.getPackageManager().getPackageInfo("com.example.maps", 0);
        // Gives the app an empty data folder, so a data-only backup has something to archive.
        installed.applicationInfo.dataDir = folder.newFolder("data", "com.example.maps").getPath();
        Backups.install(app, installed);
        AppBackupRecord third = backUpToProvider("com.example.maps", false, true);
        // The data-only record still names version 2's APK, so the history keeps the APK that the
        // data backup lacks.
        assertEquals(apk2, third.getApkBackup().getFileName());
        assertTrue(new File(remote, third.getDataBackup().getFileName()).isFile());
    }

    /** Picks the selection rule; the rows it checks. */
    private static List<Integer> select(NewAppBackupFragment page, int rule) {
        // Presses the rule's menu item, then collects the checked positions in ascending order.
        page.onActionItemClicked(null, new ActionMenuItem(RuntimeEnvironment.getApplication(), 0, rule, 0, 0, null));
        List<Integer> checked = new ArrayList<Integer>();
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            if (page.isItemChecked(i)) {
                checked.add(i);
            }
        }
        return checked;
    }

    @Test
    public void theSelectRulesPickByTheAppsStateOnTheProviderAndALongPressShowsTheAppsInfo() throws Exception {
        signIn();
        installApp("com.example.maps", 1);
        backUpToProvider("com.example.maps", true, false);
        installApp("com.example.maps", 2);
        installApp("com.example.notes", 1);
        backUpToProvider("com.example.notes", true, false);
        installApp("com.example.zoo", 1);
        NewAppBackupFragment page = openAppPage();

        // Rows read maps, notes, zoo. maps has version 1 on the provider but version 2 installed,
        // so it is updatable; notes is current; zoo was never backed up.
        assertEquals(Arrays.asList(0), select(page, R.id.select_updatable));
        assertEquals(Arrays.asList(0, 2), select(page, R.id.select_recommends));
        assertEquals(Arrays.asList(2), select(page, R.id.select_unbackup));
        assertEquals(Arrays.asList(0, 1, 2), select(page, R.id.select_all));

        // Long-presses row 1 (notes); the dialog that opens is the last fragment added to the
        // page's manager.
        page.getListView().getOnItemLongClickListener().onItemLongClick(page.getListView(), null, 1, 1);
        Backups.settle();
        assertEquals("com.example.notes", ((AppInfoDialog) page.getFragmentManager().getFragments().get(
                page.getFragmentManager().getFragments().size() - 1)).entry.getPackageName());
    }

    @Test
    public void theUserDataPageBacksTheContactsAndCallLogUp() throws Exception {
        // Registers contacts and call-log providers so both user-data rows have content to back
        // up.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550100");
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues contact = new ContentValues();
        // A raw contact with no account, which gets a phone number in a separate data row tied by
        // its id.
        contact.putNull(RawContacts.ACCOUNT_NAME);
        long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, contact));
        contact.clear();
        contact.put(Data.RAW_CONTACT_ID, id);
        contact.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        contact.put(Phone.NUMBER, "5550101");
        app.getContentResolver().insert(Data.CONTENT_URI, contact);

        // Checks the first two rows of page 1; the loop below looks each type up in the history,
        // so their order on the page does not matter.
        List<ActionTask> tasks = backUp(openPage(1), 0, 1);

        XmlHistoryStore history = new XmlHistoryStore(app, new File(remote, "BackupHistory.xml"));
        for (ActionTask task : tasks) {
            assertEquals(task.getResult().getMessage(), ResultCode.FINISHED, task.getResult().getResultCode());
        }
        for (DataType type : new DataType[] { DataType.CONTACTS, DataType.CALL_LOG }) {
            // The latest entry of each type must name a file that exists in the provider folder.
            String file = history.getLatestEntryByType(type).getFiles().get(0).getFileName();
            assertTrue(file, new File(remote, file).isFile());
        }
    }

    @Test
    public void theAppListReloadsAndSortsIntoNewListsLeavingTheShownOneAsItIs() throws Exception {
        installApp("com.example.alpha", 1);
        installApp("com.example.beta", 10); // the larger APK
        AppListLoader loader = new AppListLoader(app);
        List<AppInfo> shown = loader.loadApps();
        // Copies the first result, so later changes to the list it returned can be detected.
        List<AppInfo> byName = new ArrayList<>(shown);

        loader.loadApps(); // a package change reloads the list
        // A reload must leave the earlier list untouched, so the loader returns new lists rather
        // than refilling the one it gave out.
        assertEquals(byName, shown);

        shown = loader.loadApps();
        loader.setSortOrder(SortOrder.SORT_BY_SIZE);
        // By size, beta comes first because its APK "apk 10" is 6 bytes against alpha's 5 bytes
        // for "apk 1".
        assertEquals("com.example.beta", loader.loadApps().get(0).getPackageName());
        // Sorting also produces a new list and leaves the one shown as it was.
        assertEquals(byName, shown);
    }
}
