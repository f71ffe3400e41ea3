/*
 * Collects a backup plan's schedule settings through chained setters and copies them into a new
 * BackupPlan when build is called. Unset numeric fields stay zero, and each build call produces a
 * separate plan from the builder's current values.
 */
package com.fenmeria.easebackup.schedules;

public class BackupPlanBuilder {

	private int hourOfDay;
	private int minuteOfHour;
	private long launchTime;
	private int dayOfWeek;
	private int dayOfMonth;
	private long reminders;
	private int appBackupMode;
	/**
	 * A plan defaults to running once unless setRepeat chooses another ScheduleType.
	 */
	private ScheduleType repeat = ScheduleType.ONE_OFF;
	

	public BackupPlanBuilder() {
	}

	public BackupPlanBuilder setHourOfDay(int hourOfDay) {
		this.hourOfDay = hourOfDay;
		return this;
	}

	public BackupPlanBuilder setMinuteOfHour(int minuteOfHour) {
		this.minuteOfHour = minuteOfHour;
		return this;
	}

	public BackupPlanBuilder setLaunchTime(long launchTime) {
		this.launchTime = launchTime;
		return this;
	}

	public BackupPlanBuilder setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
		return this;
	}
	
	public BackupPlanBuilder setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
		return this;
	}

	public BackupPlanBuilder setReminders(long reminders) {
		this.reminders = reminders;
		return this;
	}

	public BackupPlanBuilder setAppBackupMode(int appBackupMode) {
		this.appBackupMode = appBackupMode;
		return this;
	}
	
	public BackupPlanBuilder setRepeat(ScheduleType repeat) {
		this.repeat = repeat;
		return this;
	}
	
	public BackupPlan build() {
		BackupPlan plan = new BackupPlan();
		plan.launchTime = launchTime;
		plan.hourOfDay = hourOfDay;
		plan.minuteOfHour = minuteOfHour;
		plan.dayOfWeek = dayOfWeek;
		plan.dayOfMonth = dayOfMonth;
		plan.repeat = repeat;
		plan.reminders = reminders;
		// The backup mode goes through BackupPlan's setter rather than a direct field write,
		// unlike the other values.
		plan.setAppBackupMode(appBackupMode);
		return plan;
	}
}
