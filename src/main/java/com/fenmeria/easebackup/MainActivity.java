package com.fenmeria.easebackup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenmeria.easebackup.cloud.CloudBackupActivity;
import com.fenmeria.easebackup.cloud.CloudCallback;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.history.HistoryOwner;
import com.fenmeria.easebackup.history.SelectionListener;

import org.holoeverywhere.app.Activity;

/**
 * The launcher: hosts the app's screens, starting with the local restore screen.
 */
public class MainActivity extends Activity implements SelectionListener, HistoryOwner,
        ActionBar.OnNavigationListener, CloudCallback {

    private HistoryCursor selection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        // List navigation: page 0 restores backups, page 1 deletes them (AppRestoreFragment's
        // delete item selects it).
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<String> pages = new ArrayAdapter<String>(actionBar.getThemedContext(),
                R.layout.sherlock_spinner_item, new String[] {
                        getString(R.string.restore), getString(R.string.delete_backup) });
        pages.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(pages, this);

        // HoloEverywhere installs its decor (a new android.R.id.content) at the first setContentView,
        // else only in onPostCreate, which would drop the fragment's view added before it
        setContentView(new FrameLayout(this));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppRestoreFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.schedule_backup) {
            startActivity(new Intent(this, ScheduleBackupActivity.class));
            return true;
        }
        // the cloud section of the picked provider
        CloudProvider provider = item.getItemId() == R.id.cloud_dropbox ? CloudProvider.DROPBOX
                : item.getItemId() == R.id.cloud_google_drive ? CloudProvider.GOOGLE_DRIVE
                : item.getItemId() == R.id.cloud_box ? CloudProvider.BOX : null;
        if (provider != null) {
            startActivity(new Intent(this, CloudBackupActivity.class).putExtra("service_type", provider));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the picked page, unless it is the one shown.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Fragment page = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (page == null || page instanceof BackupDeleteFragment != (itemPosition == 1)) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    itemPosition == 1 ? new BackupDeleteFragment() : new AppRestoreFragment()).commit();
        }
        return true;
    }

    /**
     * Keeps the group's cursor and shows the dialog for picking one of its backups.
     */
    @Override
    public void onSelectionChanged(HistoryCursor cursor) {
        selection = cursor;
        new RecordDetailDialogFragment().show(getSupportFragmentManager());
    }

    @Override
    public HistoryCursor getSelection() {
        return selection;
    }

    /**
     * A cloud sign-in this activity started has finished (on the sign-in's thread); the screen
     * shown passes it on if it waits for one.
     */
    @Override
    public void onLoginComplete(CloudService service) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof CloudCallback) {
            ((CloudCallback) fragment).onLoginComplete(service);
        }
    }
}
