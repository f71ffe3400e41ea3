/*
 * Screen that creates a new scheduled backup plan or edits the one passed in through newInstance.
 * onCreate turns the plan's single-app and single-data events back into selection sets,
 * onCreateView wires the spinners and buttons to listener classes that receive this fragment, and
 * onActivityCreated fills the widgets from defaults or from the plan. The date and time fields are
 * changed by the picker callbacks and read when buildPlan turns the widget state into a
 * BackupPlan. savePlan checks cloud login, content and conflicts before storing and scheduling the
 * plan. Cloud sign-in moves through onActivityResult, onResume and the setup dialog, tracked by
 * cloudProvider and cloudAuthPending.
 */
package com.fenmeria.easebackup.schedules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenmeria.easebackup.CloudSetupDialog;
import com.fenmeria.easebackup.PlanConflictDialog;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.ScheduleBackupActivity;
import com.fenmeria.easebackup.TaskRunner;
import com.fenmeria.easebackup.cloud.CloudCallback;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.BackupableEntry;
import com.fenmeria.easebackup.data.BackupableEntryFactory;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.util.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;
import org.holoeverywhere.widget.ToggleButton;

/**
 * Acts as its own date, time and cloud login callback; the helper listeners built in onCreateView
 * receive this instance and read or write its package-private fields.
 */
public class EditBackupPlanFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        CloudCallback {

    /**
     * Created in onCreate and closed in onDestroy; savePlan uses it for the conflict check, for
     * storing the plan and for the alarm.
     */
    private BackupScheduler scheduler;

    /**
     * Backup mode for each appBackupModeSpinner position: buildPlan maps a position to its mode
     * and selectBackupMode maps a stored mode back, so this order must match the app_backup_mode
     * labels.
     */
    private static final int[] backupModes = new int[]{
        AppEntry.buildBackupMode(true, false),
        AppEntry.buildBackupMode(true, true),
        AppEntry.buildBackupMode(false, true)
    };

    /**
     * Its text lists the selected app names, or a prompt when none are selected.
     */
    Button appPickerButton;

    IcsSpinner appBackupModeSpinner;

    Button userDataPickerButton;

    private Button datePickerButton;

    private Button timePickerButton;

    /**
     * Position 0 adds no app events, 1 adds one event for all apps, and 2 adds one event per entry
     * in selectedApps.
     */
    private IcsSpinner appContentSpinner;

    /**
     * Same positions as appContentSpinner, applied to user data and selectedUserData.
     */
    private IcsSpinner userDataContentSpinner;

    /**
     * Position is a ScheduleType ordinal; its adapter is built by updateRepeatModeLabels rather
     * than in onCreateView.
     */
    private IcsSpinner repeatModeSpinner;

    /**
     * Position indexes both the advance_remind_time labels and the advance_remind_time_value
     * numbers, so the two arrays must line up.
     */
    private IcsSpinner advanceNoticeSpinner;

    /**
     * Position is an ActionType ordinal, as selectAction sets it.
     */
    private IcsSpinner actionSpinner;

    /**
     * Position 0 is Dropbox, 1 Google Drive and 2 Box, as selectCloudService maps them.
     */
    private IcsSpinner cloudServiceSpinner;

    /**
     * Clicking it starts cloud sign-in through CloudIndicatorClickListener.
     */
    ToggleButton cloudIndicatorToggle;

    /**
     * Shown for the cloud backup action and hidden for other actions by selectAction.
     */
    View cloudConfigFrame;

    int year;

    /**
     * Zero-based month, as Calendar.MONTH uses it.
     */
    int month;

    int dayOfMonth;

    /**
     * Hour from 0 to 23, as Calendar.HOUR_OF_DAY uses it.
     */
    int hourOfDay;

    int minuteOfHour;

    /**
     * Calendar.DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday; used for the weekly label
     * and the plan's day of week.
     */
    private int dayOfWeek;

    /**
     * Set from the same calendar as dayOfMonth in each shown path; it feeds the monthly label and
     * the plan's day of month.
     */
    private int displayDayOfMonth;

    /**
     * Action put on every event buildPlan creates; when it is CLOUD_BACKUP, savePlan requires a
     * logged-in cloud service.
     */
    ActionType backupType;

    /**
     * Null or empty means no apps are selected; filled by loadEntries and by the app picker
     * result.
     */
    Set<AppInfo> selectedApps;

    /**
     * Null or empty means no user data is selected; filled by loadEntries and by the data picker
     * result.
     */
    Set<BackupableEntry> selectedUserData;

    /**
     * Cloud setup dialog shown by showCloudDialog, kept so dismissDialog can close it.
     */
    private DialogFragment dialog;

    private CheckBox wifiRestrictionCheckBox;

    /**
     * Plan being edited, or null when creating a new one; its id is reused on save.
     */
    private BackupPlan plan;

    /**
     * Cloud service in use; when null, built events carry no cloud provider and savePlan refuses a
     * cloud backup.
     */
    CloudService cloudProvider;

    /**
     * Set while a cloud sign-in still needs the setup dialog; onResume shows the dialog while it
     * is true, and a cancelled result or dismissDialog clears it.
     */
    boolean cloudAuthPending = false;

    /**
     * A null plan opens the screen in create mode; the plan travels in the arguments bundle under
     * the key onCreate reads.
     */
    public static EditBackupPlanFragment newInstance(BackupPlan plan) {
        EditBackupPlanFragment frag = new EditBackupPlanFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("backup_plan", plan);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        scheduler = new BackupScheduler(getActivity());
        plan = bundle.getParcelable("backup_plan");
        // Selections are rebuilt here, before any view exists, so the picker texts can show them
        // once restorePlan runs.
        loadEntries(plan);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Coming back with a sign-in still pending reopens the setup dialog without result data, and
     * the cloud toggle is refreshed on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cloudAuthPending) {
            showCloudDialog(cloudProvider, null);
        }

        refreshView();
    }

    /**
     * Only single-app and single-data events add entries; all-apps and all-data events add
     * nothing, and each set stays null when no matching event exists. A null plan or an empty
     * event list leaves both sets untouched.
     */
    void loadEntries(BackupPlan plan) {
        if (plan != null) {
            List<Event> events = plan.getEvents();
            if (!SystemUtils.isCollectionEmpty(events)) {
                for (Event event : events) {
                    if (event instanceof Event.SingleAppBackupEvent) {
                        if (selectedApps == null) {
                            selectedApps = new HashSet<AppInfo>();
                        }
                        // The entry holds only the package and app names taken from the event.
                        AppEntry appEntry = new AppEntry(getActivity());
                        appEntry.packageName = ((Event.SingleAppBackupEvent) event).getPackageName();
                        appEntry.appName = ((Event.SingleAppBackupEvent) event).getAppName();
                        selectedApps.add(appEntry);
                    }
                    if (event instanceof Event.SingleUserDataEntryBackupEvent) {
                        if (selectedUserData == null) {
                            selectedUserData = new HashSet<BackupableEntry>();
                        }
                        DataType dataType = ((Event.SingleUserDataEntryBackupEvent) event).getDataType();
                        // One entry per data type, built by the factory from the event's DataType.
                        selectedUserData.add(BackupableEntryFactory.create(getActivity(), dataType));
                    }
                }
            }
        }
    }

    /**
     * Closes the scheduler opened in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scheduler != null) {
            scheduler.close();
        }
    }

    /**
     * Only creates views and attaches adapters and listeners; values are filled later in
     * onActivityCreated, which runs after this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_backup_plan, container, false);

        // APK+DATA and DATA can be chosen on a rooted device only.
        appBackupModeSpinner = (IcsSpinner) view.findViewById(R.id.app_backup_mode);
        CharSequence[] labels = getResources().getTextArray(R.array.app_backup_mode);
        BackupModeAdapter adapter = new BackupModeAdapter(this, getActivity(), R.layout.sherlock_spinner_item, labels);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        appBackupModeSpinner.setAdapter(adapter);

        appPickerButton = (Button) view.findViewById(R.id.app_picker);
        appPickerButton.setOnClickListener(new AppPickerOpener(this));
        appContentSpinner = (IcsSpinner) view.findViewById(R.id.app_content_chooser);
        ArrayAdapter<CharSequence> appChooserAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.schedule_backup_app_content,
                R.layout.sherlock_spinner_item);
        appChooserAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        appContentSpinner.setAdapter(appChooserAdapter);
        appContentSpinner.setOnItemSelectedListener(new AppSelectionListener(this));

        userDataPickerButton = (Button) view.findViewById(R.id.user_data_picker);
        userDataPickerButton.setOnClickListener(new DataPickerOpener(this));
        userDataContentSpinner = (IcsSpinner) view.findViewById(R.id.user_data_chooser);
        ArrayAdapter<CharSequence> userDataChooserAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.schedule_backup_user_data_content, R.layout.sherlock_spinner_item);
        userDataChooserAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        userDataContentSpinner.setAdapter(userDataChooserAdapter);
        userDataContentSpinner.setOnItemSelectedListener(new UserDataSelectionListener(this));

        datePickerButton = (Button) view.findViewById(R.id.date_picker);
        datePickerButton.setOnClickListener(new DatePickerOpener(this));

        timePickerButton = (Button) view.findViewById(R.id.time_picker);
        timePickerButton.setOnClickListener(new TimePickerOpener(this));

        // No adapter yet: updateRepeatModeLabels supplies one from setDefaults or restorePlan.
        repeatModeSpinner = (IcsSpinner) view.findViewById(R.id.repeat_mode_chooser);

        advanceNoticeSpinner = (IcsSpinner) view.findViewById(R.id.advance_notice_chooser);
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.advance_remind_time,
                R.layout.sherlock_spinner_item);
        arrayAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        advanceNoticeSpinner.setAdapter(arrayAdapter);

        actionSpinner = (IcsSpinner) view.findViewById(R.id.action_chooser);
        ArrayAdapter<CharSequence> actionAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.schedule_actions,
                R.layout.sherlock_spinner_item);
        actionAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionSpinner.setAdapter(actionAdapter);
        actionSpinner.setOnItemSelectedListener(new ScheduleTypeListener(this));

        cloudConfigFrame = view.findViewById(R.id.cloud_backup_config_frame);
        cloudServiceSpinner = (IcsSpinner) view.findViewById(R.id.cloud_service_chooser);
        ArrayAdapter<CharSequence> cloudServiceAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.available_cloud_service,
                R.layout.sherlock_spinner_item);
        cloudServiceAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        cloudServiceSpinner.setAdapter(cloudServiceAdapter);
        cloudServiceSpinner.setOnItemSelectedListener(new CloudServiceSelectionListener(this));

        cloudIndicatorToggle = (ToggleButton) view.findViewById(R.id.cloud_service_indicator);
        cloudIndicatorToggle.setOnClickListener(new CloudIndicatorClickListener(this));

        wifiRestrictionCheckBox = (CheckBox) view.findViewById(R.id.wifi_restriction);
        return view;
    }

    /**
     * Runs after onCreateView, so every widget field is set before defaults or plan values are
     * applied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (plan == null) {
            setDefaults();
        } else {
            restorePlan(plan);
        }
    }

    /**
     * Order matters: the date fields must be set before the texts and repeat labels that read
     * them, and updateRepeatModeLabels must run before selectRepeatMode because it installs the
     * adapter the selection applies to.
     */
    private void restorePlan(BackupPlan plan) {
        setDateTimeFromPlan(this.plan);
        updateDateText();
        updateTimeText();

        selectAppContent(plan);
        selectBackupMode(plan);
        updateAppPickerText();
        selectUserDataContent(plan);
        updateUserDataText();
        updateRepeatModeLabels();
        selectRepeatMode(plan);
        selectAdvanceNotice(plan);
        selectAction(plan);
        selectCloudService(plan);

        refreshView();

        // The plan-level Wi-Fi flag drives the checkbox; buildPlan writes the checkbox back onto
        // each cloud event.
        wifiRestrictionCheckBox.setChecked(plan.isWifiRestricted());
    }

    /**
     * Every spinner starts at position 0; the repeat labels are built before repeatModeSpinner is
     * selected so the selection lands on the new adapter.
     */
    private void setDefaults() {
        setDefaultDateTime();
        updateDateText();
        updateTimeText();
        updateRepeatModeLabels();
        appContentSpinner.setSelection(0);
        appBackupModeSpinner.setSelection(0);
        userDataContentSpinner.setSelection(0);
        repeatModeSpinner.setSelection(0);
        advanceNoticeSpinner.setSelection(0);
        actionSpinner.setSelection(0);
        cloudServiceSpinner.setSelection(0);

        refreshView();
    }

    /**
     * Uses the current moment; seconds are dropped later when buildScheduleTimeMillis zeroes them.
     */
    private void setDefaultDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = calendar.get(Calendar.MINUTE);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        displayDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Shows the plan's next run as computed by BackupScheduler.computeNextTime, so the pickers
     * start at the upcoming run time rather than a past one.
     */
    private void setDateTimeFromPlan(BackupPlan plan) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(BackupScheduler.computeNextTime(plan));
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = calendar.get(Calendar.MINUTE);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        displayDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The first app event in list order decides: a single-app event selects 2 and an all-apps
     * event 1, while a list with no app event selects 0. A null or empty list leaves the spinner
     * as it is.
     */
    private void selectAppContent(BackupPlan plan) {
        List<Event> events = plan.getEvents();
        if (!SystemUtils.isCollectionEmpty(events)) {
            for (Event event : events) {
                if (event instanceof Event.SingleAppBackupEvent) {
                    appContentSpinner.setSelection(2);
                    return;
                } else if (event instanceof Event.AllAppBackupEvent) {
                    appContentSpinner.setSelection(1);
                    return;
                }
            }
            appContentSpinner.setSelection(0);
        }
    }

    /**
     * A positive mode selects its index in backupModes, and a positive mode missing from that
     * array leaves the spinner unchanged; zero or a negative mode selects 0.
     */
    private void selectBackupMode(BackupPlan plan) {
        int backupMode = plan.getAppBackupMode();
        if (backupMode > 0) {
            for (int i = 0; i < backupModes.length; i++) {
                if (backupMode == backupModes[i]) {
                    appBackupModeSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            appBackupModeSpinner.setSelection(0);
        }
    }

    /**
     * Same rules as selectAppContent, applied to user data events.
     */
    private void selectUserDataContent(BackupPlan plan) {
        List<Event> events = plan.getEvents();
        if (!SystemUtils.isCollectionEmpty(events)) {
            for (Event event : events) {
                if (event instanceof Event.SingleUserDataEntryBackupEvent) {
                    userDataContentSpinner.setSelection(2);
                    return;
                } else if (event instanceof Event.AllUserDataEntryBackupEvent) {
                    userDataContentSpinner.setSelection(1);
                    return;
                }
            }
            userDataContentSpinner.setSelection(0);
        }
    }

    /**
     * Calendar.set here changes only the date, which is all the yyyy-MM-dd pattern shows.
     */
    private void updateDateText() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        datePickerButton.setText(DateFormat.format("yyyy-MM-dd", calendar));
    }

    /**
     * Shows a two-digit hour and minute from the stored fields.
     */
    private void updateTimeText() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth, hourOfDay, minuteOfHour);
        timePickerButton.setText(DateFormat.format("kk:mm", calendar));
    }

    /**
     * Rebuilds the repeat labels from repeat_mode_details with the chosen weekday and day of month
     * filled in.
     */
    private void updateRepeatModeLabels() {
        String[] scheduleTypeDisplays = getResources().getStringArray(R.array.repeat_mode_details);
        String[] weekDays = getResources().getStringArray(R.array.week);
        // DAY_OF_WEEK runs 1 to 7 from Sunday, so Saturday (7 % 7) reads index 0 and Sunday index
        // 1; the week array must follow that order.
        String weekDay = weekDays[dayOfWeek % 7];

        // Only entries from WEEKLY through MONTHLY are formatted, so repeat_mode_details must
        // follow ScheduleType order. Each entry gets both arguments; String.format ignores any
        // argument a pattern does not use.
        for (int i = ScheduleType.WEEKLY.ordinal(); i <= ScheduleType.MONTHLY.ordinal(); i++) {
            scheduleTypeDisplays[i] = String.format(scheduleTypeDisplays[i], weekDay, displayDayOfMonth);
        }

        // A new adapter is made on each call; callers that need a particular repeat mode select it
        // after this.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.sherlock_spinner_item, scheduleTypeDisplays);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        repeatModeSpinner.setAdapter(adapter);
    }

    /**
     * A null repeat selects position 0; otherwise the ordinal is the position.
     */
    private void selectRepeatMode(BackupPlan plan) {
        int pos = plan.repeat != null ? plan.repeat.ordinal() : 0;
        repeatModeSpinner.setSelection(pos);
    }

    /**
     * The int options are widened to long. The stored notice must equal one option exactly to be
     * reselected; otherwise the first option is.
     */
    private void selectAdvanceNotice(BackupPlan plan) {
        long advanceNoticeInMillis = plan.reminders;
        int[] advanceNoticeInMillisOptions = getResources().getIntArray(R.array.advance_remind_time_value);

        int pos = 0;
        for (; pos < advanceNoticeInMillisOptions.length; pos++) {
            if (advanceNoticeInMillis == advanceNoticeInMillisOptions[pos]) {
                break;
            }
        }
        advanceNoticeSpinner.setSelection(pos < advanceNoticeInMillisOptions.length ? pos : 0);
    }

    /**
     * Joins app names with commas in the set's iteration order, which a HashSet does not fix; null
     * or empty shows the select prompt.
     */
    final void updateAppPickerText() {
        if (SystemUtils.isCollectionEmpty(selectedApps)) {
            appPickerButton.setText(R.string.select_app_entry);
        } else {
            StringBuilder sb = new StringBuilder();
            for (AppInfo appInfo : selectedApps) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(appInfo.getAppName());
            }
            appPickerButton.setText(sb.toString());
        }
    }

    /**
     * Joins each entry's data type label with commas; null or empty shows the select prompt.
     */
    final void updateUserDataText() {
        if (SystemUtils.isCollectionEmpty(selectedUserData)) {
            userDataPickerButton.setText(R.string.select_user_data_entry);
        } else {
            StringBuilder sb = new StringBuilder();
            for (BackupableEntry entry : selectedUserData) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(entry.getEntryType().getLabel(getActivity()));
            }
            userDataPickerButton.setText(sb.toString());
        }
    }

    /**
     * A null action leaves both the frame and the spinner as they are; otherwise the ordinal is
     * the spinner position, so schedule_actions must follow ActionType order.
     */
    private void selectAction(BackupPlan plan) {
        ActionType actionType = plan.getActionType();
        if (actionType != null) {
            if (actionType == ActionType.CLOUD_BACKUP) {
                cloudConfigFrame.setVisibility(View.VISIBLE);
            } else {
                cloudConfigFrame.setVisibility(View.GONE);
            }
            actionSpinner.setSelection(actionType.ordinal());
        }
    }

    /**
     * A null provider, or one other than the three listed, leaves the spinner unchanged.
     */
    private void selectCloudService(BackupPlan plan) {
        CloudProvider cloudService = plan.getCloudProvider();
        if (cloudService != null) {
            if (cloudService == CloudProvider.DROPBOX) {
                cloudServiceSpinner.setSelection(0);
            } else if (cloudService == CloudProvider.GOOGLE_DRIVE) {
                cloudServiceSpinner.setSelection(1);
            } else if (cloudService == CloudProvider.BOX) {
                cloudServiceSpinner.setSelection(2);
            }
        }
    }

    /**
     * Posts CheckStateUpdater to the UI thread, so callers on worker threads such as
     * onLoginComplete can use it; it needs an attached activity.
     */
    final void refreshView() {
        getActivity().runOnUiThread(new CheckStateUpdater(this));
    }

    /**
     * A sign-in started by the cloud toggle has finished on its worker thread (Drive, or Box with
     * saved tokens); the toggle shows the new state.
     */
    @Override
    public void onLoginComplete(CloudService service) {
        refreshView();
    }

    /**
     * Recomputes the weekday from the new date and relabels the weekly and monthly repeat entries.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.dayOfMonth = dayOfMonth;

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        displayDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        updateDateText();
        updateRepeatModeLabels();
    }

    /**
     * Only the time text changes; the repeat labels do not depend on the time.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minuteOfHour = minute;
        updateTimeText();
    }

    /**
     * Reads every widget and field into a new, enabled BackupPlan. Each spinner must have a
     * selection, since positions index backupModes, ScheduleType.values() and the notice values
     * directly.
     */
    private BackupPlan buildPlan() {
        int backupMode = backupModes[appBackupModeSpinner.getSelectedItemPosition()];

        long scheduleTimeInMillis = buildScheduleTimeMillis();
        ScheduleType scheduleType = ScheduleType.values()[repeatModeSpinner.getSelectedItemPosition()];
        // The chosen notice value, widened from int to long.
        long advanceNoticeOption = getResources().getIntArray(R.array.advance_remind_time_value)[advanceNoticeSpinner
                .getSelectedItemPosition()];

        BackupPlanBuilder builder = new BackupPlanBuilder();
        // Launch time comes from the picked date and time at a whole minute.
        BackupPlan backupPlan = builder.setAppBackupMode(backupMode).setHourOfDay(hourOfDay).setMinuteOfHour(minuteOfHour)
                .setDayOfWeek(dayOfWeek).setDayOfMonth(displayDayOfMonth).setLaunchTime(scheduleTimeInMillis).setRepeat(scheduleType)
                .setReminders(advanceNoticeOption).build();

        int selectedItemPosition = appContentSpinner.getSelectedItemPosition();

        // Position 1 adds one event covering all apps; position 0 adds nothing.
        if (selectedItemPosition == 1) {
            EventBuilder eventBuilder = new EventBuilder().setActionType(backupType).setEventObject(EventObject.APP).setScope(BackupScope.ALL);
            if (cloudProvider != null) {
                eventBuilder.setCloudProvider(cloudProvider.getCloudProvider());
            }

            Event event = EventFactory.create(eventBuilder.build());
            // A null event from the factory is dropped, and only cloud backup events take the
            // Wi-Fi checkbox value.
            if (event != null) {
                if (event.getActionType() == ActionType.CLOUD_BACKUP) {
                    event.setWifiRestricted(wifiRestrictionCheckBox.isChecked());
                }
                backupPlan.addEvent(event);
            }
        } else if (selectedItemPosition == 2) {
            // Position 2 adds one event per selected app; the list is null when no app is
            // selected.
            List<Event> events = buildAppEvents();
            backupPlan.addEvents(events);
        }

        selectedItemPosition = userDataContentSpinner.getSelectedItemPosition();
        // Same handling as the app content, for user data.
        if (selectedItemPosition == 1) {
            EventBuilder eventBuilder = new EventBuilder().setActionType(backupType).setEventObject(EventObject.USER_DATA).setScope(BackupScope.ALL);
            if (cloudProvider != null) {
                eventBuilder.setCloudProvider(cloudProvider.getCloudProvider());
            }

            Event event = EventFactory.create(eventBuilder.build());
            if (event != null) {
                if (event.getActionType() == ActionType.CLOUD_BACKUP) {
                    event.setWifiRestricted(wifiRestrictionCheckBox.isChecked());
                }
                backupPlan.addEvent(event);
            }
        } else if (selectedItemPosition == 2) {
            List<Event> events = buildUserDataEvents();
            backupPlan.addEvents(events);
        }

        backupPlan.setAppBackupMode(backupMode);
        // A saved plan starts enabled, whether it is new or edited.
        backupPlan.setEnabled(true);
        return backupPlan;
    }

    /**
     * Returns null when no app is selected; otherwise one event per app, skipping any the factory
     * returns as null, so the list can be empty.
     */
    private List<Event> buildAppEvents() {
        List<Event> events = null;
        if (!SystemUtils.isCollectionEmpty(selectedApps)) {
            events = new ArrayList<Event>();
            for (AppInfo selectedApp : selectedApps) {
                String packageName = selectedApp.getPackageName();
                String appName = selectedApp.getAppName();
                EventBuilder eventBuilder = new EventBuilder().setPackageName(packageName).setAppName(appName).setScope(BackupScope.SINGLE)
                        .setEventObject(EventObject.APP).setActionType(backupType);
                if (cloudProvider != null) {
                    eventBuilder.setCloudProvider(cloudProvider.getCloudProvider());
                }

                Event event = EventFactory.create(eventBuilder.build());
                if (event != null) {
                    if (event.getActionType() == ActionType.CLOUD_BACKUP) {
                        event.setWifiRestricted(wifiRestrictionCheckBox.isChecked());
                    }
                    events.add(event);
                }
            }
        }
        return events;
    }

    /**
     * Same as buildAppEvents, with one event per selected data type.
     */
    private List<Event> buildUserDataEvents() {
        List<Event> events = null;
        if (!SystemUtils.isCollectionEmpty(selectedUserData)) {
            events = new ArrayList<Event>();
            for (BackupableEntry backupableEntry : selectedUserData) {
                DataType dataType = backupableEntry.getEntryType();
                EventBuilder builder = new EventBuilder().setScope(BackupScope.SINGLE).setEventObject(EventObject.USER_DATA)
                        .setDataType(dataType).setActionType(backupType);
                if (cloudProvider != null) {
                    builder.setCloudProvider(cloudProvider.getCloudProvider());
                }

                Event event = EventFactory.create(builder.build());
                if (event != null) {
                    if (event.getActionType() == ActionType.CLOUD_BACKUP) {
                        event.setWifiRestricted(wifiRestrictionCheckBox.isChecked());
                    }
                    events.add(event);
                }
            }
        }
        return events;
    }

    /**
     * Combines the date and time fields in the default time zone with seconds and milliseconds
     * zeroed, so the launch time falls on the exact minute.
     */
    private long buildScheduleTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minuteOfHour);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Picker results replace the whole selection set and refresh its button text. Cloud results
     * are forwarded to cloudProvider first, then a cancelled result clears cloudAuthPending. The
     * toggle is refreshed after every result, even for unmatched codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: app picker, 2: user data picker, 33793/33794/34049: cloud service requests
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A successful picker result with no data clears the selection.
            if (data != null) {
                ArrayList<AppEntry> selectedApps = data.getParcelableArrayListExtra("app_entries");
                // Copying into a HashSet collapses entries that are equal.
                this.selectedApps = new HashSet<AppInfo>(selectedApps);
            } else {
                if (selectedApps != null) {
                    selectedApps.clear();
                }
                selectedApps = null;
            }
            updateAppPickerText();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ArrayList<BackupableEntry> selectedEntries = data.getParcelableArrayListExtra("extra_user_data_entry");
                selectedUserData = new HashSet<BackupableEntry>(selectedEntries);
            } else {
                if (selectedUserData != null) {
                    selectedUserData.clear();
                }
                selectedUserData = null;
            }
            updateUserDataText();
        } else if (requestCode == 33793) {
            // For request 33793, an OK result starts login again on the provider.
            if (cloudProvider != null) {
                cloudProvider.onActivityResult(requestCode, resultCode, data);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                cloudAuthPending = false;
            } else if (resultCode == Activity.RESULT_OK) {
                if (cloudProvider != null) {
                    cloudProvider.login(getActivity());
                }
            }
        } else if (requestCode == 33794) {
            // For request 33794, an OK result opens the setup dialog with the returned data.
            if (cloudProvider != null) {
                cloudProvider.onActivityResult(requestCode, resultCode, data);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                cloudAuthPending = false;
            } else if (resultCode == Activity.RESULT_OK) {
                if (cloudProvider != null) {
                    showCloudDialog(cloudProvider, data);
                }
            }
        } else if (requestCode == 34049) {
            // For request 34049, an OK result only marks the sign-in pending, so onResume opens
            // the setup dialog.
            if (cloudProvider != null) {
                cloudProvider.onActivityResult(requestCode, resultCode, data);
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                cloudAuthPending = false;
            } else if (resultCode == Activity.RESULT_OK) {
                if (cloudProvider != null) {
                    cloudAuthPending = true;
                }
            }
        } else if (requestCode == 1047263) {
            // The setup dialog reports that it is done; closing it also clears cloudAuthPending.
            dismissDialog();
        }

        refreshView();
    }

    /**
     * data is null when called from onResume and carries the sign-in result when called for
     * request 33794.
     */
    private void showCloudDialog(CloudService cloudService, Intent data) {
        dialog = CloudSetupDialog.newInstance(cloudService.getCloudProvider(), data);
        // The dialog reports back to this fragment with request code 1047263 when it is done.
        dialog.setTargetFragment(this, 1047263);
        dialog.show(getFragmentManager());
    }

    /**
     * Clears cloudAuthPending even when no dialog is held, so onResume stops reopening it.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        cloudAuthPending = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_schedule_actions, menu);
    }

    /**
     * Every menu item, whatever its id, starts the same runner, and the event is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TaskRunner.run(this, new DelayedResultPoster(this), new ScheduleBackupDialogRunnable(this));
        return true;
    }

    /**
     * Checks run in this order: cloud login, then empty content, then duplicate. Each failure
     * shows a dialog and returns before anything is stored. Scheduling and the notice happen only
     * when savePlan returns an id of 0 or more.
     */
    public void savePlan() {
        // The login check comes before buildPlan, so no events are built when it fails.
        if (backupType == ActionType.CLOUD_BACKUP) {
            if (cloudProvider == null || !cloudProvider.isLoggedIn()) {
                showCloudLoginDialog();
                return;
            }
        }

        BackupPlan plan = buildPlan();
        if (this.plan != null) {
            // Editing reuses the original id, so the duplicate check skips the plan's own row and
            // savePlan updates that row instead of adding one.
            plan.setId(this.plan.getId());
        }

        List<Event> list = plan.getEvents();
        if (SystemUtils.isCollectionEmpty(list)) {
            showNoContentDialog();
            return;
        }

        // The conflict dialog gets the built plan, including the reused id when editing.
        if (scheduler.hasConflict(plan)) {
            PlanConflictDialog.newInstance(plan).show(getFragmentManager());
            return;
        }

        // The returned id is stored on the plan even when it is negative.
        int id = scheduler.savePlan(plan);
        plan.setId(id);

        if (id >= 0) {
            // Arms the advance notice too.
            scheduler.scheduleAlarm(plan);
            ScheduleBackupActivity.onPlanSaved(getActivity(), plan);
            SystemUtils.startActivityAndFinish(getActivity(), ScheduleBackupActivity.class);
        }

        // PlanApplier runs on its own thread whether or not the id is 0 or more.
        PlanApplier planApplier = new PlanApplier(this, plan);
        new Thread(planApplier).start();
    }

    /**
     * Sends analytics events for the saved plan. plan.repeat and the event list must be
     * non-null. A later event overwrites the earlier content key of the same kind.
     */
    final void trackPlanEvent(BackupPlan plan) {
        // A null action skips the action event and, since it is not CLOUD_BACKUP, the cloud
        // service event too.
        ActionType actionType = plan.getActionType();
        if (actionType != null) {
            EasyTracker.getTracker().sendEvent("Scheduled Backup", "Action", actionType.toString(), null);
        }
        if (actionType == ActionType.CLOUD_BACKUP) {
            CloudProvider provider = plan.getCloudProvider();
            if (provider != null) {
                EasyTracker.getTracker().sendEvent("Scheduled Backup", "Cloud Service", provider.toString(), null);
            }
        }

        // Uses the plan-level Wi-Fi flag.
        EasyTracker.getTracker().sendEvent("Scheduled Backup", "Wi-Fi Restriction", plan.isWifiRestricted() ? "Enabled" : "Disabled", null);

        String dataContentKey = null;
        String appContentKey = null;
        List<Event> events = plan.getEvents();
        for (Event event : events) {
            EventObject eventObject = event.getEventObject();
            BackupScope backupScope = event.getBackupScope();
            if (eventObject == EventObject.APP) {
                if (backupScope == BackupScope.ALL) {
                    appContentKey = "All App";
                } else {
                    appContentKey = "Customized App";
                }
            } else if (eventObject == EventObject.USER_DATA) {
                if (backupScope == BackupScope.ALL) {
                    dataContentKey = "All User Data";
                } else {
                    dataContentKey = "Customized User Data";
                }
            }
        }

        // Example: an all-apps event plus single data events gives the label All App + Customized
        // User Data; with no content events the label is empty.
        StringBuilder labelBuilder = new StringBuilder();
        if (appContentKey != null) {
            labelBuilder.append(appContentKey);
        }
        if (dataContentKey != null) {
            if (labelBuilder.length() > 0) {
                labelBuilder.append(" + ");
            }
            labelBuilder.append(dataContentKey);
        }
        EasyTracker.getTracker().sendEvent("Scheduled Backup", "Backup Content", labelBuilder.toString(), null);

        // The app backup mode is reported only when the plan has an app event.
        if (appContentKey != null) {
            EasyTracker.getTracker().sendEvent("Scheduled Backup", "App Backup Mode",
                    SystemUtils.describeBackupTypes(plan.getAppBackupMode()), null);
        }

        EasyTracker.getTracker().sendEvent("Scheduled Backup", "Repeat Mode", plan.repeat.toString(), null);

        // Reports the notice label shown in the spinner, not the stored millisecond value; skipped
        // when there is no selection or no items.
        if (advanceNoticeSpinner != null && advanceNoticeSpinner.getSelectedItemPosition() >= 0) {
            SpinnerAdapter adapter = advanceNoticeSpinner.getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                EasyTracker.getTracker().sendEvent("Scheduled Backup", "Advance Notification",
                        advanceNoticeSpinner.getAdapter().getItem(advanceNoticeSpinner.getSelectedItemPosition()).toString(), null);
            }
        }
    }

    /**
     * Shown by savePlan when the built plan has no events.
     */
    private void showNoContentDialog() {
        InvalidScheduleDialog dialog = new InvalidScheduleDialog();
        dialog.show(getFragmentManager());
    }

    /**
     * Shown by savePlan when a cloud backup has no logged-in service.
     */
    private void showCloudLoginDialog() {
        InvalidCloudServiceDialog dialog = new InvalidCloudServiceDialog();
        dialog.show(getFragmentManager());
    }
}
