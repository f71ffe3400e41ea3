/*
 * Closes the download stream a DropboxDownloadTask holds, prints any close failure, and then
 * clears the task's reference even when close throws.
 */
package com.fenmeria.easebackup.cloud;

import java.io.IOException;

class CloseDownloadRunnable
        implements Runnable {
    final DropboxDownloadTask task;

    CloseDownloadRunnable(DropboxDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                this.task.downloader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                this.task.downloader = null;
            }
        }
    }
}
