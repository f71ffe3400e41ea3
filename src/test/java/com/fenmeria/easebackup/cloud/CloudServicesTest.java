/*
 * Tests each cloud provider as CloudServiceManager hands it out, signing in the way the app does
 * and then running real uploads, downloads and deletes. Dropbox works on a local folder named by
 * the "dropbox.app.folder" property; Google Drive and Box talk to DriveServer and BoxServer on the
 * port in "easebackup.cloud.port", and those servers keep their files in the temporary folder, so
 * tests read stored bytes directly from disk. backUp runs one shared round of upload, download,
 * overwrite and deletes on any signed-in service, and run starts a task and returns its result as
 * a CloudResult. await idles the main looper until a condition holds, for sign-ins and screens
 * that complete later.
 */
package com.fenmeria.easebackup.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.fenmeria.easebackup.Backups;
import com.fenmeria.easebackup.MainActivity;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionCallback;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.Progress;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.storage.CloudServiceManager;
import com.fenmeria.easebackup.storage.XmlHistoryStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import local.BoxServer;
import local.DriveServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each service as the app runs it: from CloudServiceManager, signed in through its stand-in, over
 * its real client library against its local server or folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    /**
     * A fresh folder per test, deleted afterwards; server files, Dropbox's app folder and local
     * backups all live inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() {
        // A real MainActivity gives the services an activity to start sign-in screens from;
        // Robolectric records those starts for the tests to read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so both are cleared after each test to
        // keep one test's server port or folder from reaching the next.
        System.clearProperty("easebackup.cloud.port");
        System.clearProperty("dropbox.app.folder");
    }

    @Test
    public void dropboxBacksUpIntoItsAppFolder() throws Exception {
        File appFolder = folder.newFolder("EaseBackup");
        System.setProperty("dropbox.app.folder", appFolder.getPath());
        CloudService service = CloudServiceManager.getInstance(activity).getService(CloudProvider.DROPBOX);

        service.login(activity);
        // login only starts the sign-in; authorize must then finish it before any transfer.
        assertTrue(service.isLoginPending());
        assertEquals(ResultCode.FINISHED, service.authorize(activity, null).getResultCode());

        backUp(service, appFolder);
    }

    @Test
    public void googleDriveBacksUpToItsServer() throws Exception {
        try (DriveServer server = new DriveServer(folder.newFolder("drive"))) {
            CloudService service = signInToDrive(server);
            backUp(service, new File(folder.getRoot(), "drive/EaseBackup"));
        }
    }

    @Test
    public void googleDriveStopsAnUploadCancelledWhileItRuns() throws Exception {
        try (DriveServer server = new DriveServer(folder.newFolder("drive"))) {
            CloudService service = signInToDrive(server);
            // The upload's callback cancels it at the first progress report, so the cancel arrives
            // after the transfer has begun.
            ActionTask upload = service.createUploadTask(write("local", "backup"), "backup.zip", service.getRootPath(), true);
            upload.setCallback(new ActionCallback() {
                @Override
                public void onStart(Bundle arguments) {
                }

                @Override
                public void onProgress(Progress progress) {
                    upload.cancel(true); // the user cancels once the upload has begun
                }

                @Override
                public void onResult(ActionResult result) {
                }
            });
            // The cancelled upload must report CANCELLED and leave no backup.zip in the server's
            // folder.
            assertEquals(ResultCode.CANCELLED, run(upload).getResultCode());
            assertFalse(new File(folder.getRoot(), "drive/EaseBackup/backup.zip").exists());
        }
    }

    @Test
    public void boxBacksUpToItsServer() throws Exception {
        try (BoxServer server = new BoxServer(folder.newFolder("box"))) {
            CloudService service = signInToBox(server);
            backUp(service, new File(folder.getRoot(), "box/EaseBackup"));

            // After logout, signing in again must return the same object, so the manager keeps one
            // service per provider across sign-ins.
            service.logout(activity);
            assertFalse(service.isLoggedIn());
            assertSame(service, signInToBox(server));
        }
    }

    /** Opens the cloud section from the launcher's menu item of the provider. */
    private CloudBackupActivity openSection(int item) {
        // Clicking the provider's item starts the section; the recorded start is cleared so later
        // reads in the test see only newer starts.
        shadowOf(activity).clickMenuItem(item);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        return Robolectric.buildActivity(CloudBackupActivity.class, opened).setup().get();
    }

    @Test
    public void boxsSectionSignsInOnceAndShowsItsBackupsOnlyOnTheAppsPage() throws Exception {
        try (BoxServer server = new BoxServer(folder.newFolder("box"))) {
            // The port is set before the service is fetched, because the service uses it to reach
            // the local server.
            System.setProperty("easebackup.cloud.port", Integer.toString(server.getPort()));
            // Writes BackupHistory.xml into the Box server's EaseBackup folder through
            // XmlHistoryStore, passing a Notes record to deleteEntry; the apps page below is
            // expected to list just Notes.
            new XmlHistoryStore(activity, new File(folder.newFolder("box", "EaseBackup"), "BackupHistory.xml")).deleteEntry(
                    Backups.record(activity, folder.newFolder("notes"), "com.example.notes", "Notes", 1, 1000L, "notes.apk"), false);
            CloudService service = CloudServiceManager.getInstance(activity).getService(CloudProvider.BOX);

            CloudBackupActivity cancelled = openSection(R.id.cloud_box);
            ShadowActivity.IntentForResult oauth = shadowOf(cancelled).getNextStartedActivityForResult();
            // Sign-in starts for a result with request code 34049, the same code signInToBox
            // checks.
            assertEquals(34049, oauth.requestCode);
            shadowOf(cancelled).receiveResult(oauth.intent, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(service.isLoggedIn());
            // After the cancelled sign-in the service stays logged out and the section does not
            // start sign-in again.
            assertNull(shadowOf(cancelled).getNextStartedActivityForResult());

            CloudBackupActivity cloud = openSection(R.id.cloud_box);
            oauth = shadowOf(cloud).getNextStartedActivityForResult();
            // Only create() runs; the sign-in screen completes against the local server on its
            // own, and await waits until it is finishing before its result is forwarded.
            OAuthActivity signIn = Robolectric.buildActivity(OAuthActivity.class, oauth.intent).create().get();
            await(signIn::isFinishing);
            shadowOf(cloud).receiveResult(oauth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            // A non-null backup history shows the section loaded the server's history after
            // sign-in.
            await(() -> cloud.getBackupHistory() != null);
            assertTrue(service.isLoggedIn());
            assertNull(shadowOf(cloud).getNextStartedActivityForResult());

            cloud.getSupportActionBar().setSelectedNavigationItem(1);
            // The fragments are looked up again on each poll, because the section builds them
            // later and they can be replaced.
            Supplier<Fragment> screen = () -> cloud.getSupportFragmentManager().findFragmentById(android.R.id.content)
                    .getChildFragmentManager().findFragmentById(R.id.cloud_section);
            Supplier<ViewPager> pager = () -> screen.get() instanceof ViewCloudBackupFragment && screen.get().getView() != null
                    ? (ViewPager) screen.get().getView().findViewById(R.id.pager) : null;
            await(() -> pager.get() != null && pager.get().getAdapter() != null);
            PagerAdapter pages = pager.get().getAdapter();
            // The pager holds a single page, the one titled with the user_app string.
            assertEquals(1, pages.getCount());
            assertEquals(activity.getString(R.string.user_app), pages.getPageTitle(0));
            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
            // pages, so position 0 finds the apps page.
            Supplier<CloudAppListFragment> apps = () -> (CloudAppListFragment) screen.get().getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            await(() -> apps.get() != null && apps.get().getListAdapter() != null && apps.get().getListAdapter().getCount() == 1);
            assertEquals("Notes", apps.get().getListAdapter().getItem(0).toString());
        }
    }

    @Test
    public void dropboxErrorsGiveTheirCodes() throws Exception {
        System.setProperty("dropbox.app.folder", folder.newFolder("EaseBackup").getPath());
        CloudService service = CloudServiceManager.getInstance(activity).getService(CloudProvider.DROPBOX);
        File local = write("local", "backup");
        // Before sign-in, an upload fails with error code 16776967.
        assertEquals(16776967, upload(service, local).getErrorCode());

        service.login(activity);
        service.authorize(activity, null);
        // Once signed in, a missing local file gives 16776972 and a missing remote file 16776970.
        assertEquals(16776972, upload(service, new File(folder.getRoot(), "missing.zip")).getErrorCode());
        CloudResult download = run(service.createDownloadTask("/missing.zip", new File(folder.newFolder(), "missing.zip"), null));
        assertEquals(ResultCode.EXCEPTION_OCCURRED, download.getResultCode());
        assertEquals(16776970, download.getErrorCode());
    }

    @Test
    public void googleDriveWithoutItsServerGivesTheNetworkCode() throws Exception {
        CloudService service;
        try (DriveServer server = new DriveServer(folder.newFolder("drive"))) {
            service = signInToDrive(server);
        }
        // The try block has already closed the server, so both calls fail to connect and give
        // 16776961.
        assertEquals(16776961, service.deleteFile(service.getRootPath() + "backup.zip").getErrorCode());
        assertEquals(16776961, upload(service, write("local", "backup")).getErrorCode());
    }

    @Test
    public void boxDownloadErrorsGiveTheirCodes() throws Exception {
        try (BoxServer server = new BoxServer(folder.newFolder("box"))) {
            CloudService service = signInToBox(server);
            assertEquals(ResultCode.FINISHED, upload(service, write("local", "backup")).getResultCode());
            File local = new File(folder.newFolder(), "backup.zip");
            // A missing remote file gives 16776970, as with Dropbox, and downloading the folder
            // path itself gives 16776979.
            assertEquals(16776970, run(service.createDownloadTask("EaseBackup/missing.zip", local, null)).getErrorCode());
            assertEquals(16776979, run(service.createDownloadTask("EaseBackup", local, null)).getErrorCode());
        }
    }

    /**
     * Upload, download, upload over it, delete, delete again, delete all.
     */
    private void backUp(CloudService service, File remoteFolder) throws IOException {
        // getRootPath is joined to the name directly, so it is expected to end with its own
        // separator.
        String remotePath = service.getRootPath() + "backup.zip";
        File first = write("first", "first backup");
        assertEquals(ResultCode.FINISHED, upload(service, first).getResultCode());
        File stored = new File(remoteFolder, "backup.zip");
        // The bytes are compared with the file the service stored in its backing folder.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(stored.toPath()));

        CloudResult download = run(service.createDownloadTask(remotePath, new File(folder.newFolder(), "backup.zip"), null));
        assertEquals(ResultCode.FINISHED, download.getResultCode());
        assertArrayEquals(Files.readAllBytes(first.toPath()),
                Files.readAllBytes(((DownloadResult) download.getData()).getFile().toPath()));

        // The second content differs in length from the first, so an overwrite that kept old bytes
        // would fail the byte compare; the single entry shows it replaced rather than added.
        File second = write("second", "second backup, a longer one");
        assertEquals(ResultCode.FINISHED, upload(service, second).getResultCode());
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals(1, remoteFolder.list().length);

        assertEquals(ResultCode.FINISHED, service.deleteFile(remotePath).getResultCode());
        assertFalse(stored.exists());
        // A second delete of the same file fails with 16776970, the missing-file code.
        CloudResult again = service.deleteFile(remotePath);
        assertEquals(ResultCode.EXCEPTION_OCCURRED, again.getResultCode());
        assertEquals(16776970, again.getErrorCode());

        assertEquals(ResultCode.FINISHED, upload(service, first).getResultCode());
        assertEquals(ResultCode.FINISHED, service.deleteAllBackups().getResultCode());
        // Deleting all may remove the folder itself or leave it empty; either is accepted.
        assertTrue(!remoteFolder.exists() || remoteFolder.list().length == 0);
    }

    private CloudResult upload(CloudService service, File file) {
        // Every upload goes to backup.zip in the root path, so each one replaces the last.
        return run(service.createUploadTask(file, "backup.zip", service.getRootPath(), true));
    }

    private CloudResult run(ActionTask task) {
        // start runs the task with null arguments and returns its result.
        return (CloudResult) task.start(activity, null);
    }

    private File write(String name, String text) throws IOException {
        // A new folder per name lets every file be called backup.zip; TemporaryFolder throws if a
        // name is used twice in one test.
        File file = new File(folder.newFolder(name), "backup.zip");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Picks the device's Google account in the account picker, then signs in again as the app
     * does after the picker.
     */
    private CloudService signInToDrive(DriveServer server) {
        System.setProperty("easebackup.cloud.port", Integer.toString(server.getPort()));
        // A Google-type account on the shadow AccountManager gives the picker an account to
        // choose.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("owner@example.com", "com.google"));
        CloudService service = CloudServiceManager.getInstance(activity).getService(CloudProvider.GOOGLE_DRIVE);
        service.login(activity);
        // The first login opens the account picker with request code 33793.
        assertEquals(33793, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        service.onActivityResult(33793, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
        // The second login signs in with the chosen account, and await waits because that sign-in
        // completes later.
        service.login(activity);
        await(service::isLoggedIn);
        return service;
    }

    /**
     * Signs in on Box's sign-in screen, hands its result to the service as the app's screen does,
     * then finishes the sign-in.
     */
    private CloudService signInToBox(BoxServer server) {
        System.setProperty("easebackup.cloud.port", Integer.toString(server.getPort()));
        CloudService service = CloudServiceManager.getInstance(activity).getService(CloudProvider.BOX);
        service.login(activity);
        ShadowActivity.IntentForResult oauth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(34049, oauth.requestCode);
        OAuthActivity signIn = Robolectric.buildActivity(OAuthActivity.class, oauth.intent).create().get();
        await(signIn::isFinishing);
        // The sign-in screen must have ended with RESULT_OK; its result intent goes to the service
        // as the app's screen passes it.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        service.onActivityResult(34049, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        assertEquals(ResultCode.FINISHED, service.authorize(activity, null).getResultCode());
        assertTrue(service.isLoggedIn());
        return service;
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 seconds, idling the main looper each round so posted
        // callbacks run.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A condition still false when the time runs out fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
