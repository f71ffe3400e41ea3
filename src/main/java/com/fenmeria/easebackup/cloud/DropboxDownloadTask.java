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

/**
 * Downloads one remote file into localFile; directories are rejected. Each caught exception sets
 * errorCode and a message, and errorCode 0 means success.
 */
class DropboxDownloadTask extends ActionTask {
    CloudItem entry;
    DropboxAPI.DropboxInputStream downloader;
    private ProgressListener listener;
    private File localFile;
    Progress progress;
    private String remotePath;
    final DropboxService service;
    private int errorCode;
    private String errorMessage;

    DropboxDownloadTask(DropboxService paramDropboxService, String paramString, File paramFile) {
        this.service = paramDropboxService;
        this.remotePath = paramString;
        this.localFile = paramFile;
        this.listener = new DropboxDownloadProgressListener(this);
        this.progress = new Progress(1).setMax(100);
    }

    @Override
    protected ActionResult execute(Context paramContext,
                                   Bundle paramBundle) {
        CloudResult localCloudResult = null;
        // The parent directories are created before the download; the result of mkdirs is not
        // checked.
        File paramentFile = localFile.getParentFile();
        if (!paramentFile.exists()) {
            paramentFile.mkdirs();
        }
        DownloadResult downloadResult1;
        try {
            // Metadata is fetched first, to reject directories and to fill entry for the
            // DownloadResult.
            DropboxAPI.Entry e = service.api.metadata(remotePath, 0, null, true, null);
            // A deleted entry passes even when it is a folder.
            if (!e.isDeleted) {
                if (e.isDir)
                    throw new IllegalArgumentException("Dowloading whole directory unsupported");
            }
            entry = new DropboxEntry(e, service.api);
            DownloadResult downloadResult2 = downloadToFile(localFile, remotePath);
            downloadResult1 = downloadResult2;
        } catch (DropboxUnlinkedException localj) {
            localj.printStackTrace();
            errorCode = 16776967;
            errorMessage = paramContext.getString(R.string.error_service_auth_failed);
            downloadResult1 = null;
        } catch (DropboxPartialFileException localf) {
            // The stream broke off mid-file (or cancel closed it); the partial file is gone.
            localf.printStackTrace();
            errorCode = 16776961;
            errorMessage = paramContext.getString(R.string.error_network_exception);
            downloadResult1 = null;
        } catch (DropboxIOException localc) {
            localc.printStackTrace();
            errorCode = 16776961;
            errorMessage = paramContext.getString(R.string.error_network_exception);
            downloadResult1 = null;
        } catch (DropboxParseException locale) {
            locale.printStackTrace();
            errorCode = 16776965;
            errorMessage = paramContext.getString(R.string.error_unknown);
            downloadResult1 = null;
        } catch (DropboxLocalStorageFullException locald) {
            locald.printStackTrace();
            errorCode = 16776975;
            errorMessage = paramContext.getString(R.string.error_insufficient_local_stroage);
            downloadResult1 = null;
        } catch (HttpHostConnectException localHttpHostConnectException) {
            localHttpHostConnectException.printStackTrace();
            errorCode = 16776971;
            errorMessage = paramContext.getString(R.string.error_server_unavaliable);
            downloadResult1 = null;
        } catch (DropboxServerException localh) {
            localh.printStackTrace();
            errorCode = 16777215;
            if (localh.error == 401) {
                errorCode = 16776968;
                errorMessage = paramContext.getString(R.string.error_service_auth_failed);
            } else if (localh.error == 403) {
                errorCode = 16776969;
                errorMessage = paramContext.getString(R.string.error_service_auth_failed);
            } else if (localh.error == 404) {
                errorCode = 16776970;
                errorMessage = paramContext.getString(R.string.error_file_not_found);
            } else if (localh.error == 507) {
                errorCode = 16776964;
                errorMessage = paramContext.getString(R.string.error_insufficient_storage);
            } else if (localh.error == 406) {
                errorCode = 16776974;
                errorMessage = paramContext.getString(R.string.error_request_not_acceptable);
            } else if (localh.error != 304)
                errorMessage = paramContext.getString(R.string.error_unknown);
            downloadResult1 = null;
        } catch (DropboxException locala) {
            locala.printStackTrace();
            errorCode = 16777215;
            errorMessage = paramContext.getString(R.string.error_unknown);
            downloadResult1 = null;
        } catch (FileNotFoundException localFileNotFoundException) {
            localFileNotFoundException.printStackTrace();
            errorCode = 16776976;
            errorMessage = paramContext.getString(R.string.error_file_io);
            downloadResult1 = null;
        } catch (Exception localException) {
            localException.printStackTrace();
            errorCode = 16777215;
            errorMessage = paramContext.getString(R.string.error_unknown);
            downloadResult1 = null;
        }
        // Cancellation is checked first and takes precedence over any recorded error.
        if (isCancelled()) {
            localCloudResult = new CloudResultBuilder(service.context).setResultCode(ResultCode.CANCELLED).build();
        } else if (errorCode != 0) {
            localCloudResult = new CloudResultBuilder(service.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(errorMessage).build();
        } else {
            localCloudResult = new CloudResultBuilder(service.context).setResultCode(ResultCode.FINISHED).setData(downloadResult1).build();
        }
        return localCloudResult;
    }

    /**
     * Each attempt reopens the file, which truncates it. On any failure the partial file is
     * deleted and the exception is rethrown. Returns null when the task is cancelled between
     * attempts.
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
                    FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
                    try {
                        synchronized (this) {
                            // Stored in a field so that cancel can close it from another thread.
                            downloader = service.api.getFileStream(path, null);
                        }
                        downloader.copyStreamToOutput(localFileOutputStream, listener);
                        // Leaves the loop after one complete transfer.
                        break;
                    } catch (DropboxIOException ex) {
                        ex.printStackTrace();
                        retries++;
                        // The third network failure is rethrown, so execute can map it to an error
                        // code.
                        if (retries >= 3)
                            throw ex;
                    } finally {
                        localFileOutputStream.close();
                    }
                } while (retries < 3);
            } catch (IOException localIOException) {
                throw localIOException;
            }
        } catch (Exception localException) {
            if (localFile.exists()) {
                localFile.delete();
            }
            throw localException;
        }
        return new DownloadResult(entry, localFile);
    }

    /**
     * The downloader is closed on a new thread so the caller is not blocked. Nothing is closed
     * before the first attempt has set downloader.
     */
    @Override
    public void cancel(boolean paramBoolean) {
        super.cancel(paramBoolean);
        if (downloader != null) {
            Thread localThread = new Thread(new CloseDownloadRunnable(this));
            localThread.start();
        }
    }
}
