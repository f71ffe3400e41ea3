/*
 * Tests backup plans from the editor screen down to alarm delivery. The editor tests drive
 * ScheduleBackupActivity through its spinners, time picker and save menu item, then read
 * schedules.db directly and inspect the alarms and dialogs the shadows recorded. Other tests build
 * plans with the builders, save them through BackupScheduler, fire the armed alarm, and check the
 * intent or tasks that follow. setUp marks the full version as bought, and tearDown clears it and
 * releases the process's wake lock. The last tests call computeNextTime directly to check weekly
 * and monthly dates.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.android.vending.billing.PurchaseState;
import com.device.providers.CallLogProvider;
import com.fenmeria.easebackup.action.CloudBackupAction;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.schedules.ActionType;
import com.fenmeria.easebackup.schedules.BackupPlan;
import com.fenmeria.easebackup.schedules.BackupPlanBuilder;
import com.fenmeria.easebackup.schedules.BackupScheduler;
import com.fenmeria.easebackup.schedules.BackupScope;
import com.fenmeria.easebackup.schedules.EditBackupPlanFragment;
import com.fenmeria.easebackup.schedules.EventBuilder;
import com.fenmeria.easebackup.schedules.EventFactory;
import com.fenmeria.easebackup.schedules.EventObject;
import com.fenmeria.easebackup.schedules.ScheduleType;
import com.fenmeria.easebackup.schedules.WakeLockHelper;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.DataType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.ToggleButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Backup plans: edited and saved as a user does, armed as alarms, and run when an alarm is delivered. */
@RunWith(RobolectricTestRunner.class)
public class BackupPlanTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records the alarms the app sets, so tests can read their trigger times and fire
     * them by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        Backups.mountStorage();
        // Saving a plan needs the full version; the unpaid test turns it off again to reach the
        // upsell.
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, true);
    }

    @After
    public void tearDown() {
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, false);
        // the lock is the process's, and a plan whose backups a test does not run keeps it
        WakeLockHelper.releaseWakeLock();
    }

    private void installApp(String packageName, String label) throws Exception {
        // Installs a package whose APK is a small temp file, so a backup has real bytes to copy;
        // the label is the name the pickers show.
        PackageInfo info = Backups.packageInfo(packageName, 1);
        File apk = Files.createTempFile("base", ".apk").toFile();
        Files.write(apk.toPath(), ("apk of " + packageName).getBytes("UTF-8"));
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.nonLocalizedLabel = label;
        Backups.install(app, info);
    }

    private static void idle() {
        // Runs the main looper's queued work, so posted UI updates and listeners take effect
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScheduleBackupActivity openEditor() {
        ScheduleBackupActivity activity = Robolectric.buildActivity(ScheduleBackupActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void choose(android.app.Activity activity, int spinnerId, int position) {
        ((IcsSpinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    private static void setTime(android.app.Activity activity, int hourOfDay, int minute) {
        // The button opens a TimePickerDialog, and the new time counts only after its positive
        // button is pressed.
        activity.findViewById(R.id.time_picker).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hourOfDay, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void save(android.app.Activity activity) {
        // The plan is saved through its menu item, as a user would save it.
        shadowOf(activity).clickMenuItem(R.id.save_plan);
        idle();
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // These dialogs come from HoloEverywhere, whose message sits in that library's message
        // view.
        return ((TextView) dialog.findViewById(org.holoeverywhere.R.id.message)).getText().toString();
    }

    /** The rows a query of schedules.db gives, each column as text. */
    private List<List<String>> query(String sql) {
        // The database is opened read-only on its own connection, and try-with-resources closes
        // the cursor and then the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("schedules.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery(sql, null)) {
            List<List<String>> rows = new ArrayList<List<String>>();
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns integer columns as text, so rows compare against strings
                    // such as "1".
                    row.add(cursor.getString(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** Tomorrow at the given minute, in the default time zone. */
    private static long tomorrow(int hourOfDay, int minute) {
        // For example, a call at 14:07:33 with 14 and 7 returns 14:07:00.000 of the following day.
        // The result is always the next calendar day, whatever the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void aDailyPlanForTwoAppsAndTheCallLogIsSavedArmedAndRunWhenItsAlarmComes() throws Exception {
        // Registers a call log provider and adds one call, so the call log backup has a row to
        // save.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550100");
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        installApp("com.example.notes", "Notes");
        installApp("com.example.maps", "Maps");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The editor is built from the intent that the main screen's menu item started.
        shadowOf(launcher).clickMenuItem(R.id.schedule_backup);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ScheduleBackupActivity editor = Robolectric.buildActivity(ScheduleBackupActivity.class, opened).setup().get();
        idle();

        // After position 2 of the app chooser the app picker is opened. Its list loads later, so
        // the test waits until it shows.
        choose(editor, R.id.app_content_chooser, 2);
        editor.findViewById(R.id.app_picker).performClick();
        idle();
        AlertDialog appPicker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView apps = (ListView) appPicker.findViewById(R.id.listview);
        Backups.settleUntil(() -> apps.getVisibility() == View.VISIBLE);
        // Both installed apps are listed, and both are checked.
        assertEquals(2, apps.getCount());
        apps.performItemClick(null, 0, 0);
        apps.performItemClick(null, 1, 1);
        appPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 2 of the user data chooser, then the call log row in its picker.
        choose(editor, R.id.user_data_chooser, 2);
        editor.findViewById(R.id.user_data_picker).performClick();
        idle();
        AlertDialog dataPicker = (AlertDialog) ShadowDialog.getLatestDialog();
        dataPicker.getListView().performItemClick(null, 1, 1); // call log
        dataPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The current minute: its run today has come, as when the alarm fires.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        setTime(editor, hour, minute);
        // Repeat mode 1 is the daily repeat, as the stored repeat value and the next alarm a day
        // on show.
        choose(editor, R.id.repeat_mode_chooser, 1);
        save(editor);

        // The plan is row 1, enabled, at the chosen minute. Its events hold the call log as its
        // DataType ordinal and each app as its package name.
        assertEquals(Arrays.asList(Arrays.asList("1", "1", "" + hour, "" + minute, "1")),
                query("SELECT _id, repeat, hourOfDay, minuteOfHour, enabled FROM plans"));
        assertEquals(Arrays.asList(Arrays.asList("" + DataType.CALL_LOG.ordinal()), Arrays.asList("com.example.maps"),
                Arrays.asList("com.example.notes")), query("SELECT extra_data FROM events WHERE plan_id = 1 ORDER BY extra_data"));
        assertTrue(((TextView) ShadowToast.getLatestToast().getView()).getText().toString().startsWith("The backup starts in "));
        // The one armed alarm is for tomorrow at the chosen minute.
        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        long next = tomorrow(hour, minute);
        assertEquals(next, armed.get(0).getTriggerAtMs());

        // Firing the alarm takes the wake lock and starts WorkerService; the started intent is
        // then run as a service.
        alarms.fireAlarm(armed.get(0));
        idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WorkerService service = Backups.startService(shadowOf(app).getNextStartedService());
        Backups.awaitFinished(service.getTasks());

        List<ActionTask> tasks = service.getTasks();
        // There are three tasks, one per app and one for the call log, and all of them must
        // finish.
        assertEquals(3, tasks.size());
        BackupManager store = BackupManager.getInstance(app);
        assertNotNull(store.getLatestEntry("com.example.notes"));
        assertNotNull(store.getLatestEntry("com.example.maps"));
        // The Maps backup also writes its history file to the default directory.
        assertTrue(new File(store.getDefaultDir(), "com.example.maps.history").isFile());
        assertNotNull(store.getLatestEntryByType(DataType.CALL_LOG));
        for (ActionTask task : tasks) {
            assertEquals(ResultCode.FINISHED, task.getResult().getResultCode());
        }
        // The lock is released once the tasks end, and the next alarm is still tomorrow at the
        // same minute.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(next, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aPlanForTheSameTimeAsAnotherShowsTheConflictDialog() {
        // Both plans are daily at 03:00, the first for user data and the second for apps. The
        // second save is refused with the conflict dialog, and only the first plan is stored.
        ScheduleBackupActivity first = openEditor();
        choose(first, R.id.user_data_chooser, 1);
        choose(first, R.id.repeat_mode_chooser, 1);
        setTime(first, 3, 0);
        save(first);

        ScheduleBackupActivity second = openEditor();
        choose(second, R.id.app_content_chooser, 1);
        choose(second, R.id.repeat_mode_chooser, 1);
        setTime(second, 3, 0);
        save(second);

        assertTrue(latestDialogMessage().startsWith("Another plan already runs at "));
        assertEquals(1, query("SELECT * FROM plans").size());
    }

    @Test
    public void aPlanThatBacksUpNothingShowsTheInvalidDialogWhichOutlivesARotation() {
        ActivityController<ScheduleBackupActivity> editor = Robolectric.buildActivity(ScheduleBackupActivity.class).setup();
        // Nothing is chosen, so the save finds a plan that backs up nothing and arms no alarm.
        save(editor.get());

        assertEquals(app.getString(R.string.alert_invalid_schedule_backup_content), latestDialogMessage());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The same dialog must show again after the activity is recreated.
        editor.recreate();
        idle();
        assertEquals(app.getString(R.string.alert_invalid_schedule_backup_content), latestDialogMessage());
    }

    @Test
    public void aCloudPlanWithoutSignInShowsTheCloudDialog() {
        ScheduleBackupActivity editor = openEditor();
        choose(editor, R.id.user_data_chooser, 1);
        // Action position 1 sends the backup to the cloud. With no sign-in, the save shows the
        // cloud dialog and arms nothing.
        choose(editor, R.id.action_chooser, 1);
        save(editor);

        assertEquals(app.getString(R.string.alert_invalid_cloud_service_state), latestDialogMessage());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aCloudPlanSignedInToDropboxIsSavedAndArmed() throws Exception {
        ActivityController<ScheduleBackupActivity> controller = Robolectric.buildActivity(ScheduleBackupActivity.class).setup();
        ScheduleBackupActivity editor = controller.get();
        idle();
        choose(editor, R.id.user_data_chooser, 1);
        choose(editor, R.id.repeat_mode_chooser, 1);
        choose(editor, R.id.action_chooser, 1); // to the cloud, Dropbox first in its list
        ToggleButton signedIn = (ToggleButton) editor.findViewById(R.id.cloud_service_indicator);
        // Clicking the indicator starts the sign-in.
        signedIn.performClick();
        // Back from Dropbox's sign-in, the editor finishes it.
        controller.pause().resume();
        // The indicator is not checked when resume returns; it turns checked only once the pending
        // work settles.
        assertFalse(signedIn.isChecked());
        Backups.settleUntil(signedIn::isChecked);
        save(editor);

        // The event stores the cloud action and Dropbox as their enum ordinals.
        assertEquals(Arrays.asList(Arrays.asList("" + ActionType.CLOUD_BACKUP.ordinal(), "" + CloudProvider.DROPBOX.ordinal())),
                query("SELECT action, cloud_service FROM events"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void unpaidSavingShowsTheUpsellAndSavesNothing() {
        // Without the full version, the save shows the upsell dialog and arms nothing.
        PurchaseState.setPurchased(TaskRunner.FULL_VERSION, false);
        ScheduleBackupActivity editor = openEditor();
        choose(editor, R.id.user_data_chooser, 1);
        save(editor);

        assertEquals(app.getString(R.string.ads_schedule_backup), latestDialogMessage());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAdvanceNoticeAlarmPostsTheTimeLeft() {
        ScheduleBackupActivity editor = openEditor();
        choose(editor, R.id.user_data_chooser, 1);
        choose(editor, R.id.repeat_mode_chooser, 1);
        choose(editor, R.id.advance_notice_chooser, 3); // 1 hour before
        save(editor);

        // The notice alarm is due first, so it is the next one; the run alarm is the other of the
        // two.
        ScheduledAlarm notice = alarms.peekNextScheduledAlarm();
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals("action.SCHEDULE_ADVANCE_NOTICE", shadowOf(notice.operation).getSavedIntent().getAction());
        // Firing the alarm leaves the clock where it was, so the notification measures the time
        // from now to the planned run.
        alarms.fireAlarm(notice);
        idle();

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertTrue(shadowOf(posted).getContentText().toString().startsWith("The backup starts in 23 hours"));
    }

    @Test
    public void editingAPlanUpdatesItsRowAndAnUnknownNoticeLeadFallsBackToNone() {
        // A stored daily plan of all user data, whose notice lead time is none of the editor's options.
        BackupScheduler scheduler = new BackupScheduler(app);
        BackupPlan plan = new BackupPlanBuilder().setRepeat(ScheduleType.DAILY).setHourOfDay(5).setReminders(12345).build();
        plan.addEvent(EventFactory.create(new EventBuilder().setEventObject(EventObject.USER_DATA).setScope(BackupScope.ALL).build()));
        plan.addEvent(EventFactory.create(new EventBuilder().setEventObject(EventObject.APP).setScope(BackupScope.SINGLE)
                .setPackageName("com.example.notes").setAppName("Notes").setActionType(ActionType.CLOUD_BACKUP)
                .setCloudProvider(CloudProvider.DROPBOX).build()));
        plan.setEnabled(true);
        scheduler.savePlan(plan);
        // The stored plan is read back so it carries the id the database gave it. The scheduler is
        // closed before the editor is opened.
        BackupPlan stored = scheduler.getStore().getAllPlans().get(0);
        scheduler.close();
        ScheduleBackupActivity editor = openEditor();
        editor.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, EditBackupPlanFragment.newInstance(stored)).commit();
        idle();

        // A notice lead of 12345 matches no option, so the spinner shows position 0.
        assertEquals(0, ((IcsSpinner) editor.findViewById(R.id.advance_notice_chooser)).getSelectedItemPosition());
        setTime(editor, 6, 30);
        save(editor);

        // The same row is updated in place: its id stays, the time becomes 06:30, and reminders is
        // saved as 0, the value of the fallback option.
        assertEquals(Arrays.asList(Arrays.asList("" + stored.getId(), "6", "30", "0")),
                query("SELECT _id, hourOfDay, minuteOfHour, reminders FROM plans"));
    }

    @Test
    public void aOneOffPlanOfAllAppsAndAllUserDataRunsOnceAndLeavesOutAnAppSinceUninstalled() throws Exception {
        installApp("com.example.notes", "Notes");
        BackupScheduler scheduler = new BackupScheduler(app);
        // No repeat is set, only a launch time one day ahead. Apps use the mode from
        // buildBackupMode(true, false), which appears as 1 below.
        BackupPlan plan = new BackupPlanBuilder().setLaunchTime(System.currentTimeMillis() + DAY)
                .setAppBackupMode(AppEntry.buildBackupMode(true, false)).build();
        plan.addEvent(EventFactory.create(new EventBuilder().setEventObject(EventObject.APP).setScope(BackupScope.SINGLE)
                .setPackageName("com.example.gone").setAppName("Gone").build()));
        plan.addEvent(EventFactory.create(new EventBuilder().setEventObject(EventObject.APP).setScope(BackupScope.ALL).build()));
        plan.addEvent(EventFactory.create(new EventBuilder().setEventObject(EventObject.USER_DATA).setScope(BackupScope.ALL).build()));
        plan.addEvent(EventFactory.create(new EventBuilder().setEventObject(EventObject.APP).setScope(BackupScope.SINGLE)
                .setPackageName("com.example.notes").setAppName("Notes").setActionType(ActionType.CLOUD_BACKUP)
                .setCloudProvider(CloudProvider.DROPBOX).build()));
        plan.setEnabled(true);
        // The plan takes the row id that savePlan returns before its alarm is set.
        plan.setId(scheduler.savePlan(plan));
        scheduler.scheduleAlarm(plan);
        scheduler.close();

        // The alarm is fired but the service is not run; the action list in the started intent is
        // inspected instead.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        List<String> items = new ArrayList<String>();
        for (Parcelable item : shadowOf(app).getNextStartedService().getParcelableArrayListExtra("extra_action_list")) {
            // Each item is named by kind: an app by package and backup mode, a cloud action by its
            // title, user data by its entry type.
            items.add(item instanceof AppEntry ? ((AppEntry) item).packageName + " " + ((AppEntry) item).getBackupMode()
                    : item instanceof CloudBackupAction ? "cloud " + ((CloudBackupAction) item).getTitle(app)
                    : ((BackupableEntry) item).getEntryType().name());
        }
        // Gone is left out because it is not installed. Notes appears once from the all-apps
        // event, followed by each user data type, then the Notes cloud backup.
        assertEquals(Arrays.asList("com.example.notes 1", "CONTACTS", "CALL_LOG", "BOOKMARK", "WIFI", "LAUNCHER", "cloud Notes"), items);
        // After its run the one-off plan is disabled, and no alarm stays armed.
        assertEquals(Arrays.asList(Arrays.asList("0")), query("SELECT enabled FROM plans"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private static long nextTime(ScheduleType repeat, int dayOfWeek, int dayOfMonth) {
        // Computes a run time for a plan at 12:00 with only the given repeat and day fields set;
        // nothing is saved.
        return BackupScheduler.computeNextTime(new BackupPlanBuilder().setRepeat(repeat).setDayOfWeek(dayOfWeek)
                .setDayOfMonth(dayOfMonth).setHourOfDay(12).build());
    }

    @Test
    public void aWeeklyPlanForSaturdayRunsOnTheNextSaturday() {
        long now = System.currentTimeMillis();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nextTime(ScheduleType.WEEKLY, Calendar.SATURDAY, 0));

        assertEquals(Calendar.SATURDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(12, next.get(Calendar.HOUR_OF_DAY));
        // The upper bound allows a run up to a full week ahead.
        assertTrue(next.getTimeInMillis() > now && next.getTimeInMillis() <= now + 7 * DAY);
    }

    @Test
    public void aMonthlyPlanKeepsItsDayAcrossASpringForward() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Clocks go forward an hour in two days, at 02:00.
            Calendar change = Calendar.getInstance();
            change.add(Calendar.DAY_OF_MONTH, 2);
            // The zone has no base offset. Its daylight time starts at 02:00 on the exact day two
            // days ahead, since a day-of-week of 0 selects the exact date, and ends on the first
            // of the month six months later. For example, if today is 10 March, clocks go forward
            // on 12 March and back on 1 September.
            TimeZone.setDefault(new SimpleTimeZone(0, "Test", change.get(Calendar.MONTH), change.get(Calendar.DAY_OF_MONTH), 0,
                    2 * 60 * 60 * 1000, (change.get(Calendar.MONTH) + 6) % 12, 1, 0, 2 * 60 * 60 * 1000));
            Calendar target = Calendar.getInstance();
            // Ten days ahead lies past the change, so the run must land on that day at 12:00
            // despite the lost hour.
            target.add(Calendar.DAY_OF_MONTH, 10);
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(nextTime(ScheduleType.MONTHLY, 0, target.get(Calendar.DAY_OF_MONTH)));

            assertEquals(target.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
            assertEquals(12, next.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The default zone is process-wide, so it is restored for the tests that follow.
            TimeZone.setDefault(zone);
        }
    }
}
