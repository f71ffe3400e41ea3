/*
 * Aborts the upload request that a DropboxUploadTask holds when run is called, away from the
 * cancelling thread.
 */
package com.fenmeria.easebackup.cloud;

class CancelUploadRunnable
        implements Runnable {
    final DropboxUploadTask task;

    CancelUploadRunnable(DropboxUploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.uploadRequest.abort();
    }
}
