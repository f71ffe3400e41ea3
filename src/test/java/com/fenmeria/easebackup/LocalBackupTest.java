/*
 * Drives app, Wi-Fi and launcher backups through the worker service under Robolectric, then checks
 * the history files and records they leave in the backup directory and restores from those
 * records. Before each test, setUp calls Backups.mountStorage and points the system property
 * easebackup.device.root at a fresh temporary directory, so files written under device show up at
 * the device's own paths; tearDown clears the property again. The tests share the helpers: entry
 * builds an AppEntry with a chosen backup mode, finished asserts a task succeeded, and restore
 * works the restore screen the way a user would and waits for the service it starts.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.BackupFileInfo;
import com.fenmeria.easebackup.history.BackupType;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local backups run through WorkerService, recorded in the history and restored from it. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    /**
     * The Robolectric application, used as the context for entries, the backup store and string
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's own files (/data/...) as the root shell stand-in sees them. */
    private File device;

    @Before
    public void setUp() throws Exception {
        Backups.mountStorage();
        // A new temporary directory for every test, so files one test writes under device are not
        // seen by the next.
        device = Files.createTempDirectory("device").toFile();
        System.setProperty("easebackup.device.root", device.getAbsolutePath());
    }

    @After
    public void tearDown() {
        // Clears the property so later tests in the same JVM do not read the directory of a
        // finished test.
        System.clearProperty("easebackup.device.root");
    }

    /**
     * Asserts that the task ended with FINISHED and returns its result; the failure message joins
     * the result's title and message so a failed run shows why.
     */
    private static ActionResult finished(ActionTask task) {
        ActionResult result = task.getResult();
        assertEquals(result.getTitle() + " " + result.getMessage(), ResultCode.FINISHED, result.getResultCode());
        return result;
    }

    private static void write(File file, String text) throws Exception {
        // Files.write does not create missing parent directories, so they are made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Reads the whole file as UTF-8, the counterpart of write.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * The first argument to buildBackupMode is always true here; with data false the backup holds
     * no data, so the only-data restore at the end of the first test reports the data file as
     * missing.
     */
    private AppEntry entry(PackageInfo info, String name, boolean data) {
        AppEntry entry = new AppEntry(app, info);
        entry.appName = name;
        entry.setBackupMode(AppEntry.buildBackupMode(true, data));
        return entry;
    }

    /** Checks the rows on the launcher's restore screen, picks the mode and "restore"; the service's tasks once run. */
    private List<ActionTask> restore(MainActivity main, AppRestoreFragment screen, int mode, int... rows) throws Exception {
        // The rows are checked first so that the mode and the restore act on this selection.
        for (int row : rows) {
            screen.setItemChecked(row, true);
        }
        // The mode item must be chosen before R.id.restore, which starts the work with the mode
        // already set.
        screen.onRestoreItemSelected(new ActionMenuItem(main, 0, mode, 0, 0, null));
        screen.onRestoreItemSelected(new ActionMenuItem(main, 0, R.id.restore, 0, 0, null));
        // The service started by this restore is taken from the shadow application's queue of
        // started services and run.
        WorkerService service = Backups.startService(shadowOf(app).getNextStartedService());
        // Waits for every task so the caller can read final results.
        Backups.awaitFinished(service.getTasks());
        return service.getTasks();
    }

    @Test
    public void appBackupsAreListedForRestoreAndPutTheirDataBackWithTheAppsOwner() throws Exception {
        // Both apps are backed up with their data in one service run, and each backup must finish.
        PackageInfo[] infos = { Backups.installApp(app, "com.example.notes", 0), Backups.installApp(app, "com.example.tasks", 0) };
        for (ActionTask backup : Backups.runInService(entry(infos[0], "Notes", true), entry(infos[1], "Tasks", true))) {
            finished(backup);
        }

        BackupManager store = BackupManager.getInstance(app);
        // The history file is named after the package, followed by .history, in the default backup
        // directory.
        assertTrue(new File(store.getDefaultDir(), "com.example.notes.history").isFile());
        AppBackupRecord record = (AppBackupRecord) store.getLatestEntry("com.example.notes");
        // getBackupType(true) reports APK_AND_DATA for a backup made with data.
        assertEquals(BackupType.APK_AND_DATA, record.getBackupType(true));
        assertEquals(store.getDefaultDir(), record.getApkBackup().getFile().getParentFile());
        // The saved APK must be byte-for-byte the installed file at sourceDir.
        assertArrayEquals(Files.readAllBytes(new File(infos[0].applicationInfo.sourceDir).toPath()),
                Files.readAllBytes(record.getApkBackup().getFile().toPath()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRestoreFragment screen = Backups.startRestoreScreen(main);
        // One row for each of the two backed-up apps.
        assertEquals(2, screen.getListAdapter().getCount());

        // Each mode runs on both rows in turn; before each run the prefs are overwritten with
        // "v2", so reading "v1" afterwards proves the data came back from the backup.
        for (int mode : new int[] { R.id.apk_and_data, R.id.only_data }) {
            for (PackageInfo info : infos) {
                write(Backups.onDevice(info.applicationInfo.dataDir + "/shared_prefs/prefs.xml"), "v2");
            }
            for (ActionTask restore : restore(main, screen, mode, 0, 1)) {
                assertEquals(app.getString(R.string.restore_action_finished), finished(restore).getTitle());
            }
            for (PackageInfo info : infos) {
                File prefs = Backups.onDevice(info.applicationInfo.dataDir + "/shared_prefs/prefs.xml");
                assertEquals("v1", read(prefs));
                // The restored file must belong to the app's uid, not to the user that wrote it.
                assertEquals(Backups.APP_UID, Files.getAttribute(prefs.toPath(), "unix:uid"));
            }
        }

        // A newer backup of Notes without data; a new MainActivity is built so its restore screen
        // lists the records as they are now.
        finished(Backups.runInService(entry(infos[0], "Notes", false)).get(0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionResult apkOnly = restore(main, Backups.startRestoreScreen(main), R.id.only_data, 0).get(0).getResult();
        // Restoring only the data from row 0 must fail with app_data_file_not_found.
        assertEquals(app.getString(R.string.app_data_file_not_found), apkOnly.getMessage());
    }

    @Test
    public void wifiNetworksAreBackedUpFromTheSupplicantConfigAndAddedBack() throws Exception {
        // With no supplicant config under device yet, the Wi-Fi backup reports
        // wifi_config_not_found.
        ActionTask missing = Backups.runInService(BackupableEntryFactory.create(app, DataType.WIFI)).get(0);
        assertEquals(app.getString(R.string.wifi_config_not_found), missing.getResult().getMessage());

        // Two network blocks, "home" with a WPA-PSK key and an open "cafe" with priority 2, around
        // a ctrl_interface line and a comment line.
        write(new File(device, "data/misc/wifi/wpa_supplicant.conf"), "ctrl_interface=wlan0\n"
                + "network={\n\tssid=\"home\"\n\tpsk=\"secret12\"\n\tkey_mgmt=WPA-PSK\n}\n"
                + "# open\nnetwork={\n\tssid=\"cafe\"\n\tkey_mgmt=NONE\n\tpriority=2\n}\n");
        finished(Backups.runInService(BackupableEntryFactory.create(app, DataType.WIFI)).get(0));

        HistoryRecord record = BackupManager.getInstance(app).getLatestEntryByType(DataType.WIFI);
        // The backup file name starts with "wifi_", and the record is stored in wifi.history.
        assertTrue(record.getFiles().get(0).getFileName().startsWith("wifi_"));
        assertTrue(new File(BackupManager.getInstance(app).getDefaultDir(), "wifi.history").isFile());
        // Restores from the record's own restore intent through the service.
        finished(Backups.runInService(record.createRestoreIntent()).get(0));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<String> ssids = new ArrayList<String>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            ssids.add(network.SSID);
        }
        // Both SSIDs come back in the order of the config file, quoted as WifiConfiguration holds
        // them.
        assertEquals("[\"home\", \"cafe\"]", ssids.toString());
        // The restore leaves Wi-Fi switched on.
        assertTrue(wifi.isWifiEnabled());
        assertFalse(shadowOf(wifi).getLastEnabledNetwork().second); // the networks before it stay enabled

        // Once the shadow makes adding a network fail, the same restore ends with the
        // restore_action_failed title.
        shadowOf(wifi).setAddNetworkFailure();
        ActionResult notAdded = Backups.runInService(record.createRestoreIntent()).get(0).getResult();
        assertEquals(app.getString(R.string.restore_action_failed), notAdded.getTitle());
    }

    @Test
    public void theLauncherBackupHoldsItsDataAndTheWidgetFile() throws Exception {
        PackageInfo launcher = Backups.installLauncher(app);
        // The widget file the launcher backup must also save, at the device path for user 0.
        write(new File(device, "data/system/users/0/appwidgets.xml"), "<gs/>");

        finished(Backups.runInService(BackupableEntryFactory.create(app, DataType.LAUNCHER)).get(0));

        HistoryRecord record = BackupManager.getInstance(app).getLatestEntryByType(DataType.LAUNCHER);
        List<String> names = new ArrayList<String>();
        for (BackupFileInfo file : record.getFiles()) {
            // Runs of digits become "#", so "appwidgets_123" reads "appwidgets_#" whatever number
            // the backup put in the name.
            names.add(file.getFileName().replaceAll("[0-9]+", "#"));
        }
        assertTrue(names.toString(), names.contains("appwidgets_#") && names.contains("com.example.home_#.zip"));

        // The launcher's shared_prefs are removed, so the restore has to create prefs.xml again.
        SystemUtils.deleteRecursively(new File(launcher.applicationInfo.dataDir, "shared_prefs"));
        finished(Backups.runInService(record.createRestoreIntent()).get(0));
        File prefs = new File(launcher.applicationInfo.dataDir, "shared_prefs/prefs.xml");
        assertEquals("v1", read(prefs));
        // The restored file must not be readable by other users.
        assertFalse(Files.getPosixFilePermissions(prefs.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }
}
