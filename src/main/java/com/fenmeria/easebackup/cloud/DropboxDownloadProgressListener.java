package com.fenmeria.easebackup.cloud;

import com.dropbox.client2.ProgressListener;

class DropboxDownloadProgressListener
        extends ProgressListener {
    final DropboxDownloadTask task;

    DropboxDownloadProgressListener(DropboxDownloadTask paramDropboxDownloadTask) {
        this.task = paramDropboxDownloadTask;
    }

    @Override
    public void onProgress(long paramLong1, long paramLong2) {
        // Percent done: 512 of 2048 bytes gives 25. A total of 0 throws ArithmeticException.
        // Progress data carries the total byte count.
        int i = (int) (100L * paramLong1 / paramLong2);
        this.task.progress.setProgress(i);
        this.task.progress.setData(Long.valueOf(paramLong2));
        this.task.publishProgress(this.task.progress);
    }
}
