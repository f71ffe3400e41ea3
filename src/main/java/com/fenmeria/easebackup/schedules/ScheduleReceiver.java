/*
 * Turns a plan carried by an alarm into work. runPlan walks the plan's events in order, expands
 * each through getEntries into backup entries, and adds each entry either as it is (local backup)
 * or wrapped in a CloudBackupAction (cloud backup). It hands the whole list to WorkerService in
 * one intent, then asks BackupScheduler to handle the plan's next run. postNotice asks
 * BackupScheduler for the plan's next run time and its wording.
 */
package com.fenmeria.easebackup.schedules;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcelable;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.WorkerService;
import com.fenmeria.easebackup.action.CloudBackupAction;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.storage.AppListLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the alarms BackupScheduler sets, each with the plan under "extra_backup_plan". A plan's
 * alarm starts its backups in WorkerService, which holds the wake lock taken here until it has run
 * them, then arms the plan's next run, or switches a one-off plan off. The advance notice posts a
 * notification of the time left.
 */
public class ScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without a plan is dropped before its action is read, so neither path runs.
        BackupPlan plan = intent.getParcelableExtra("extra_backup_plan");
        if (plan == null) {
            return;
        }
        // The action string chooses the path; an intent with a plan but any other action does
        // nothing.
        if ("action.SCHEDULE_BACKUP_PLAN".equals(intent.getAction())) {
            runPlan(context, plan);
        } else if ("action.SCHEDULE_ADVANCE_NOTICE".equals(intent.getAction())) {
            postNotice(context, plan);
        }
    }

    private void runPlan(Context context, BackupPlan plan) {
        // The lock is taken before the lookups and startService below, so the device stays awake
        // while the list is built. When the list is not empty, releasing it is left to
        // WorkerService.
        WakeLockHelper.acquireWakeLock(context);
        ArrayList<Parcelable> items = new ArrayList<Parcelable>();
        if (plan.getEvents() != null) {
            for (Event event : plan.getEvents()) {
                for (BackupableEntry entry : getEntries(context, event, plan.getAppBackupMode())) {
                    // Entries are added per entry, not per event, so a cloud event over all apps
                    // with 30 installed apps adds 30 separate CloudBackupAction items.
                    if (event.getActionType() == ActionType.LOCAL_BACKUP) {
                        items.add(entry);
                    } else {
                        CloudBackupAction action = new CloudBackupAction(event.getCloudProvider(), entry);
                        action.setSyncImmediately(event.isWifiRestricted());
                        items.add(action);
                    }
                }
            }
        }
        // The list is empty when the plan has no events or every app it names is gone. No service
        // starts then, so the lock must be released here or it would stay held.
        if (items.isEmpty()) {
            WakeLockHelper.releaseWakeLock();
        } else {
            context.startService(new Intent(context, WorkerService.class).putParcelableArrayListExtra("extra_action_list", items));
        }

        // Rescheduling runs whether or not any backup was started, so a plan whose apps are all
        // uninstalled still gets handled for its next time.
        BackupScheduler scheduler = new BackupScheduler(context);
        if (plan.repeat == ScheduleType.ONE_OFF) {
            scheduler.applyPlan(plan, false);
        } else {
            scheduler.scheduleAlarm(plan);
        }
        scheduler.close();
    }

    /**
     * The entries one event backs up; an app that is no longer installed is left out.
     */
    private static List<BackupableEntry> getEntries(Context context, Event event, int appBackupMode) {
        List<BackupableEntry> entries = new ArrayList<BackupableEntry>();
        if (event instanceof Event.SingleAppBackupEvent) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which the catch below turns into no entry.
                AppEntry app = new AppEntry(context, context.getPackageManager().getPackageInfo(
                        ((Event.SingleAppBackupEvent) event).getPackageName(), 0));
                // The name stored with the event is set over the one the entry was built with.
                app.appName = ((Event.SingleAppBackupEvent) event).getAppName();
                // A plan has one backup mode, and it applies to each of its apps.
                app.setBackupMode(appBackupMode);
                entries.add(app);
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since the plan was made
            }
        } else if (event instanceof Event.AllAppBackupEvent) {
            // A null list from the loader counts as no apps. The casts below take every loaded
            // AppInfo to be an AppEntry.
            List<AppInfo> apps = new AppListLoader(context).loadApps();
            if (apps != null) {
                for (AppInfo app : apps) {
                    ((AppEntry) app).setBackupMode(appBackupMode);
                    entries.add((AppEntry) app);
                }
            }
        } else if (event instanceof Event.SingleUserDataEntryBackupEvent) {
            // A null type, read back from an unreadable stored value, makes the event back up
            // nothing.
            DataType type = ((Event.SingleUserDataEntryBackupEvent) event).getDataType();
            if (type != null) {
                entries.add(BackupableEntryFactory.create(context, type));
            }
        } else {
            // Any event that is none of the three kinds above lands here and yields one entry per
            // kind in ENTRY_TYPES.
            for (DataType type : UserDataPickerDialog.ENTRY_TYPES) {
                entries.add(BackupableEntryFactory.create(context, type));
            }
        }
        return entries;
    }

    private void postNotice(Context context, BackupPlan plan) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.schedule_backup))
                .setContentText(BackupScheduler.describeRemaining(context, BackupScheduler.computeNextTime(plan)))
                .setAutoCancel(true);
        // From Android O on, a notification needs a channel. Creating the channel again with the
        // same id on each notice does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("schedules", context.getString(R.string.schedule_backup),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("schedules");
        }
        // The plan id is the notification id, so a later notice for the same plan replaces the
        // earlier one.
        manager.notify(plan.getId(), builder.getNotification());
    }
}
