/*
 * Downloads one Box file, found by its remote path, into a local file as an ActionTask. The result
 * data is a DownloadResult holding the Box item and the file. Any IOException from creating,
 * writing or streaming becomes ERROR_LOCAL_IO. Other failures, lookup errors included, are mapped
 * by the service's errorResult.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.os.Bundle;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads one Box file into localFile; a folder is rejected.
 */
class BoxDownloadTask extends ActionTask {
    /**
     * Supplies the path lookup, the Box client used for the download and the error mapping.
     */
    final BoxCloudService service;
    private String remotePath;
    private File localFile;

    BoxDownloadTask(BoxCloudService service, String remotePath, File localFile) {
        this.service = service;
        this.remotePath = remotePath;
        this.localFile = localFile;
    }

    @Override
    protected ActionResult execute(Context context, Bundle args) {
        BoxItem item;
        try {
            item = service.findItem(remotePath);
            // instanceof is false for null as well, so a null lookup result also gets
            // ERROR_ILLEGAL_FILE_TYPE.
            if (!(item instanceof BoxFile)) {
                return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_ILLEGAL_FILE_TYPE)
                        .setMessageRes(R.string.error_illegal_file_type).build();
            }
            // The mkdirs result is not checked; a folder that could not be made surfaces as the
            // FileOutputStream's IOException below.
            localFile.getParentFile().mkdirs();
            InputStream in = service.client.getFilesManager().downloadFile(item.getId(), new BoxDefaultRequestObject());
            // The nested finally blocks close the output and then the input, even when the copy
            // throws.
            try {
                OutputStream out = new FileOutputStream(localFile);
                try {
                    FileUtils.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_LOCAL_IO)
                    .setMessageRes(R.string.error_file_io).build();
        } catch (Exception e) {
            return service.errorResult(e);
        }
        // Checked only after the whole copy, so a cancelled run still leaves the written file in
        // place.
        if (isCancelled()) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.CANCELLED).build();
        }
        return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED)
                .setData(new DownloadResult(new BoxCloudItem(item, service.client), localFile)).build();
    }
}
