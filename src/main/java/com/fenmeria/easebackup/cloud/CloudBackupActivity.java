package com.fenmeria.easebackup.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.history.HistoryCursor;
import com.fenmeria.easebackup.history.HistoryOwner;
import com.fenmeria.easebackup.history.SelectionListener;
import com.fenmeria.easebackup.storage.BackupHistory;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.storage.CloudServiceManager;
import com.fenmeria.easebackup.storage.XmlHistoryStore;

import java.io.File;

import org.holoeverywhere.app.Activity;

/**
 * The cloud section for one provider (extra "service_type"), in CloudSectionFragment. It signs in
 * first, then reads the provider's history (EaseBackup/BackupHistory.xml there) into an
 * XmlHistoryStore that the screens list from.
 */
public class CloudBackupActivity extends Activity implements CloudBackupProvider, CloudCallback,
        SelectionListener, HistoryOwner {

    private CloudService service;

    private HistoryCursor selection;

    private volatile BackupHistory history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloudProvider provider = (CloudProvider) getIntent().getSerializableExtra("service_type");
        setTitle(provider.getDisplayName(this));
        service = CloudServiceManager.getInstance(this).getService(provider);
        // HoloEverywhere installs its decor at the first setContentView
        setContentView(new FrameLayout(this));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, CloudSectionFragment.newInstance(provider)).commit();
        }
        if (service.isLoggedIn()) {
            reloadBackups();
        } else {
            service.login(this);
        }
    }

    /**
     * A sign-in that comes back to the app (Dropbox) is finished here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (service.isLoginPending()) {
            authorize(null);
        }
    }

    /**
     * Finishes the sign-in through the service's authorize, off the UI thread; data is the result
     * of its last sign-in screen, or null.
     */
    private void authorize(final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (service.authorize(CloudBackupActivity.this, data).getResultCode() == ResultCode.FINISHED) {
                    onLoginComplete(service);
                }
            }
        }).start();
    }

    /**
     * A sign-in step's result goes to the service first. A picked account (33793) goes on signing
     * in; a granted sign-in (33794, 34049) is finished. A cancelled step stays signed out.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (service.onActivityResult(requestCode, resultCode, data)) {
            if (resultCode == RESULT_OK && requestCode == 33793) {
                service.login(this);
            } else if (resultCode == RESULT_OK) {
                authorize(data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoginComplete(CloudService service) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadBackups();
            }
        });
    }

    /**
     * Asked for by the app list's base (AppRestoreFragment); the cloud app list shows its own
     * details, so the cursor is only kept.
     */
    @Override
    public void onSelectionChanged(HistoryCursor cursor) {
        selection = cursor;
    }

    @Override
    public HistoryCursor getSelection() {
        return selection;
    }

    @Override
    public BackupHistory getBackupHistory() {
        return history;
    }

    /**
     * Downloads the history on a thread of its own; a provider without one has an empty history.
     */
    @Override
    public void reloadBackups() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // under the remote name, where a Drive download puts it
                String name = BackupManager.getInstance(CloudBackupActivity.this).getFileName();
                File file = new File(new File(getCacheDir(), "cloud"), name);
                file.delete();
                service.createDownloadTask(service.getRootPath() + name, file, null).start(CloudBackupActivity.this, null);
                history = new XmlHistoryStore(CloudBackupActivity.this, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CloudSectionFragment section = (CloudSectionFragment) getSupportFragmentManager()
                                .findFragmentById(android.R.id.content);
                        if (section != null) {
                            section.reload();
                        }
                    }
                });
            }
        }).start();
    }
}
