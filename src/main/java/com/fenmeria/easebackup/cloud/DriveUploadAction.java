/*
 * Uploads one local file into a Drive folder given by path and reports the outcome as a
 * CloudResult. execute first resolves the folder, creating the path if it is missing, then looks
 * for a file of the same name inside it. It updates that file in place when overwrite is set and
 * inserts a new one otherwise. uploadFile sends the request with retries and hooks in
 * DriveUploadProgressListener, which writes into the shared progress field. cancel closes the
 * stream being sent so that a running upload stops; a successful upload is cached under its path
 * and returned as a DriveFileEntry.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.Progress;
import com.fenmeria.easebackup.action.ResultCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class DriveUploadAction extends ActionTask {
    /**
     * Supplies the session check, path lookups, folder creation, the cache and the Drive client
     * used by the requests.
     */
    final GoogleDriveService driveHelper;
    /**
     * Shared with DriveUploadProgressListener, which sets it as a percentage of the upload.
     */
    Progress progress;
    private File file;

    private String fileName;
    private String folderPath;
    private boolean overwrite;

    private MediaHttpUploaderProgressListener progressListener = new DriveUploadProgressListener(this);
    /**
     * The stream of the current attempt; cancel closes it from outside the upload loop.
     */
    private InputStream uploadStream;


    public DriveUploadAction(GoogleDriveService driveHelper, File file, String fileName,
                             String folderPath,
                             boolean overwrite) {
        this.driveHelper = driveHelper;
        this.file = file;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.overwrite = overwrite;
        // A maximum of 100 matches the listener, which scales the uploader's 0 to 1 fraction to
        // whole percent.
        progress = new Progress(1).setMax(100);
    }

    @Override
    protected ActionResult execute(Context cxt, Bundle args) {
        // Only an existing directory is rejected. A missing file gets past this check, then makes
        // FileInputStream throw in uploadFile before its try block, and the catch-all below
        // reports it as an unknown error.
        if (file.exists() && file.isDirectory()) {
            throw new IllegalArgumentException("Uploading whole directory unsupported");
        }
        CloudResult result;
        // Without a session no request is made and an auth error is returned straight away.
        if (!driveHelper.isLoggedIn()) {
            result = new CloudResultBuilder(cxt).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setErrorCode(CloudResult.ERROR_AUTH)
                    .build();
        } else {
            com.google.api.services.drive.model.File remoteFile;
            try {
                // The folder is resolved first because an inserted file needs the folder's id as
                // its parent.
                remoteFile = driveHelper.resolveFile(folderPath);
            } catch (UserRecoverableAuthIOException e) {
                result = new CloudResultBuilder(cxt).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setErrorCode(CloudResult.ERROR_AUTH)
                        .build();
                return result;
            } catch (ItemNotFoundException e) {
                // A missing folder is created along the whole path. Any result other than FINISHED
                // is returned unchanged, and on success the new folder becomes the parent.
                result = driveHelper.createFolderPath(folderPath);
                if (result != null && result.getResultCode() != ResultCode.FINISHED) {
                    return result;
                }
                remoteFile = ((DriveFileEntry) result.getData()).getFile();
            } catch (NetworkException e) {
                result = new CloudResultBuilder(cxt).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setErrorCode(CloudResult.ERROR_NETWORK)
                        .setMessageRes(R.string.error_network_exception)
                        .build();
                return result;
            }
            com.google.api.services.drive.model.File targetFile = null;
            try {
                try {
                    // Looks up an existing file of the same name in the folder. Not found leaves
                    // targetFile null, which leads to the insert branch.
                    targetFile = driveHelper.resolveFile(new File(folderPath, fileName).getPath());
                } catch (ItemNotFoundException e) {
                }
                // Only an existing file with overwrite set is updated in place and keeps its id.
                // In every other case a new file is inserted beside any file that already has that
                // title.
                if (targetFile != null && overwrite) {
                    targetFile = uploadFile(targetFile, true);
                } else {
                    targetFile = new com.google.api.services.drive.model.File();
                    targetFile.setTitle(fileName);
                    // The same type string is used as the upload content type in uploadFile.
                    targetFile.setMimeType("application/vnd.google.drive.ext-type.dat");
                    targetFile.setParents(Arrays.asList(new ParentReference().setId(remoteFile.getId())));
                    targetFile = uploadFile(targetFile, false);
                }
            } catch (UserRecoverableAuthIOException e) {
                result = new CloudResultBuilder(cxt).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setErrorCode(CloudResult.ERROR_AUTH)
                        .setMessageRes(R.string.auth_failed)
                        .build();
                return result;
            } catch (NetworkException e) {
                result = new CloudResultBuilder(cxt).setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setErrorCode(CloudResult.ERROR_NETWORK)
                        .setMessageRes(R.string.error_network_exception)
                        .build();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                targetFile = null;
            }

            // Cancellation is checked before targetFile, so an upload stopped by cancel reports
            // CANCELLED rather than an error.
            if (isCancelled()) {
                result = new CloudResultBuilder(driveHelper.context)
                        .setResultCode(ResultCode.CANCELLED).build();
            } else {
                if (targetFile != null) {
                    // The cache key is built the same way as the lookup path above: folder path
                    // plus the remote title.
                    driveHelper.cacheFile(targetFile, new File(folderPath, targetFile.getTitle()).getPath());
                    result = new CloudResultBuilder(driveHelper.context)
                            .setResultCode(ResultCode.FINISHED)
                            .setData(new DriveFileEntry(targetFile))
                            .build();
                } else {
                    result = new CloudResultBuilder(driveHelper.context)
                            .setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_UNKNOWN)
                            .setMessageRes(R.string.unknown_exception)
                            .build();
                }
            }
        }
        return result;
    }

    private com.google.api.services.drive.model.File uploadFile(final com.google.api.services.drive.model.File targetFile,
                                                                final boolean update) throws UserRecoverableAuthIOException, IOException {
        // Counts failed attempts. Trace: failures 1 and 2 fall through to continue and try again,
        // and failure 3 returns null, so at most three attempts are made.
        int retryCount = 0;
        // The cancel flag is tested before each attempt; once it is set the loop ends and null is
        // returned.
        while (!isCancelled()) {
            // Each attempt reads a new stream, kept so that cancel() can close the one being sent.
            uploadStream = new FileInputStream(file);
            InputStreamContent content = new InputStreamContent("application/vnd.google.drive.ext-type.dat", uploadStream)
                    .setLength(file.length());
            try {
                if (update) {
                    // Update sends fresh metadata that copies only the title, MIME type and
                    // parents of the existing file, together with the new content.
                    com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
                    newFile.setTitle(targetFile.getTitle());
                    newFile.setMimeType(targetFile.getMimeType());
                    newFile.setParents(targetFile.getParents());
                    Drive.Files.Update updateRequest = driveHelper.drive.files().update(targetFile.getId(),
                            newFile,
                            content);
                    MediaHttpUploader mediaUploader = updateRequest.getMediaHttpUploader();
                    mediaUploader.setProgressListener(progressListener);
                    return updateRequest.execute();
                } else {
                    Drive.Files.Insert insertRequest = driveHelper.drive.files().insert(targetFile, content);
                    MediaHttpUploader mediaUploader = insertRequest.getMediaHttpUploader();
                    mediaUploader.setProgressListener(progressListener);
                    return insertRequest.execute();
                }
            } catch (UserRecoverableAuthIOException e) {
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                retryCount++;
                if (retryCount > 3) {
                    throw e;
                }
                if (retryCount < 3) {
                    continue;
                }
                return null;
            } finally {
                // Runs after every attempt, including a successful return, so each attempt's
                // stream is closed before the next one is opened.
                uploadStream.close();
            }
        }

        return null;
    }


    @Override
    public void cancel(boolean cancel) {
        super.cancel(cancel);
        // Null until the first request is built. Closing it makes the running upload fail with
        // an I/O error, and the retry loop then sees the cancel flag. A failure while closing is
        // ignored.
        if (uploadStream != null) {
            try {
                uploadStream.close();
            } catch (IOException e) {
            }
        }
    }
}
