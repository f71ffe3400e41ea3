/*
 * Turns Dropbox upload byte counts into a whole percent on the owning task's Progress and
 * publishes it; unlike the download listener, it attaches no data.
 */
package com.fenmeria.easebackup.cloud;

import com.dropbox.client2.ProgressListener;

class DropboxUploadProgressListener
        extends ProgressListener {
    final DropboxUploadTask task;

    DropboxUploadProgressListener(DropboxUploadTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(long bytes, long total) {
        // Percent done: 300 of 1200 bytes gives 25. A total of 0 throws ArithmeticException.
        int percent = (int) (100L * bytes / total);
        this.task.progress.setProgress(percent);
        this.task.publishProgress(this.task.progress);
    }
}
