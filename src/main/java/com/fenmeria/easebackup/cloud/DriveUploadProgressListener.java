/*
 * Relays Drive media-upload progress to the owning DriveUploadAction as a percentage on its shared
 * Progress object.
 */
package com.fenmeria.easebackup.cloud;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

class DriveUploadProgressListener implements MediaHttpUploaderProgressListener {
    final DriveUploadAction owner;

    DriveUploadProgressListener(DriveUploadAction owner) {
        this.owner = owner;
    }

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        double progress = uploader.getProgress();
        // The fraction is truncated to an int, so 0.427 becomes 42; the same Progress instance is
        // updated and published on each callback.
        owner.publishProgress(owner.progress.setProgress((int) (progress * 100)));
    }
}
