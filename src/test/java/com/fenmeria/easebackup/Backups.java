package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.TaskState;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.storage.BackupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test fixture: installed apps and app backups written through the app's own store. */
public final class Backups {

    /** The uid of the apps installApp installs. */
    static final int APP_UID = 10123;

    private Backups() {
    }

    /**
     * Mounts this test's external storage; the app's store and settings are process singletons, so each test starts
     * new ones, which read the store's files and the settings anew.
     */
    static void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<?> singleton : new Class<?>[] { BackupManager.class, AppPreferences.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static PackageInfo packageInfo(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    static void install(Context context, PackageInfo info) {
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The device's own file at path (/data/...), under the folder the system property easebackup.device.root names. */
    static File onDevice(String path) {
        return new File(System.getProperty("easebackup.device.root"), path);
    }

    /**
     * An installed app with its APK (a zip archive, as pm install wants) and, on the device, its data folder
     * /data/data/&lt;package&gt; holding one preferences file; its uid is APP_UID.
     */
    static PackageInfo installApp(Context context, String packageName, int flags) throws Exception {
        File base = Files.createTempDirectory("app").toFile();
        PackageInfo info = packageInfo(packageName, 3);
        info.applicationInfo.sourceDir = new File(base, "base.apk").getAbsolutePath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        info.applicationInfo.dataDir = "/data/data/" + packageName;
        info.applicationInfo.uid = APP_UID;
        info.applicationInfo.flags = flags;
        try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(info.applicationInfo.sourceDir))) {
            apk.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            apk.write(packageName.getBytes("UTF-8"));
        }
        File prefs = onDevice(info.applicationInfo.dataDir + "/shared_prefs/prefs.xml");
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), "v1".getBytes("UTF-8"));
        install(context, info);
        return info;
    }

    /**
     * The home launcher com.example.home: an installed system app (installApp) that answers the home intent. Its data
     * folder is named by its path on this machine, which the app's own file checks see as they see it on a device.
     */
    static PackageInfo installLauncher(Context context) throws Exception {
        PackageInfo launcher = installApp(context, "com.example.home", ApplicationInfo.FLAG_SYSTEM);
        launcher.applicationInfo.dataDir = onDevice(launcher.applicationInfo.dataDir).getPath();
        install(context, launcher);
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(home, filter);
        return launcher;
    }

    /** A backup record of the app holding the given files, which it creates in dir. */
    public static AppBackupRecord record(Context context, File dir, String packageName, String appName, int versionCode,
            long date, String... files) throws Exception {
        AppEntry app = new AppEntry(context, packageInfo(packageName, versionCode));
        app.appName = appName;
        AppBackupRecord record = new AppBackupRecord(context, app, null);
        record.setBackupDate(new Date(date));
        dir.mkdirs();
        for (String name : files) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes("UTF-8"));
            }
            record.addBackupFile(file);
        }
        return record;
    }

    static AppBackupRecord save(Context context, BackupHistory store, String packageName, String appName,
            int versionCode, long date, String... files) throws Exception {
        AppBackupRecord record = record(context, BackupManager.getInstance(context).getDefaultDir(), packageName,
                appName, versionCode, date, files);
        store.deleteEntry(record, false); // deleteEntry saves the record
        return record;
    }

    /** Lets background loaders and filters deliver to the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main thread until done holds, for ten seconds at most. */
    static void settleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    /** Starts the launcher and waits until its restore screen has loaded. */
    static AppRestoreFragment startRestoreScreen(MainActivity activity) throws InterruptedException {
        final AppRestoreFragment screen = (AppRestoreFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        settleUntil(() -> screen.getListView().isShown() || screen.getListView().getEmptyView().isShown());
        return screen;
    }

    /** Starts the service with the intent and binds it, as the progress screen does. */
    static WorkerService startService(Intent intent) {
        WorkerService service = Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), WorkerService.class),
                service.onBind(intent));
        return service;
    }

    /** Waits until each task has finished, 30 seconds at most in all. */
    static void awaitFinished(List<ActionTask> tasks) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (ActionTask task : tasks) {
            while (task.getState() != TaskState.FINISHED && System.currentTimeMillis() < end) {
                Backups.settle();
            }
            assertEquals(TaskState.FINISHED, task.getState());
        }
        Backups.settle();
    }

    /** Runs the items (backup entries, restore intents, tasks) in a started WorkerService; its tasks once all finished. */
    static List<ActionTask> runInService(Parcelable... items) throws Exception {
        ArrayList<Parcelable> actions = new ArrayList<Parcelable>(Arrays.asList(items));
        WorkerService service = startService(new Intent(RuntimeEnvironment.getApplication(), WorkerService.class)
                .putParcelableArrayListExtra("extra_action_list", actions));
        awaitFinished(service.getTasks());
        return service.getTasks();
    }
}
