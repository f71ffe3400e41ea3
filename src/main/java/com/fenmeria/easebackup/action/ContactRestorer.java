/*
 * Restores contacts parsed from a vCard source: the parser calls onStart once, onEntryCreated for
 * each contact and onEnd at the end. Each contact's insert operations are appended to one pending
 * batch. The batch is applied to the contacts provider when 15 contacts without invalid fields or
 * 5 with them are pending, and once more at the end. After each batch, the result URIs are matched
 * back to their contacts so that display photos from the owner's photoFiles can be written into
 * the new raw contacts. Failures and cancellation are reported by setting the owner's result, and
 * the skipped and processed counts are read back through the getters.
 */
package com.fenmeria.easebackup.action;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract.RawContacts;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.util.SystemUtils;
import com.vcardlib.parser.ContactEntry;
import com.vcardlib.parser.ContactField;
import com.vcardlib.parser.EntryHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ContactRestorer implements EntryHandler {

    final ContactRestoreTask owner;

    private Context context;

    private ContentResolver resolver;

    /**
     * Contacts restored on earlier runs plus those added in this run; it is non-null only when the
     * owner's skipRestored is set.
     */
    private Set<ContactEntry> processedContacts;

    /**
     * Counts every contact seen, skipped or not, and drives the progress value.
     */
    private int totalCount;

    private int skippedCount;

    private int processedCount;

    /**
     * Null between batches; buildInsertOperations receives it and returns the list with this
     * contact's operations added.
     */
    private ArrayList<ContentProviderOperation> pendingOperations;

    /**
     * Counts the contacts in the current batch that have at least one invalid field; reaching 5
     * flushes the batch.
     */
    private int pendingInvalidCount;

    /**
     * Counts the contacts in the current batch with no invalid field; reaching 15 flushes the
     * batch.
     */
    private int pendingValidCount;

    /**
     * Maps each pending contact to the index in pendingOperations where its operations begin.
     */
    private Map<ContactEntry, Integer> operationIndexes;

    /**
     * Holds the raw contact URI for each contact, filled from operationIndexes after a batch is
     * applied.
     */
    private Map<ContactEntry, Uri> rawContactUris;

    public ContactRestorer(ContactRestoreTask owner, Context context) {
        this.owner = owner;
        this.operationIndexes = new HashMap<ContactEntry, Integer>();
        this.rawContactUris = new HashMap<ContactEntry, Uri>();
        this.pendingValidCount = 0;
        this.pendingInvalidCount = 0;
        this.totalCount = 0;
        this.skippedCount = 0;
        this.processedCount = 0;
        this.context = context;
        resolver = context.getContentResolver();
    }

    @Override
    public void onStart() {
        // The earlier set is loaded only with skipRestored; a null load becomes an empty set so
        // that contains and add work.
        if (owner.skipRestored) {
            processedContacts = owner.loadRestoredContacts(context);
            if (processedContacts == null) {
                processedContacts = new HashSet<ContactEntry>();
            }
        }
    }

    @Override
    public void onEntryCreated(ContactEntry contact) {
        // Cancellation is checked once per contact, and the parser is told to stop.
        if (owner.isCancelled()) {
            owner.result = new ActionResultBuilder(context)
                    .setResultCode(ResultCode.CANCELLED)
                    .setTitleRes(R.string.action_cancelled).build();
            owner.parser.cancel();
            return;
        }

        totalCount++;
        if (owner.skipRestored && processedContacts.contains(contact)) {
            skippedCount++;
            // During a run of skipped contacts, progress is published only at every 10th skip, for
            // example at 10, 20 and 30, rather than on each one.
            if (skippedCount % 10 == 0) {
                Progress progress = owner.progress.setProgress(totalCount).setMessage(
                        context.getString(R.string.msg_restroring));
                owner.publishProgress(progress);
            }
            return;
        }

        processedCount++;
        // remember where this contact's operations start in the batch
        operationIndexes.put(contact, pendingOperations == null ? 0
                : pendingOperations.size());
        // For example, if the first contact adds 4 operations, the second is recorded at index 4,
        // and result 4 of the applied batch later gives its URI.
        pendingOperations = contact.buildInsertOperations(resolver, pendingOperations);
        if (owner.skipRestored) {
            // With skipRestored the contact is compacted and remembered before its batch is
            // applied, so a later run skips it even if that batch fails.
            contact.compact();
            processedContacts.add(contact);
        }
        if (hasInvalidField(contact)) {
            pendingInvalidCount++;
        } else {
            pendingValidCount++;
        }
        // Whichever threshold is reached first flushes the batch, so a batch holds at most 19
        // contacts: 14 valid and 4 invalid, plus one that tips either count.
        if (pendingValidCount >= 15 || pendingInvalidCount >= 5) {
            flushBatch();
        }
    }

    @Override
    public void onEnd() {
        // A null list means nothing is pending, so no empty batch is applied.
        if (pendingOperations != null) {
            flushBatch();
        }

        if (processedContacts != null) {
            processedContacts.clear();
        }
    }

    private void flushBatch() {
        // Photos are attached only after applyBatch, because they need the URIs of the new raw
        // contacts.
        try {
            ArrayList<Uri> rawIds = applyOperations(pendingOperations);
            attachDisplayPhotos(rawIds);
            Progress progress = owner.progress.setProgress(totalCount).setMessage(
                    context.getString(R.string.msg_restroring));
            owner.publishProgress(progress);
        } finally {
            pendingValidCount = 0;
            pendingInvalidCount = 0;
            pendingOperations = null;
            operationIndexes.clear();
            rawContactUris.clear();
        }
    }

    /**
     * Returns one URI per operation result in batch order. It returns null when the batch fails or
     * yields nothing; a failed batch makes the run's result a failure.
     */
    private ArrayList<Uri> applyOperations(
            ArrayList<ContentProviderOperation> operations) {
        ArrayList<Uri> uriList = null;
        ContentProviderResult[] results;
        try {
            // This is the contacts provider's authority, and all operations of the batch go in one
            // call.
            results = resolver.applyBatch("com.android.contacts", operations);
            if (results != null && results.length != 0) {
                uriList = new ArrayList<Uri>();
                for (ContentProviderResult result : results) {
                    uriList.add(result.uri);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            failBatch(e);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            failBatch(e);
        }
        return uriList;
    }

    /**
     * The provider took none of the batch's contacts: the run ends failed, whatever it restores
     * after.
     */
    private void failBatch(Exception e) {
        owner.result = new ActionResultBuilder(context)
                .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                .setTitleRes(R.string.restore_action_failed)
                .setMessage(e.getMessage()).build();
    }

    private void attachDisplayPhotos(ArrayList<Uri> rawIds) {
        // A failed or empty batch yields no URIs, so no photos are written for it.
        if (SystemUtils.isCollectionEmpty(rawIds)) {
            return;
        }

        Set<Map.Entry<ContactEntry, Integer>> entrySet = operationIndexes
                .entrySet();
        if (entrySet != null) {
            for (Map.Entry<ContactEntry, Integer> entry : entrySet) {
                Integer index = entry.getValue();
                if (index == null) {
                    continue;
                }

                ContactEntry rawContact = entry.getKey();
                Uri uri;
                try {
                    // An index beyond the returned results is skipped rather than paired with
                    // another contact's URI.
                    uri = rawIds.get(index);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
                rawContactUris.put(rawContact, uri);
            }
        }

        if (rawContactUris.size() < 1) {
            return;
        }

        Set<Map.Entry<ContactEntry, Uri>> entries = rawContactUris
                .entrySet();
        for (Map.Entry<ContactEntry, Uri> entry : entries) {
            ContactEntry rawContact = entry.getKey();
            Uri uri = entry.getValue();
            // Only the first X-DISPLAY-PHOTO value is used, as the key into the owner's
            // photoFiles.
            List<String> keys = rawContact.getPropertyValues("X-DISPLAY-PHOTO");
            if (SystemUtils.isCollectionEmpty(keys)) {
                continue;
            }

            String key = keys.get(0);
            if (owner.photoFiles == null) {
                continue;
            }

            File file = owner.photoFiles.get(key);
            if (file == null) {
                continue;
            }
            copyPhotoFile(uri, file);
        }

    }

    private void copyPhotoFile(Uri contactUri, File photoFile) {
        if (contactUri == null || photoFile == null || !photoFile.exists()) {
            return;
        }

        // The URI's last segment is read as the raw contact id.
        long rawContactId = ContentUris.parseId(contactUri);
        // The stream is closed whether or not the write works, and an IOException here is dropped
        // without changing the restore result.
        try {
            InputStream stream = new FileInputStream(photoFile);
            try {
                writeDisplayPhoto(rawContactId, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    @SuppressLint("InlinedApi")
    private void writeDisplayPhoto(long rawContactId, InputStream photoStream) {
        // The photo is written into that raw contact's DisplayPhoto directory, opened read-write,
        // and copied in 1024-byte chunks until read returns -1 or 0.
        Uri rawContactUri = ContentUris.withAppendedId(
                RawContacts.CONTENT_URI, rawContactId);
        Uri photoUri = Uri.withAppendedPath(rawContactUri,
                RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        try {
            AssetFileDescriptor fd = resolver.openAssetFileDescriptor(
                    photoUri, "rw");
            try {
                OutputStream os = fd.createOutputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while ((size = photoStream.read(buffer)) > 0) {
                        os.write(buffer, 0, size);
                    }
                    os.flush();
                } finally {
                    os.close();
                }
            } finally {
                fd.close();
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * A contact with no fields counts as valid; a single invalid field is enough to count the
     * contact toward the smaller threshold of 5.
     */
    private boolean hasInvalidField(ContactEntry rawContact) {
        List<ContactField> fields = rawContact.getFields();
        if (SystemUtils.isCollectionEmpty(fields)) {
            return false;
        }

        for (ContactField field : fields) {
            if (field.isInvalid()) {
                return true;
            }
        }
        return false;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    /**
     * Counts contacts sent to a batch, including those whose batch later failed.
     */
    public int getProcessedCount() {
        return processedCount;
    }
}
