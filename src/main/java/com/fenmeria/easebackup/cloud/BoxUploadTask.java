/*
 * Uploads a local file under a given name into a Box folder path as an ActionTask. The service's
 * createBackupFolder first makes or finds the folder chain and returns the folder. The task then
 * looks for an item already at folderPath/fileName. With overwrite and an existing file, the
 * upload becomes a new version of that file; otherwise it is a plain upload into the folder.
 * Failures are mapped by errorResult, and the result data wraps the uploaded BoxFile.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.restclientv2.requestsbase.BoxFileUploadRequestObject;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;

import java.io.File;

/**
 * Uploads one file into a Box folder, creating the folder chain first. With overwrite an
 * existing file of that name gets the upload as a new version.
 */
class BoxUploadTask extends ActionTask {
    final BoxCloudService service;
    private File localFile;
    private String fileName;
    private String folderPath;
    private boolean overwrite;

    BoxUploadTask(BoxCloudService service, File localFile, String fileName, String folderPath, boolean overwrite) {
        this.service = service;
        this.localFile = localFile;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.overwrite = overwrite;
    }

    @Override
    protected ActionResult execute(Context context, Bundle args) {
        // Any folder-creation result other than FINISHED is returned unchanged, and no upload is
        // attempted.
        CloudResult result = service.createBackupFolder(folderPath);
        if (result.getResultCode() != ResultCode.FINISHED) {
            return result;
        }
        // The folder result's data is taken as a BoxCloudItem wrapping a BoxFolder; its id is the
        // target of a plain upload.
        BoxFolder folder = (BoxFolder) ((BoxCloudItem) result.getData()).getItem();
        BoxFile uploaded;
        try {
            BoxItem existing = null;
            try {
                // File joins the two parts with a separator, so folder "EaseBackup" and name
                // "a.zip" give "EaseBackup/a.zip".
                existing = service.findItem(new File(folderPath, fileName).getPath());
            } catch (ItemNotFoundException e) {
            }
            // An existing folder of that name, or overwrite false, falls through to uploadFile in
            // the folder.
            if (existing instanceof BoxFile && overwrite) {
                uploaded = service.client.getFilesManager().uploadNewVersion(existing.getId(),
                        BoxFileUploadRequestObject.uploadNewVersionRequestObject(fileName, localFile));
            } else {
                uploaded = service.client.getFilesManager().uploadFile(
                        BoxFileUploadRequestObject.uploadFileRequestObject(folder.getId(), fileName, localFile));
            }
        } catch (Exception e) {
            return service.errorResult(e);
        }
        // Checked only after the upload has completed, so a cancelled run still leaves the file on
        // Box.
        if (isCancelled()) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.CANCELLED).build();
        }
        return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED)
                .setData(new BoxCloudItem(uploaded, service.client)).build();
    }
}
