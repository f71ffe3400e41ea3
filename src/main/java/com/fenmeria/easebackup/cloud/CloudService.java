package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.content.Intent;

import com.fenmeria.easebackup.action.ActionTask;

import java.io.File;

/**
 * One cloud service (Dropbox, Google Drive, Box). Paths are slash-separated and relative to the
 * service's root; getRootPath() is the folder the backups go to.
 */
public interface CloudService {

    /**
     * Starts the sign-in; context is the Activity that implements CloudCallback.
     */
    boolean login(Context context);

    /**
     * Finishes or checks the sign-in and loads the account. Makes network requests.
     */
    CloudResult authorize(Context context, Intent data);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isLoggedIn();

    /**
     * True when the sign-in comes back through onResume rather than an activity result.
     */
    boolean isLoginPending();

    /**
     * True when the service shows a page with the backups it holds.
     */
    boolean supportsSync();

    void logout(Context context);

    String getRootPath();

    CloudProvider getCloudProvider();

    CloudResult deleteFile(String path);

    CloudResult deleteAllBackups();

    CloudResult queryItem(String path);

    CloudAccount getAccount();

    ActionTask createUploadTask(File localFile, String name, String folderPath, boolean overwrite);

    ActionTask createDownloadTask(String remotePath, File localFile, Object extra);
}
