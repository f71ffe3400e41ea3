/*
 * Writes each contact as a vCard entry to a timestamped file in the backup directory given in the
 * params, optionally zips high-resolution contact photos into a second file, and returns a history
 * listing both. Progress counts written contacts against the exporter's total. On an IO error or
 * cancel the partial files are deleted; otherwise the history takes them over and cleanup deletes
 * them through it. The result field is shared with archivePhotos and getPhotoDir, which record
 * storage failures there.
 */
package com.fenmeria.easebackup.action;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.history.ContactsHistory;
import com.fenmeria.easebackup.storage.AppPreferences;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.util.EncodedStreams;
import com.fenmeria.easebackup.util.FileUtils;
import com.fenmeria.easebackup.util.SystemUtils;
import com.vcard.export.VCardExporter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ContactsBackupAction extends BundleAction {

    private ContactsHistory contactsHistory;

    private File backupPath;

    private File sdCardRootPath;

    private boolean hdAvatar;

    private File contactsFile;

    private File photoArchive;

    private Progress progress;

    private ActionResult result;

    @Override
    protected ActionResult execute(final Context context, final Bundle params) {
        backupPath = (File) params.getSerializable("backup_path");
        sdCardRootPath = (File) params.getSerializable("sd_card_root_path");

        if (backupPath == null) {
            return new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.backup_action_failed)
                    .setMessageRes(R.string.external_storage_unavaliable).build();
        }

        // HD photos are archived only on Ice Cream Sandwich or later and only when the preference
        // asks for them.
        hdAvatar = SystemUtils.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && AppPreferences.getInstance(context).isBackupContactsHdAvatar();
        boolean filterContacts = AppPreferences.getInstance(context).isContactsBackupFilter();

        progress = new Progress(2);
        int count = 0;
        int dismissedCount = 0;

        VCardExporter exporter = new VCardExporter(context, 0xC0000001);
        try {
            if (!exporter.init()) {
                result = new HistoryActionResultBuilder(context)
                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setTitleRes(R.string.backup_action_failed)
                        .setMessageRes(R.string.unknown_exception).build();
                return result;
            }

            // An export with no entries ends as an error rather than as an empty backup.
            int totalCount = exporter.getCount();
            if (totalCount < 1) {
                result = new HistoryActionResultBuilder(context)
                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setTitleRes(R.string.backup_action_failed)
                        .setMessageRes(R.string.contacts_unavaliable).build();
                return result;
            }

            progress.setMax(totalCount).setMessage(context.getString(R.string.msg_backuping));

            contactsFile = new File(backupPath, contactsFileName());
            try {
                BufferedWriter bw = new BufferedWriter(EncodedStreams.createWriter(new FileOutputStream(contactsFile)));
                try {
                    // Cancel is checked between entries; the loop ends when the exporter passes
                    // its last entry.
                    while (!exporter.isAfterLast() && !isCancelled()) {
                        String vcard = exporter.nextEntry();
                        // Empty entries are skipped without being counted; with the filter on, an
                        // entry without a TEL property is counted as dismissed instead of written.
                        if (!TextUtils.isEmpty(vcard)) {
                            if (!filterContacts || vcard.contains("TEL")) {
                                bw.write(vcard);
                                count++;
                                // Progress advances only for written contacts, so with filtering
                                // it can stop short of the total.
                                publishProgress(progress.incrementProgress(1));
                            } else {
                                dismissedCount++;
                            }
                        }
                    }
                    bw.flush();
                } finally {
                    // Closing in finally releases the writer when a write fails; the IOException
                    // is then handled below.
                    bw.close();
                }

                // Photos are archived only after the contacts file is closed.
                if (hdAvatar) {
                    archivePhotos(context);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // no history lists the partial files, so nothing else would remove them
                contactsFile.delete();
                if (photoArchive != null) {
                    photoArchive.delete();
                }
                result = new HistoryActionResultBuilder(context)
                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setTitleRes(R.string.backup_action_failed)
                        .setMessageRes(R.string.sdcard_unavliable_or_insufficient_space).build();
            }

            if (isCancelled()) {
                if (contactsFile != null && contactsFile.exists()) {
                    contactsFile.delete();
                }

                if (photoArchive != null && photoArchive.exists()) {
                    photoArchive.delete();
                }

                // For a cancel, the action count is the total less the contacts written; for
                // example, 100 contacts with 40 written gives 60.
                result = new HistoryActionResultBuilder(context)
                        .setResultCode(ResultCode.CANCELLED).setTitleRes(R.string.action_cancelled)
                        .setActionRes(totalCount - count).build();
            }

            // result is still null only when nothing failed and nothing was cancelled; whichever
            // result is chosen, the success and total counts are then attached, which the early
            // returns above skip.
            if (result == null) {
                contactsHistory = new ContactsHistory(context);
                contactsHistory.setItemCount(count);

                // With no contact written, the empty file is deleted and the result is an error,
                // though it still carries the history.
                if (count > 0) {
                    contactsHistory.addBackupFile(contactsFile);
                } else if (contactsFile != null && contactsFile.exists()) {
                    contactsFile.delete();
                }

                // The archive is listed only if it exists and is not empty.
                if (photoArchive != null && photoArchive.exists() && photoArchive.length() > 0) {
                    contactsHistory.addBackupFile(photoArchive);
                }

                result = new HistoryActionResultBuilder(context)
                        .setResultCode(count > 0 ? ResultCode.FINISHED : ResultCode.EXCEPTION_OCCURRED)
                        .setMessage(
                                context.getString(R.string.contacts_backup_result, count,
                                        dismissedCount)).setHistory(contactsHistory).build();
            }

            ((HistoryActionResult) result).setSuccessCount(count);
            ((HistoryActionResult) result).setTotalCount(totalCount);

            return result;
        } finally {
            // The exporter is terminated on every return path, including the early ones.
            exporter.terminate();
        }
    }

    @SuppressLint("InlinedApi")
    private void archivePhotos(final Context context) {
        File photoDir = getPhotoDir(context);
        // getPhotoDir sets result whenever it returns null, so this stops archiving when the photo
        // directory cannot be made.
        if (photoDir == null && result != null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                "_id", "data14"
        },
                "data14 IS NOT NULL", null, null);
        if (cursor == null) {
            return;
        }

        cursor.getCount();
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            do {
                // Column 1 is data14, which for photo rows holds the photo file id; it is used to
                // open the display photo.
                long id = cursor.getLong(1);
                copyPhoto(resolver, photoDir, id);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        // Each successful copy leaves one file in the directory, so the archive is made only when
        // at least one photo was copied.
        File[] photos = photoDir.listFiles();
        if (photos != null) {
            try {
                if (photos.length >= 1) {
                    zipPhotos(context, photoDir);
                }
            } catch (Throwable e) {
                // The temporary photo directory is deleted on a zip failure before the error is
                // passed on, and on the normal path below.
                SystemUtils.deleteRecursively(photoDir);
                throw e;
            }
        }

        SystemUtils.deleteRecursively(photoDir);
    }

    private void copyPhoto(final ContentResolver resolver, final File photoDir, final long id) {
        // Each photo is opened read-only by appending the id to the display photo URI and copied
        // in 1024-byte chunks.
        Uri uri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, id);

        try {
            AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
            InputStream input = fd.createInputStream();

            try {
                // Naming each copy after its id keeps the entries in the archive distinct.
                File output = new File(photoDir, Long.toString(id));
                byte[] bytes = new byte[1024];
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(output), 1024);
                try {
                    int byteCount = 0;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((byteCount = input.read(bytes)) > 0) {
                        bos.write(bytes, 0, byteCount);
                    }
                    bos.flush();
                } finally {
                    bos.close();
                }
            } finally {
                input.close();
            }
        } catch (IOException e) {
            // A photo that cannot be copied is skipped.
        }
    }

    private File getPhotoDir(final Context context) {
        // Photos are staged in a photo folder under BackupManager's cache directory; an existing
        // folder is reused as it is.
        File root = BackupManager.getInstance(context).getDefaultCacheDir();
        File dir = new File(root, "photo");
        if (dir.exists() || dir.mkdirs()) {
            return dir;
        } else {
            result = new HistoryActionResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setTitleRes(R.string.backup_action_failed)
                    .setMessageRes(R.string.sdcard_unavliable_or_insufficient_space).build();
            return null;
        }
    }

    private boolean zipPhotos(final Context context, final File photoDir) {
        // The archive goes to the backup directory and is kept in the field so the failure and
        // cancel paths can delete it.
        photoArchive = new File(backupPath, photoArchiveName());
        return FileUtils.zipDirectory(photoDir, photoArchive);
    }

    private String contactsFileName() {
        // The name holds a timestamp to the second, for example contacts_ followed by fourteen
        // digits and then .dat.
        return "contacts_" + DateFormat.format("yyyyMMddkkmmss", new Date()) + ".dat";
    }

    private String photoArchiveName() {
        return "hd_photo_" + DateFormat.format("yyyyMMddkkmmss", new Date()) + ".zip";
    }

    @Override
    protected void cleanup() {
        // Only files handed to the history are deleted here; nothing is deleted before a history
        // exists.
        if (contactsHistory != null) {
            contactsHistory.deleteFiles();
        }
    }
}
