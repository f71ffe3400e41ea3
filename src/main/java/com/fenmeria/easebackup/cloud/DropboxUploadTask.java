/*
 * Uploads one local file to a Dropbox folder as an ActionTask. execute builds the remote path and
 * calls uploadFile, which makes up to three attempts, reopens the local file each time and stores
 * each request in uploadRequest. Dropbox and local failures become an error code and message kept
 * in fields. The result prefers CANCELLED, then FINISHED with a DropboxEntry, then the stored
 * error. cancel, possibly called from another thread, marks the task cancelled and aborts the
 * current request through CancelUploadRunnable.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.Progress;
import com.fenmeria.easebackup.action.ResultCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.conn.HttpHostConnectException;

class DropboxUploadTask extends ActionTask {
    private ProgressListener listener;
    private File localFile;
    /**
     * Reused for every update; created with a maximum of 100.
     */
    Progress progress;
    private String remoteDir;
    private String remoteName;
    /**
     * When true the upload replaces an existing remote file; otherwise a plain put request is
     * made.
     */
    private boolean overwrite;
    final DropboxService service;
    /**
     * Request of the current attempt; cancel aborts it through CancelUploadRunnable.
     */
    DropboxAPI.UploadRequest uploadRequest;
    /**
     * Zero unless a catch block sets it.
     */
    private int errorCode;
    private String errorMessage;

    public DropboxUploadTask(DropboxService service, File localFile, String remoteName, String remoteDir, boolean overwrite) {
        this.service = service;
        this.localFile = localFile;
        // An empty or null name falls back to the local file's own name, for example backup.zip.
        if (TextUtils.isEmpty(remoteName))
            remoteName = localFile.getName();
        this.remoteName = remoteName;
        this.remoteDir = remoteDir;
        this.overwrite = overwrite;
        this.listener = new DropboxUploadProgressListener(this);
        this.progress = new Progress(1).setMax(100);
    }

    @Override
    protected ActionResult execute(Context context,
                                   Bundle args) {
        DropboxEntry entry = null;
        try {
            // A missing file passes this check and fails later in FileInputStream, which is
            // reported as ERROR_LOCAL_FILE_MISSING. A directory falls through to the final catch
            // as ERROR_UNKNOWN.
            if ((localFile.exists()) && (localFile.isDirectory()))
                throw new IllegalArgumentException("Uploading whole directory unsupported");
            // java.io.File joins folder and name, and getAbsolutePath makes the path absolute:
            // folder /backups with name a.zip gives /backups/a.zip.
            File remoteFile = new File(remoteDir, remoteName);
            String remotePath = remoteFile.getAbsolutePath();
            DropboxAPI.Entry uploadEntry = uploadFile(remotePath, localFile);
            // A null entry leaves entry unset, so the result below reports the stored error.
            if (uploadEntry != null)
                entry = new DropboxEntry(uploadEntry, service.api);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_LOCAL_FILE_MISSING;
            errorMessage = context.getString(R.string.error_file_not_found);
        } catch (DropboxUnlinkedException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_UNLINKED;
            errorMessage = context.getString(R.string.error_connect_server_failed);
        } catch (DropboxFileSizeException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_FILE_TOO_LARGE;
            errorMessage = context.getString(R.string.error_file_oversize);
        } catch (DropboxPartialFileException ex) {
            // Sets no code or message, so the result then depends on isCancelled below.
            ex.printStackTrace();
        } catch (DropboxIOException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_NETWORK;
            errorMessage = context.getString(R.string.error_network_exception);
        } catch (DropboxParseException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_PARSE;
            errorMessage = context.getString(R.string.error_unknown);
        } catch (DropboxServerException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_UNKNOWN;
            if (ex.error == 401) {
                errorCode = CloudResult.ERROR_AUTH;
                errorMessage = context.getString(R.string.error_service_auth_failed);
            } else if (ex.error == 403) {
                errorCode = CloudResult.ERROR_FORBIDDEN;
                errorMessage = context.getString(R.string.error_service_auth_failed);
            } else if (ex.error == 404) {
                errorCode = CloudResult.ERROR_NOT_FOUND;
                errorMessage = context.getString(R.string.error_file_not_found);
            } else if (ex.error == 507) {
                errorCode = CloudResult.ERROR_REMOTE_FULL;
                errorMessage = context.getString(R.string.error_insufficient_storage);
            } else {
                errorCode = CloudResult.ERROR_UNKNOWN;
                errorMessage = context.getString(R.string.error_unknown);
            }
        } catch (DropboxException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_UNKNOWN;
            errorMessage = context.getString(R.string.error_unknown);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_SERVER_UNAVAILABLE;
            errorMessage = context.getString(R.string.error_server_unavaliable);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorCode = CloudResult.ERROR_UNKNOWN;
            errorMessage = context.getString(R.string.error_unknown);
        }
        CloudResult result = null;
        // Cancellation takes priority even if an entry came back, and any entry wins over a stored
        // error code.
        if (isCancelled()) {
            result = new CloudResultBuilder(service.context).setResultCode(ResultCode.CANCELLED).build();
        } else if (entry != null) {
            result = new CloudResultBuilder(service.context).setResultCode(ResultCode.FINISHED).setData(entry).build();
        } else {
            result = new CloudResultBuilder(service.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(errorMessage).build();
        }
        return result;
    }

    /**
     * Each attempt opens a fresh stream from the start of the file and sends localFile.length() as
     * the size. The request is stored in uploadRequest before upload runs, so cancel can abort it.
     */
    private DropboxAPI.Entry uploadFile(String remotePath, File file) throws DropboxException, IOException {
        DropboxAPI.Entry entry = null;
        int retries = 0;
        try {
            // Retries up to three times on network I/O errors
            do {
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    // The overwrite request replaces the remote file; the other request passes a
                    // null parent revision.
                    if (overwrite) {
                        uploadRequest = service.api.putFileOverwriteRequest(remotePath, fileInputStream, localFile.length(), listener);
                    } else {
                        uploadRequest = service.api.putFileRequest(remotePath, fileInputStream, localFile.length(), null, listener);
                    }
                    if (uploadRequest != null)
                        entry = uploadRequest.upload();
                    if (entry != null)
                        return entry;
                } catch (DropboxIOException ex) {
                    ex.printStackTrace();
                    retries++;
                    // There are three attempts in all: the third DropboxIOException is rethrown to
                    // execute, while any other exception leaves at once.
                    if (retries >= 3)
                        throw ex;
                } finally {
                    // Closed after every attempt, including when the entry is returned.
                    fileInputStream.close();
                }
            } while (retries < 3);
        } catch (IOException ex) {
            throw ex;
        }
        return entry;
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        super.cancel(mayInterruptIfRunning);
        // The abort runs on a new thread so cancel does not wait for it; only a request that
        // already exists can be aborted.
        if (uploadRequest != null) {
            new Thread(new CancelUploadRunnable(this)).start();
        }
    }
}
