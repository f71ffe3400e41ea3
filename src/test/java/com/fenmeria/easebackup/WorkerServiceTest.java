/*
 * Robolectric tests that drive WorkerService from start to end: a restore chosen on the restore
 * screen, data-archive restores in tar and zip form, an install without root, and cancelling a
 * queued task. Each test builds a list of parcelable actions, hands it to the service in the
 * "extra_action_list" extra through Backups.startService, and waits with Backups.awaitFinished
 * until the service's tasks end. It then checks each task's ActionResult and, where an
 * ActionProgressActivity is open, the rows its list fragment renders. The helpers at the top find
 * that fragment, build a row from its adapter and read a row's visible text. HeldTask keeps the
 * first task running so the state of a queued one can be checked.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.AppRestoreAction;
import com.fenmeria.easebackup.action.InstallPackageActivity;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.action.TaskState;
import com.fenmeria.easebackup.data.RestoreIntent.AppRestoreIntent;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.storage.BackupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {

    /**
     * The Robolectric application; the shadow of it records every service and activity start the
     * code makes, and the tests read those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins with storage set up as Backups.mountStorage
        // leaves it before any backup is saved.
        Backups.mountStorage();
    }

    /**
     * Writes a zip whose only entry, AndroidManifest.xml, holds a single byte. In the first test a
     * backup with such a file restores as FINISHED, while a backup whose APK file was never
     * written fails to parse.
     */
    private static void writeApk(File file) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // ZipOutputStream.write(int) writes the low eight bits, so the entry is exactly one
            // byte long.
            zip.write(1);
        }
    }

    /**
     * The cast relies on the progress activity putting its ActionListFragment in
     * android.R.id.content.
     */
    private static ActionProgressActivity.ActionListFragment progressList(ActionProgressActivity activity) {
        return (ActionProgressActivity.ActionListFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private static View row(ActionProgressActivity.ActionListFragment list, int position) {
        // A null convertView makes the adapter build a new row on each call, so a row read after a
        // state change shows the current state.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden field (GONE or INVISIBLE) reads as "", so stale text left in a hidden view
        // never matches an expected message.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void restoreOnTheScreenRunsTheSelectedAppsInTheService() throws Exception {
        BackupManager store = BackupManager.getInstance(app);
        // This record names gone.apk but no file is ever written for it, so its restore fails;
        // only notes.apk is written.
        Backups.save(app, store, "com.example.gone", "Gone", 1, 1000L, "gone.apk");
        AppBackupRecord notes = Backups.save(app, store, "com.example.notes", "Notes", 1, 1000L, "notes.apk", "notes.tar");
        writeApk(new File(store.getDefaultDir(), "notes.apk"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRestoreFragment screen = Backups.startRestoreScreen(main);
        // The asserts below take position 0 as Gone and position 1 as Notes, the same order the
        // service's tasks come in.
        screen.setItemChecked(0, true);
        screen.setItemChecked(1, true);

        // Choosing only_apk before restore makes each intent carry the APK-only mode, which the
        // check against encodeRestoreMode(true, false) below confirms.
        screen.onRestoreItemSelected(new ActionMenuItem(main, 0, R.id.only_apk, 0, 0, null));
        screen.onRestoreItemSelected(new ActionMenuItem(main, 0, R.id.restore, 0, 0, null));

        // Robolectric only records the service start, so the test takes that intent and starts the
        // service itself.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(WorkerService.class.getName(), serviceIntent.getComponent().getClassName());
        ArrayList<Parcelable> actions = serviceIntent.getParcelableArrayListExtra("extra_action_list");
        assertEquals(2, actions.size());
        // Building the action from the parcelled intent gives the arguments the service's task
        // receives.
        Bundle notesArgs = ((AppRestoreIntent) actions.get(1)).buildRestoreAction(app).getArguments();
        assertEquals(AppRestoreAction.encodeRestoreMode(true, false), notesArgs.getInt("extra_restore_mode"));
        assertEquals(ActionProgressActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        WorkerService service = Backups.startService(serviceIntent);
        // The progress screen opens after the service has started; list.bound then shows it
        // attached to that running service.
        ActionProgressActivity progress = Robolectric.buildActivity(ActionProgressActivity.class).setup().get();
        Backups.awaitFinished(service.getTasks());

        ActionProgressActivity.ActionListFragment list = progressList(progress);
        assertTrue(list.bound);
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(ResultCode.EXCEPTION_OCCURRED, service.getTasks().get(0).getResult().getResultCode());
        // The failed row shows the installer's failure text in extra_info because gone.apk does
        // not exist.
        assertEquals("Failure [INSTALL_PARSE_FAILED_NOT_APK]", text(row(list, 0), R.id.extra_info));
        assertEquals(ResultCode.FINISHED, service.getTasks().get(1).getResult().getResultCode());
        assertEquals(notes.getAppInfo().getPackageName(), notesArgs.getString("extra_package_name"));
    }

    @Test
    public void restoresADataArchiveIntoTheAppsDataFolder() throws Exception {
        // Each archive type gets its own temporary directory, so files from the tar pass can't
        // make the zip pass succeed.
        for (String type : new String[] { ".tar", ".zip" }) {
            File base = java.nio.file.Files.createTempDirectory("restore").toFile();
            File dataDir = new File(base, "data/com.example.app");
            assertTrue(dataDir.mkdirs()); // an installed app has its data folder
            android.content.pm.PackageInfo installed = Backups.packageInfo("com.example.app", 1);
            installed.applicationInfo.dataDir = dataDir.getAbsolutePath();
            installed.applicationInfo.uid = (int) new com.sun.security.auth.module.UnixSystem().getUid();
            Backups.install(app, installed);
            // The copy mirrors the data folder's absolute path under base/copy: for a data folder
            // at /tmp/r1/data/com.example.app it is /tmp/r1/copy/tmp/r1/data/com.example.app.
            File backedUp = new File(base, "copy" + dataDir.getAbsolutePath());
            assertTrue(new File(backedUp, "shared_prefs").mkdirs());
            new FileOutputStream(new File(backedUp, "shared_prefs/prefs.xml")).close();
            File archive = new File(base, "app" + type);
            if (type.equals(".tar")) {
                // A gzip-compressed tar run from inside the copy folder; dropping the leading "/"
                // stores members such as tmp/r1/data/com.example.app/shared_prefs/prefs.xml, the
                // data folder's own path without its root.
                Process pack = new ProcessBuilder("tar", "-czf", archive.getAbsolutePath(), "-C",
                        new File(base, "copy").getAbsolutePath(), dataDir.getAbsolutePath().substring(1)).start();
                assertEquals(0, pack.waitFor());
            } else {
                // The zip form is made from the copied folder alone by the app's
                // FileUtils.zipDirectory, which must return true.
                assertTrue(com.fenmeria.easebackup.util.FileUtils.zipDirectory(backedUp, archive));
            }
            AppBackupRecord record = Backups.record(app, base, "com.example.app", "App", 1, 1000L);
            record.addBackupFile(archive);
            AppRestoreIntent restore = (AppRestoreIntent) record.createRestoreIntent();
            // This flag pair is the reverse of the APK-only pair used in the next test, and this
            // record holds only the data archive, no APK.
            restore.setRestoreFlags(false, true);
            ArrayList<Parcelable> actions = new ArrayList<Parcelable>();
            actions.add(restore);

            WorkerService service = Backups.startService(new Intent(app, WorkerService.class).putParcelableArrayListExtra("extra_action_list", actions));
            Backups.awaitFinished(service.getTasks());

            ActionResult result = service.getTasks().get(0).getResult();
            // The message names the archive type and the result's title and message, so a failure
            // shows which pass broke and why.
            assertEquals(type + ": " + result.getTitle() + " " + result.getMessage(), ResultCode.FINISHED, result.getResultCode());
            // Success means the archived file reached the real data folder, not only the copy.
            assertTrue(type, new File(dataDir, "shared_prefs/prefs.xml").exists());
        }
    }

    @Test
    public void withoutRootTheInstallersResultEndsTheWait() throws Exception {
        // Reflection forces the private rooted field to false, so the restore goes the non-root
        // way and starts an install activity.
        java.lang.reflect.Field rooted = EaseBackupApplication.class.getDeclaredField("rooted");
        rooted.setAccessible(true);
        rooted.set(app, Boolean.FALSE);
        File base = java.nio.file.Files.createTempDirectory("install").toFile();
        AppBackupRecord record = Backups.record(app, base, "com.example.other", "Other", 1, 1000L);
        File apk = new File(base, "other.apk");
        writeApk(apk);
        record.addBackupFile(apk);
        AppRestoreIntent restore = (AppRestoreIntent) record.createRestoreIntent();
        restore.setRestoreFlags(true, false);
        ArrayList<Parcelable> actions = new ArrayList<Parcelable>();
        actions.add(restore);
        WorkerService service = Backups.startService(new Intent(app, WorkerService.class).putParcelableArrayListExtra("extra_action_list", actions));
        ActionTask task = service.getTasks().get(0);

        Intent install = null;
        // The task runs off the test thread, so the install activity's start is polled for,
        // settling each round, for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (install == null && System.currentTimeMillis() < end) {
            Backups.settle();
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("easebackup.action.install_package", install.getAction());
        // The task stays RUNNING while the installer is open: it is waiting for the installer's
        // result.
        assertEquals(TaskState.RUNNING, task.getState());
        // The intent carries only a custom action; setClass aims it at InstallPackageActivity so
        // Robolectric can build that activity from it.
        install.setClass(app, InstallPackageActivity.class);
        ShadowActivity installer = shadowOf(Robolectric.buildActivity(InstallPackageActivity.class, install).setup().get());
        ShadowActivity.IntentForResult systemInstaller = installer.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, systemInstaller.intent.getAction());
        // Handing RESULT_OK back from the system installer is what lets the waiting task finish.
        installer.receiveResult(systemInstaller.intent, android.app.Activity.RESULT_OK, null);

        Backups.awaitFinished(service.getTasks());
        assertEquals(task.getResult().getMessage(), ResultCode.FINISHED, task.getResult().getResultCode());

        // a cancel ends the wait when no result comes
        service = Backups.startService(new Intent(app, WorkerService.class).putParcelableArrayListExtra("extra_action_list", actions));
        // The same actions list runs again; once the install activity has started, the task is
        // cancelled with no installer result ever delivered.
        Backups.settleUntil(() -> shadowOf(app).getNextStartedActivity() != null);
        service.getTasks().get(0).cancel(true);
        Backups.awaitFinished(service.getTasks());
        assertEquals(ResultCode.CANCELLED, service.getTasks().get(0).getResult().getResultCode());
    }

    /** A task that waits for the test to let it finish, and records what it ran. */
    static class HeldTask extends ActionTask {
        /**
         * Counted down once by the test to let execute return; the 20-second await bounds how long
         * a test can stay blocked.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Each state read at the start of execute, showing what the service set before calling it.
         */
        final List<TaskState> statesSeen = new ArrayList<TaskState>();
        /**
         * Stays false when the service cancels the task before it ever runs.
         */
        boolean executed;

        @Override
        protected ActionResult execute(Context context, Bundle arguments) {
            executed = true;
            statesSeen.add(getState());
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the task still returns FINISHED whether released,
                // timed out or interrupted.
                Thread.currentThread().interrupt();
            }
            ActionResult result = new ActionResult(ResultCode.FINISHED);
            result.setTitle("Held");
            result.setMessage("Ran to the end");
            return result;
        }
    }

    @Test
    public void cancelStopsAWaitingTaskAndDetailsShowAResult() throws Exception {
        // The first task blocks in execute until released, which keeps the second one queued long
        // enough to cancel it before it starts.
        HeldTask running = new HeldTask();
        HeldTask waiting = new HeldTask();
        ArrayList<Parcelable> actions = new ArrayList<Parcelable>();
        actions.add(running);
        actions.add(waiting);
        assertEquals(TaskState.PENDING, waiting.getState());
        WorkerService service = Backups.startService(new Intent(app, WorkerService.class).putParcelableArrayListExtra("extra_action_list", actions));
        ActionProgressActivity progress = Robolectric.buildActivity(ActionProgressActivity.class).setup().get();
        ActionProgressActivity.ActionListFragment list = progressList(progress);
        // Settling lets the service start the first task and the list draw its rows, so row 1
        // shows msg_waiting.
        Backups.settle();

        assertEquals(progress.getString(R.string.msg_waiting), text(row(list, 1), R.id.extra_info));
        // The cancel comes before the first task is released, so it reaches a task that has not
        // begun.
        row(list, 1).findViewById(R.id.cancel_btn).performClick();
        running.release.countDown();
        Backups.awaitFinished(service.getTasks());

        // The first task saw RUNNING inside execute, so its state is set before execute is called.
        assertEquals(TaskState.RUNNING, running.statesSeen.get(0));
        assertFalse(waiting.executed);
        assertEquals(ResultCode.CANCELLED, waiting.getResult().getResultCode());
        View done = row(list, 0);
        assertEquals("Ran to the end", text(done, R.id.extra_info));
        // A finished row hides its cancel button, and its details button opens a dialog showing
        // the result's message.
        assertEquals(View.GONE, done.findViewById(R.id.cancel_btn).getVisibility());
        done.findViewById(R.id.button).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ran to the end", ((TextView) details.findViewById(org.holoeverywhere.R.id.message)).getText().toString());
    }
}
