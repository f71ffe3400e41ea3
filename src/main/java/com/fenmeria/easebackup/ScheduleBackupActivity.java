package com.fenmeria.easebackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.fenmeria.easebackup.cloud.CloudCallback;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.schedules.BackupPlan;
import com.fenmeria.easebackup.schedules.BackupScheduler;
import com.fenmeria.easebackup.schedules.EditBackupPlanFragment;

import org.holoeverywhere.widget.Toast;

/**
 * Hosts the editor of a new backup plan; the launcher's menu opens it, and a saved plan returns to
 * it.
 */
public class ScheduleBackupActivity extends org.holoeverywhere.app.Activity implements CloudCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.schedule_backup);
        // As in MainActivity: the first setContentView installs HoloEverywhere's decor.
        setContentView(new FrameLayout(this));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, EditBackupPlanFragment.newInstance(null)).commit();
        }
    }

    /**
     * The cloud services start their sign-in screens from the activity with these request codes,
     * so their results come here and go on to the editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33793 || requestCode == 33794 || requestCode == 34049) {
            Fragment editor = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (editor != null) {
                editor.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * A cloud sign-in the editor started has finished (on the sign-in's thread); the editor shows
     * it.
     */
    @Override
    public void onLoginComplete(CloudService service) {
        Fragment editor = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (editor instanceof CloudCallback) {
            ((CloudCallback) editor).onLoginComplete(service);
        }
    }

    /**
     * Tells how long it is until the saved plan's next run.
     */
    public static void onPlanSaved(Activity activity, BackupPlan plan) {
        Toast.makeText(activity, BackupScheduler.describeRemaining(activity, BackupScheduler.computeNextTime(plan)),
                Toast.LENGTH_LONG).show();
    }
}
