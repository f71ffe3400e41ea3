/*
 * Robolectric tests of the app info dialog: each test installs a fake package whose APK, data and
 * cache files have known sizes, reads its entry back through AppListLoader as the app list does,
 * opens the dialog on a MainActivity and checks the dialog's text and buttons through shadows.
 * setUp mounts storage before the activity is built. One test checks every info line, the date of
 * a saved backup and the intent each of the four buttons starts; the other covers an app with no
 * launcher activity.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.storage.AppListLoader;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInfoDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Backups.mountStorage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** Installs the app with an APK, a data folder and a cache, as the installed-app list reads them. */
    private AppEntry installed(String packageName, boolean launchable) throws Exception {
        File base = Files.createTempDirectory("installed").toFile();
        PackageInfo info = Backups.packageInfo(packageName, 3);
        // 86400000 ms is one day after the epoch, so the install time line is expected to read
        // 1970-01-02.
        info.firstInstallTime = 86400000L;
        info.applicationInfo.sourceDir = new File(base, "base.apk").getAbsolutePath();
        info.applicationInfo.dataDir = new File(base, "data").getAbsolutePath();
        // The 3000, 2000 and 1000 byte files are expected back as code, data and cache size; the
        // data size of 2000 leaves out the 1000-byte cache even though it sits inside the data
        // folder.
        write(new File(info.applicationInfo.sourceDir), 3000);
        write(new File(base, "data/shared_prefs/prefs.xml"), 2000);
        write(new File(base, "data/cache/image"), 1000);
        Backups.install(app, info);
        // Only a launchable app gets an activity with a MAIN/LAUNCHER filter, which the launch
        // button needs to find the component com.example.notes.Main.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        // Going through the loader gives the entry the sizes and times the real list computes; a
        // missing package fails the test with an AssertionError.
        for (AppInfo entry : new AppListLoader(app).loadApps()) {
            if (entry.getPackageName().equals(packageName)) {
                return (AppEntry) entry;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    /** The line the app list's long press runs. */
    private AlertDialog open(AppEntry entry) throws Exception {
        AppInfoDialog.newInstance(entry).show(activity);
        // The dialog is fetched only after Backups.settle, so the latest dialog is the one that
        // show opened.
        Backups.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheAppsInfoAndEachButtonStartsItsScreen() throws Exception {
        AppEntry entry = installed("com.example.notes", true);
        BackupManager store = BackupManager.getInstance(app);
        // 172800000 ms is two days after the epoch, so this backup should appear as the last
        // backup time 1970-01-03.
        Backups.save(app, store, "com.example.notes", "Notes", 3, 172800000L, "notes.apk");
        AlertDialog dialog = open(entry);

        String info = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        assertTrue(info, info.contains(app.getString(R.string.app_package_name) + "com.example.notes"));
        assertTrue(info, info.contains(app.getString(R.string.app_version_name) + "v3"));
        assertTrue(info, info.contains(app.getString(R.string.app_install_location) + app.getString(R.string.internal_stroage)));
        assertTrue(info, info.contains(app.getString(R.string.app_code_size) + SystemUtils.formatFileSize(app, 3000)));
        assertTrue(info, info.contains(app.getString(R.string.app_data_size) + SystemUtils.formatFileSize(app, 2000)));
        assertTrue(info, info.contains(app.getString(R.string.app_cache_size) + SystemUtils.formatFileSize(app, 1000)));
        assertTrue(info, info.contains(app.getString(R.string.app_install_time) + "1970-01-02"));
        assertTrue(info, info.contains(app.getString(R.string.last_backup_time) + "1970-01-03"));

        // getNextStartedActivity hands out started intents in order, so each click below is
        // matched to the intent it started.
        ShadowActivity screen = shadowOf(activity);
        dialog.findViewById(R.id.launch).performClick();
        Intent launch = screen.getNextStartedActivity();
        assertEquals("com.example.notes.Main", launch.getComponent().getClassName());

        dialog.findViewById(R.id.play_link).performClick();
        Intent market = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.notes"), market.getData());

        dialog.findViewById(R.id.app_info).performClick();
        Intent details = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), details.getData());

        dialog.findViewById(R.id.uninstall).performClick();
        Intent uninstall = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), uninstall.getData());
        // Uninstall is also expected to close the dialog, which is checked only after pending work
        // has run.
        Backups.settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAppWithoutLauncherShowsAToastAndNoBackupLine() throws Exception {
        AlertDialog dialog = open(installed("com.example.service", false));

        String info = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        // No backup was saved for this package, so the dialog should have no last backup line.
        assertFalse(info, info.contains(app.getString(R.string.last_backup_time)));
        dialog.findViewById(R.id.launch).performClick();

        // A null intent shows the launch click started nothing; the toast's text is checked
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.app_cannot_be_launched),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
