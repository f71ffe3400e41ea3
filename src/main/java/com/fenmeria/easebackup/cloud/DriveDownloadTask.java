/*
 * Runs one Drive download as an ActionTask. execute checks login, resolves the remote path through
 * GoogleDriveService, rejects folders, and hands the file to downloadTo, which makes up to three
 * attempts. Specific failures return early with their own error code. Anything else falls through
 * to a final choice among cancelled, finished with a DownloadResult, or unknown error. The
 * outputStream field is shared with cancel, which closes it from outside the download, and the
 * progress and fileSize fields are shared with the listener.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.Progress;
import com.fenmeria.easebackup.action.ResultCode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one Drive file into the destination file's directory under its remote title. It
 * retries I/O failures and reports progress through DriveDownloadProgressListener.
 */
class DriveDownloadTask extends ActionTask {
    /**
     * Shared with DriveDownloadProgressListener, which fills in percent and size before each
     * publish.
     */
    Progress progress;
    final GoogleDriveService service;
    /**
     * Holds the current attempt's stream; downloadTo replaces it on every attempt, and cancel
     * closes whichever one is current.
     */
    private OutputStream outputStream;
    private File localFile;
    /**
     * One listener, bound to this task, is reused for every download attempt.
     */
    private MediaHttpDownloaderProgressListener progressListener = new DriveDownloadProgressListener(this);
    private String remotePath;
    long fileSize;

    public DriveDownloadTask(GoogleDriveService service, String path, File destinationFile) {
        this.service = service;
        this.remotePath = path;
        this.localFile = destinationFile;
        // Uses a 0–100 scale to match the percent values DriveDownloadProgressListener produces.
        this.progress = new Progress(1).setMax(100);
    }

    @Override
    protected ActionResult execute(Context context, Bundle args) {
        CloudResult result = null;
        if (!service.isLoggedIn()) {
            result = new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_AUTH).build();
        } else {
            File dest = localFile.getParentFile();
            if (!dest.exists()) {
                // Creates any missing directories so FileOutputStream can open the target; if it
                // still cannot, the FileNotFoundException branch reports it.
                dest.mkdirs();
            }
            DownloadResult downloadRet = null;
            try {
                com.google.api.services.drive.model.File file = service.resolveFile(remotePath);
                DriveFileEntry entry = new DriveFileEntry(file);
                // A folder cannot be written to a local file, so it fails with
                // ERROR_ILLEGAL_FILE_TYPE before any stream is opened.
                if (entry.isFolder()) {
                    result = new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_ILLEGAL_FILE_TYPE)
                            .setMessageRes(R.string.error_illegal_file_type).build();
                    return result;
                }
                // Kept for DriveDownloadProgressListener, which attaches the size to each update.
                fileSize = file.getFileSize();
                downloadRet = downloadTo(dest, file);
            } catch (UserRecoverableAuthIOException e) {
                result = new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_AUTH)
                        .setMessageRes(R.string.auth_failed).build();
                return result;
            } catch (NetworkException e) {
                result = new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_NETWORK)
                        .setMessageRes(R.string.error_network_exception).build();
                return result;
            } catch (ItemNotFoundException e) {
                result = new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_NOT_FOUND)
                        .setMessageRes(R.string.error_file_not_found).build();
                return result;
            } catch (FileNotFoundException e) {
                result = new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_LOCAL_STORAGE_FULL)
                        .setMessageRes(R.string.error_insufficient_local_stroage).build();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancellation is checked first, so a cancel wins even when a DownloadResult exists.
            if (isCancelled()) {
                result = new CloudResultBuilder(service.context).setResultCode(ResultCode.CANCELLED).build();
            } else if (downloadRet != null) {
                result = new CloudResultBuilder(service.context).setResultCode(ResultCode.FINISHED).setData(downloadRet).build();
            } else {
                result = new CloudResultBuilder(service.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_UNKNOWN)
                        .setMessageRes(R.string.unknown_exception).build();
            }
        }
        return result;
    }

    /**
     * Returns null only when cancelled before an attempt starts; otherwise it returns a result or
     * throws the last failure.
     */
    private DownloadResult downloadTo(File dest, com.google.api.services.drive.model.File file) throws UserRecoverableAuthIOException, FileNotFoundException, IOException {
        int retriedTimes = 0;
        // The target name is checked once, before any attempt, so a rejected title never creates a
        // file.
        File downloadedFile = resolveInside(dest, file.getTitle());
        while (true) {
            // Each attempt first checks cancellation; a null return makes execute report
            // CANCELLED.
            if (isCancelled()) {
                return null;
            }
            // A new FileOutputStream truncates the file, so a retry starts from an empty file
            // instead of appending to a partial one.
            outputStream = new BufferedOutputStream(new FileOutputStream(downloadedFile));
            try {
                // A fresh downloader per attempt, built from Drive's transport and initializer,
                // sets up its requests the same way as the service's own requests.
                MediaHttpDownloader downloader = createDownloader();
                downloader.setProgressListener(progressListener);
                downloader.download(new GenericUrl(file.getDownloadUrl()), outputStream);
                break;
            } catch (UserRecoverableAuthIOException e) {
                // Auth errors are never retried, so execute can report ERROR_AUTH straight away.
                throw e;
            } catch (IOException e) {
                // The first two failures loop again; the third rethrows, giving three attempts in
                // total.
                retriedTimes++;
                if (retriedTimes >= 3) {
                    throw e;
                }
                if (retriedTimes < 3) {
                    continue;
                }
            } finally {
                // Closing after each attempt flushes buffered bytes on success and releases the
                // file before the next attempt reopens it.
                outputStream.close();
            }
        }
        return new DownloadResult(new DriveFileEntry(file), downloadedFile);
    }

    /**
     * Rejects titles that would land outside dest. With dest "/sdcard/b", the name "../x" resolves
     * to "/sdcard/x", which does not start with "/sdcard/b/", so it throws IOException.
     */
    private static File resolveInside(File dest, String name) throws IOException {
        File target = new File(dest, name);
        String basePath = dest.getCanonicalPath();
        // The trailing separator stops a sibling such as "/sdcard/bb/x" from passing as inside
        // "/sdcard/b".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    private MediaHttpDownloader createDownloader() {
        HttpRequestFactory requestFactory = service.drive.getRequestFactory();
        MediaHttpDownloader downloader = new MediaHttpDownloader(requestFactory.getTransport(), requestFactory.getInitializer());
        return downloader;
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        super.cancel(mayInterruptIfRunning);
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
