/*
 * Downloads one Dropbox file to a local path as an ActionTask. execute checks the remote metadata,
 * then downloadToFile streams the file in up to three attempts, and
 * DropboxDownloadProgressListener reports percent through the shared progress field. Failures
 * become an error code and message kept in fields. The result prefers CANCELLED over any error,
 * then FINISHED with a DownloadResult. cancel may run on another thread: it marks the task
 * cancelled and, if a stream is open, closes it through CloseDownloadRunnable, which also clears
 * downloader.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxLocalStorageFullException;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.conn.HttpHostConnectException;

class DropboxDownloadTask extends ActionTask {
    /**
     * Set from the metadata before the download starts, and carried into the DownloadResult.
     */
    CloudItem entry;
    /**
     * Open stream of the current attempt; CloseDownloadRunnable closes it and sets it to null.
     */
    DropboxAPI.DropboxInputStream downloader;
    private ProgressListener listener;
    private File localFile;
    /**
     * Single progress object reused for every update; the listener writes the percent (0 to 100)
     * and the total size into it.
     */
    Progress progress;
    private String remotePath;
    final DropboxService service;
    /**
     * Zero until a catch block sets it; execute treats any non-zero value as a failure.
     */
    private int errorCode;
    private String errorMessage;

    DropboxDownloadTask(DropboxService service, String remotePath, File localFile) {
        this.service = service;
        this.remotePath = remotePath;
        this.localFile = localFile;
        this.listener = new DropboxDownloadProgressListener(this);
        this.progress = new Progress(1).setMax(100);
    }

    @Override
    protected ActionResult execute(Context context,
                                   Bundle args) {
        CloudResult result = null;
        // Missing parent folders are created first so FileOutputStream can create the target file.
        File parentDir = localFile.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        DownloadResult downloadResult;
        try {
            // The metadata call runs before the local file is opened, so a server error here
            // writes nothing into the target file.
            DropboxAPI.Entry metadata = service.api.metadata(remotePath, 0, null, true, null);
            // A deleted entry passes even when it is a folder.
            if (!metadata.isDeleted) {
                // This IllegalArgumentException falls through to the final catch and is reported
                // as ERROR_UNKNOWN.
                if (metadata.isDir)
                    throw new IllegalArgumentException("Dowloading whole directory unsupported");
            }
            entry = new DropboxEntry(metadata, service.api);
            downloadResult = downloadToFile(localFile, remotePath);
        } catch (DropboxUnlinkedException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNLINKED;
            errorMessage = context.getString(R.string.error_service_auth_failed);
            downloadResult = null;
        } catch (DropboxPartialFileException e) {
            // The stream broke off mid-file (or cancel closed it); the partial file is gone.
            e.printStackTrace();
            errorCode = CloudResult.ERROR_NETWORK;
            errorMessage = context.getString(R.string.error_network_exception);
            downloadResult = null;
        } catch (DropboxIOException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_NETWORK;
            errorMessage = context.getString(R.string.error_network_exception);
            downloadResult = null;
        } catch (DropboxParseException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_PARSE;
            errorMessage = context.getString(R.string.error_unknown);
            downloadResult = null;
        } catch (DropboxLocalStorageFullException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_LOCAL_STORAGE_FULL;
            errorMessage = context.getString(R.string.error_insufficient_local_stroage);
            downloadResult = null;
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_SERVER_UNAVAILABLE;
            errorMessage = context.getString(R.string.error_server_unavaliable);
            downloadResult = null;
        } catch (DropboxServerException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNKNOWN;
            // Each listed status maps to its own code and message; for 304 the generic code stays
            // and errorMessage is left unset, so the result carries no message.
            if (e.error == 401) {
                errorCode = CloudResult.ERROR_AUTH;
                errorMessage = context.getString(R.string.error_service_auth_failed);
            } else if (e.error == 403) {
                errorCode = CloudResult.ERROR_FORBIDDEN;
                errorMessage = context.getString(R.string.error_service_auth_failed);
            } else if (e.error == 404) {
                errorCode = CloudResult.ERROR_NOT_FOUND;
                errorMessage = context.getString(R.string.error_file_not_found);
            } else if (e.error == 507) {
                errorCode = CloudResult.ERROR_REMOTE_FULL;
                errorMessage = context.getString(R.string.error_insufficient_storage);
            } else if (e.error == 406) {
                errorCode = CloudResult.ERROR_NOT_ACCEPTABLE;
                errorMessage = context.getString(R.string.error_request_not_acceptable);
            } else if (e.error != 304)
                errorMessage = context.getString(R.string.error_unknown);
            downloadResult = null;
        } catch (DropboxException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNKNOWN;
            errorMessage = context.getString(R.string.error_unknown);
            downloadResult = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_LOCAL_IO;
            errorMessage = context.getString(R.string.error_file_io);
            downloadResult = null;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNKNOWN;
            errorMessage = context.getString(R.string.error_unknown);
            downloadResult = null;
        }
        // Cancellation wins over any stored error, so a stream closed by cancel reports CANCELLED
        // rather than a network error.
        if (isCancelled()) {
            result = new CloudResultBuilder(service.context).setResultCode(ResultCode.CANCELLED).build();
        } else if (errorCode != 0) {
            result = new CloudResultBuilder(service.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(errorMessage).build();
        } else {
            result = new CloudResultBuilder(service.context).setResultCode(ResultCode.FINISHED).setData(downloadResult).build();
        }
        return result;
    }

    /**
     * Writes the remote file to localFile and reopens both streams on every attempt, so a retry
     * starts from an empty file. Returns null if the task is cancelled before an attempt starts.
     * Any exception deletes the partial file and is rethrown for execute to map.
     */
    private DownloadResult downloadToFile(File localFile, String path) throws Exception {
        int retries = 0;
        try {
            try {
                // Retries up to three times on network I/O errors
                do {
                    if (isCancelled()) {
                        return null;
                    }
                    // Opening the output stream truncates localFile, which discards the bytes of a
                    // failed attempt.
                    FileOutputStream out = new FileOutputStream(localFile);
                    try {
                        synchronized (this) {
                            // Each attempt stores its new stream in downloader, so cancel closes
                            // the stream that is currently being read.
                            downloader = service.api.getFileStream(path, null);
                        }
                        downloader.copyStreamToOutput(out, listener);
                        break;
                    } catch (DropboxIOException ex) {
                        ex.printStackTrace();
                        // There are three attempts in all: the first two DropboxIOExceptions loop
                        // again and the third is rethrown, while any other exception leaves at
                        // once.
                        retries++;
                        if (retries >= 3)
                            throw ex;
                    } finally {
                        // Runs on every path, including the break after a successful copy.
                        out.close();
                    }
                } while (retries < 3);
            } catch (IOException e) {
                throw e;
            }
        } catch (Exception e) {
            // Runs for any failure, including the rethrown third network error, so no partial file
            // stays on disk.
            if (localFile.exists()) {
                localFile.delete();
            }
            throw e;
        }
        return new DownloadResult(entry, localFile);
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        super.cancel(mayInterruptIfRunning);
        // The close runs on a new thread so cancel does not wait for it; closing the stream makes
        // copyStreamToOutput fail inside execute.
        if (downloader != null) {
            new Thread(new CloseDownloadRunnable(this)).start();
        }
    }
}
