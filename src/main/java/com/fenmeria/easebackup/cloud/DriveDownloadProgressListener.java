/*
 * Forwards Drive download progress to a DriveDownloadTask. Each callback turns the downloader's
 * fraction into a whole percent, writes it and the task's fileSize into the task's Progress, and
 * publishes it through the task.
 */
package com.fenmeria.easebackup.cloud;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

import java.io.IOException;

class DriveDownloadProgressListener implements MediaHttpDownloaderProgressListener {
    final DriveDownloadTask task;

    DriveDownloadProgressListener(DriveDownloadTask task) {
        this.task = task;
    }

    @Override
    public void progressChanged(MediaHttpDownloader downloader) throws IOException {
        final double progress = downloader.getProgress();
        // Casting truncates, so a fraction of 0.427 publishes 42 and 0.999 publishes 99.
        task.publishProgress(task.progress.setProgress((int) (progress * 100)).setData(task.fileSize));
    }
}
