package com.fenmeria.easebackup.cloud;

import com.dropbox.client2.ProgressListener;

class DropboxUploadProgressListener
        extends ProgressListener {
    final DropboxUploadTask task;

    DropboxUploadProgressListener(DropboxUploadTask paramDropboxUploadTask) {
        this.task = paramDropboxUploadTask;
    }

    @Override
    public void onProgress(long paramLong1, long paramLong2) {
        // Percent done: 300 of 1200 bytes gives 25. A total of 0 throws ArithmeticException.
        int i = (int) (100L * paramLong1 / paramLong2);
        this.task.progress.setProgress(i);
        this.task.publishProgress(this.task.progress);
    }
}
