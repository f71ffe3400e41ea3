/*
 * Keeps backup plans in a ScheduleDatabaseHelper store and turns enabled ones into AlarmManager
 * broadcasts. Each plan can have two alarms, both keyed by its id and both carrying the plan as an
 * extra: the backup alarm, and an advance notice set earlier by the plan's reminders lead.
 * computeNextTime takes launchTime for one-off plans and for recurring plans whose start is still
 * ahead; otherwise it works from the plan's hour, minute and weekday or day of month.
 * getActivePlans returns enabled plans and disables any whose next time has passed. rescheduleAll,
 * getNextPlan, hasConflict and disableCompletedPlans all work from that list.
 */
package com.fenmeria.easebackup.schedules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BackupScheduler {

    /**
     * Database of plans; every read and write of plan state goes through it, and close() shuts it.
     */
    private ScheduleDatabaseHelper store;
    private Context context;

    public BackupScheduler(Context context) {
        // The application context is kept so the scheduler is not tied to the caller's activity or
        // receiver.
        this.context = context.getApplicationContext();
        this.store = new ScheduleDatabaseHelper(this.context);
    }

    public ScheduleDatabaseHelper getStore() {
        return this.store;
    }

    /**
     * Returns null rather than an empty list when no enabled plan is still due.
     */
    public List<BackupPlan> getActivePlans() {
        List<BackupPlan> result = null;
        long now = System.currentTimeMillis();
        List<BackupPlan> enabledPlans = this.store.getEnabledPlans();
        if (!SystemUtils.isCollectionEmpty(enabledPlans)) {
            for (BackupPlan enabledPlan : enabledPlans) {
                long nextTime = computeNextTime(enabledPlan);
                // A plan whose next time has already passed is switched off and saved, so reading
                // the active list also writes to the store.
                if (nextTime < now) {
                    updatePlanState(enabledPlan, false);
                    continue;
                }
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(enabledPlan);
            }
        }
        return result;
    }

    public int addPlan(BackupPlan planToAdd) {
        long insertId = this.store.insertPlan(planToAdd);
        // The store's row id is narrowed to int, and that int is then used as the PendingIntent
        // request code.
        return (int) insertId;
    }

    public int savePlan(BackupPlan plan) {
        int result;

        // A negative id marks a plan not yet stored: the result is the new row id, otherwise the
        // plan's own id.
        if (plan.getId() < 0) {
            result = addPlan(plan);
        } else {
            this.store.updatePlan(plan.getId(), plan);
            result = plan.getId();
        }
        return result;
    }

    public void removePlan(BackupPlan planToDelete) {
        int id = planToDelete.getId();
        // Alarms are cancelled only when the delete reports success.
        if (this.store.deletePlan(id)) {
            cancelAlarm(planToDelete);
        }
    }

    public void cancelAlarm(BackupPlan plan) {
        // Both alarms a plan can have are cleared: the advance notice here, the backup alarm
        // below.
        cancelAdvanceNotice(plan);

        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so this bare intent finds the alarm set with the
        // plan extra. The action, the package and the request code (the plan id) must match setAlarm.
        Intent intent = new Intent("action.SCHEDULE_BACKUP_PLAN").setPackage(this.context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(this.context, plan.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }

    public void rescheduleAll() {
        List<BackupPlan> active = getActivePlans();
        if (!SystemUtils.isCollectionEmpty(active)) {
            for (BackupPlan plan : active) {
                // Old PendingIntents are dropped before fresh ones are set with the current plan
                // as the extra.
                cancelAlarm(plan);
                scheduleAlarm(plan);
            }
        }
    }

    public long scheduleAlarm(BackupPlan plan) {
        long result;
        long now = System.currentTimeMillis();
        // A one-off plan whose launch time has passed cannot fire again, so it is disabled and -1
        // is returned instead of a time.
        if ((plan.repeat == ScheduleType.ONE_OFF) && (plan.launchTime <= now)) {
            updatePlanState(plan, false);
            result = -1;
        } else {
            result = computeNextTime(plan);
            // The notice and the backup alarm are set from the same computed time.
            setAdvanceNotice(plan, result);
            setAlarm(plan, result);
        }
        return result;
    }

    public BackupPlan getNextPlan() {
        List<BackupPlan> active = getActivePlans();
        if (!SystemUtils.isCollectionEmpty(active)) {
            long planScheduledTime = Long.MAX_VALUE;
            BackupPlan nextPlan = null;
            long now = System.currentTimeMillis();
            for (BackupPlan plan : active) {
                long backupTime = computeNextTime(plan);
                // Skipped plans are disabled as in getActivePlans, which covers a time that passes
                // between the two checks.
                if (backupTime < now) {
                    updatePlanState(plan, false);
                    continue;
                }
                // With a strict less-than, the first plan found is kept when two plans share the
                // earliest time.
                if (backupTime < planScheduledTime) {
                    planScheduledTime = backupTime;
                    nextPlan = plan;
                }
            }
            return nextPlan;
        }
        return null;
    }

    public void applyPlan(BackupPlan plan, boolean enabled) {
        // The enabled flag is saved before the alarms change; enabling schedules from the current
        // time, and disabling cancels both alarms.
        updatePlanState(plan, enabled);
        if (enabled) {
            scheduleAlarm(plan);
        } else {
            cancelAlarm(plan);
        }
    }

    public void disableCompletedPlans() {
        List<BackupPlan> backupPlans = getActivePlans();
        if (!SystemUtils.isCollectionEmpty(backupPlans)) {
            for (BackupPlan backupPlan : backupPlans) {
                // Completed plans stay in the store and only lose their enabled flag.
                if (backupPlan.isCompleted()) {
                    updatePlanState(backupPlan, false);
                }
            }
        }
    }

    /**
     * A conflict means another active plan, with a different id, has exactly the same next run
     * time in milliseconds; with no active plans the answer is false.
     */
    public boolean hasConflict(BackupPlan plan) {
        List<BackupPlan> backupPlans = getActivePlans();
        if (!SystemUtils.isCollectionEmpty(backupPlans)) {
            long nextTime = computeNextTime(plan);
            for (BackupPlan backupPlan : backupPlans) {
                if (backupPlan.getId() == plan.getId()) {
                    continue;
                }
                long backupTime = computeNextTime(backupPlan);
                if (backupTime == nextTime) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setAlarm(BackupPlan planToSchedule, long at) {
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // The package makes the broadcast explicit, so the manifest's ScheduleReceiver gets it.
        Intent intent = new Intent("action.SCHEDULE_BACKUP_PLAN").setPackage(this.context.getPackageName());
        intent.putExtra("extra_backup_plan", planToSchedule);
        PendingIntent pi = PendingIntent.getBroadcast(this.context, planToSchedule.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP wakes the device at that wall-clock time, but set() lets the system defer
        // delivery.
        am.set(AlarmManager.RTC_WAKEUP, at, pi);

    }

    private void setAdvanceNotice(BackupPlan planToSchedule, long at) {
        if (planToSchedule == null || planToSchedule.reminders == 0) {
            cancelAdvanceNotice(planToSchedule);
            return;
        }
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("action.SCHEDULE_ADVANCE_NOTICE").setPackage(this.context.getPackageName());
        intent.putExtra("extra_backup_plan", planToSchedule);
        // Same request code as the backup alarm but a different action, so the two PendingIntents
        // stay separate.
        PendingIntent pi = PendingIntent.getBroadcast(this.context, planToSchedule.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // reminders is a lead in milliseconds: with at = 10:00 and reminders = 900000, the notice
        // fires at 09:45.
        am.set(AlarmManager.RTC_WAKEUP, at - planToSchedule.reminders, pi);
    }

    private void cancelAdvanceNotice(BackupPlan planToSchedule) {
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("action.SCHEDULE_ADVANCE_NOTICE").setPackage(this.context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(this.context, planToSchedule.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }

    private void updatePlanState(BackupPlan plan, boolean enabled) {
        if (plan.repeat == ScheduleType.ONE_OFF) {
            plan.launchTime = computeNextTime(plan);
        }
        plan.setEnabled(enabled);
        // A negative id means the plan is not yet stored, so it is inserted instead of updated.
        if (plan.getId() < 0) {
            addPlan(plan);
        } else {
            this.store.updatePlan(plan.getId(), plan);
        }
    }

    public void close() {
        if (this.store != null) {
            this.store.close();
        }
    }

    public static long computeNextTime(BackupPlan plan) {
        // A null plan gives 0.
        if (plan == null) {
            return 0;
        }
        long scheduledTime = 0;
        long now = System.currentTimeMillis();
        // One-off plans, and recurring plans whose start is still ahead, use launchTime as it is.
        if (plan.repeat == ScheduleType.ONE_OFF || plan.launchTime > now) {
            scheduledTime = plan.launchTime;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);

            int hourOfDay = plan.hourOfDay;
            int minuteOfHour = plan.minuteOfHour;

            int nowHour = cal.get(Calendar.HOUR_OF_DAY);
            int nowMinute = cal.get(Calendar.MINUTE);

            // If the plan's hour and minute have passed today, or fall in this very minute,
            // counting starts from tomorrow; at 14:30 a 09:00 daily plan lands on tomorrow at
            // 09:00.
            if (hourOfDay < nowHour || (hourOfDay == nowHour && minuteOfHour <= nowMinute)) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
            // The offset counts whole days from that start date to the plan's weekday or day of
            // month; DAILY adds none.
            int dayOffset = computeDayOffset(cal.getTime(), plan);
            cal.add(Calendar.DAY_OF_YEAR, dayOffset);

            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minuteOfHour);
            // Seconds and milliseconds are zeroed so the time falls exactly on the minute, which
            // the equality test in hasConflict relies on.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            scheduledTime = cal.getTimeInMillis();
        }

        return scheduledTime;
    }

    /**
     * today still carries the current hour and minute, and the result is a number of days to add
     * to it.
     */
    private static int computeDayOffset(Date today, BackupPlan plan) {
        int dayOffset = 0;
        if (plan == null || today == null) {
            return dayOffset;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        int hourOfDay = plan.hourOfDay;
        int minuteOfHour = plan.minuteOfHour;

        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowMinute = cal.get(Calendar.MINUTE);

        switch (plan.repeat) {
            case DAILY:
                break;
            case WEEKLY: {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
                int nowDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                int targetDayOfWeek = plan.dayOfWeek;
                // Both sides are taken modulo 7, so Saturday (7) matches as 0.
                for (dayOffset = 0; dayOffset < 7; dayOffset++) {
                    // Trace for a Thursday (5) with a Monday (2) target: the values 5, 6, 0, 1, 2
                    // match at offset 4; if nothing matches, the loop ends at 7.
                    int value = (nowDayOfWeek + dayOffset) % 7;
                    if (value == targetDayOfWeek % 7) {
                        break;
                    }
                }

            }
            break;
            case MONTHLY: {
                int targetDayOfMonth = plan.dayOfMonth;
                int nowDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

                // hour and minute here are the current ones, so on the target day this exits with
                // offset 0 only when the plan's hour and minute are both below them.
                if (hourOfDay < nowHour
                        && minuteOfHour < nowMinute
                        && (targetDayOfMonth == nowDayOfMonth)) {
                    break;
                }

                // Past the target day, or in a month too short to hold it, months are added until
                // one has that day: from Apr 20 with target 5 the result is May 5, 15 days on, and
                // from Jan 31 with target 30 February is skipped for Mar 30.
                if (nowDayOfMonth > targetDayOfMonth
                        || (nowDayOfMonth < targetDayOfMonth
                        && cal.getActualMaximum(Calendar.DAY_OF_MONTH) < targetDayOfMonth)) {
                    do {
                        cal.add(Calendar.MONTH, 1);
                    } while (cal.getActualMaximum(Calendar.DAY_OF_MONTH) < targetDayOfMonth);
                }
                // Before or on the target day in a long enough month, only the day is set, and
                // equal days give offset 0.
                cal.set(Calendar.DAY_OF_MONTH, targetDayOfMonth);

                // Days between the two dates, rounded: across a daylight-saving change a day is an
                // hour shorter or longer.
                dayOffset = (int) Math.round((cal.getTime().getTime() - today.getTime()) / (1000.0 * 60 * 60 * 24));
            }
            break;
            default:
                break;

        }
        return dayOffset;
    }

    public static String describeRemaining(Context context, long target) {
        String text;
        // A negative value means the target has passed; exactly zero falls through and is
        // formatted with every part empty.
        long remaining = target - System.currentTimeMillis();
        if (remaining < 0) {
            text = context.getString(R.string.backup_plan_expired);
        } else {
            // Each unit is taken from the total and then reduced: 90,061,000 ms gives 1 day, 1
            // hour and 1 minute, and the leftover second is dropped.
            long minutes = remaining / 60000;
            long hours = remaining / 3600000;

            minutes %= 60;

            long days = hours / 24;
            hours %= 24;

            String sday;
            String shour;
            String sminute;

            if (days == 0) {
                sday = "";
            } else if (days == 1) {
                sday = context.getString(R.string.one_day);
            } else {
                sday = context.getString(R.string.days, Long.toString(days));
            }

            if (hours == 0) {
                shour = "";
            } else if (hours == 1) {
                shour = context.getString(R.string.one_hour);
            } else {
                shour = context.getString(R.string.hours, Long.toString(hours));
            }

            if (minutes == 0) {
                sminute = "";
            } else if (minutes == 1) {
                sminute = context.getString(R.string.one_minute);
            } else {
                sminute = context.getString(R.string.minutes, Long.toString(minutes));
            }

            // pick the format by which of days, hours and minutes are present
            int dayPresent = days > 0 ? 1 << 0 : 0;
            int hourPresent = hours > 0 ? 1 << 1 : 0;
            int minutePresent = minutes > 0 ? 1 << 2 : 0;

            // The index runs from 0 to 7: a day alone is 1, hours and minutes are 6, all three are
            // 7, and under a minute gives 0.
            int index = dayPresent | hourPresent | minutePresent;

            // The array must hold at least eight formats in this bit order, each taking the day,
            // hour and minute strings as its three arguments.
            String[] periods = context.getResources().getStringArray(R.array.schedule_backup_advance_notice);
            String format = periods[index];
            text = String.format(format, sday, shour, sminute);
        }
        return text;
    }
}
