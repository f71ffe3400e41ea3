/*
 * Turns Dropbox download byte counts into a percent and the total size, and publishes both on the
 * task's shared progress object.
 */
package com.fenmeria.easebackup.cloud;

import com.dropbox.client2.ProgressListener;

class DropboxDownloadProgressListener
        extends ProgressListener {
    final DropboxDownloadTask task;

    DropboxDownloadProgressListener(DropboxDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(long bytes, long total) {
        // Integer percent of bytes done, for example 512 of 2048 bytes gives 100 * 512 / 2048 =
        // 25.
        int percent = (int) (100L * bytes / total);
        this.task.progress.setProgress(percent);
        this.task.progress.setData(total);
        this.task.publishProgress(this.task.progress);
    }
}
