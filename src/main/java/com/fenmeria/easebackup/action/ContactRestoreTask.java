package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.history.BackupFileInfo;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.util.EncodedStreams;
import com.fenmeria.easebackup.util.FileUtils;
import com.fenmeria.easebackup.util.SystemUtils;
import com.vcard.export.VCardExporter;
import com.vcardlib.parser.ContactEntry;
import com.vcardlib.parser.EntryHandler;
import com.vcardlib.parser.VCardParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Restores contacts from a vCard backup (.dat) through ContactRestorer. The HD photo archive
 * (.zip), when given, is unzipped into the cache first; its files, named by the X-DISPLAY-PHOTO
 * value of their contact, are in photoFiles. The fields are package-visible so ContactRestorer
 * can read and set them.
 */
public class ContactRestoreTask extends RestoreAction {

	/** Skip contacts equal to one already on the device (extra_skip_restored). */
	boolean skipRestored;

	ActionResult result;

	VCardParser parser;

	Progress progress;

	/** Photo file name (the X-DISPLAY-PHOTO value) to the unzipped file. */
	Map<String, File> photoFiles;

	@Override
	protected ActionResult execute(Context context, Bundle param) {
		BackupFileInfo backupFile = param
				.getParcelable("extra_backup_file");
		BackupFileInfo photoFile = param
				.getParcelable("extra_photo_file");
		skipRestored = param.getBoolean("extra_skip_restored");

		// Backup file not found
		if (backupFile == null || !backupFile.isValid()) {
			result = new ActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.restore_action_failed)
					.setMessageRes(R.string.backup_file_not_found).build();
			return result;
		}

		File photoDir = new File(BackupManager.getInstance(context)
				.getDefaultCacheDir(), "restore_photo");
		try {
			if (photoFile != null && photoFile.isValid()) {
				photoFiles = unzipPhotos(photoFile.getFile(), photoDir);
			}

			progress = new Progress(2);
			progress.setMax(countEntries(backupFile.getFile())).setMessage(
					context.getString(R.string.msg_restroring));
			publishProgress(progress);

			parser = new VCardParser();
			ContactRestorer restorer = new ContactRestorer(this, context);
			InputStream in = EncodedStreams.decodeStream(new FileInputStream(
					backupFile.getFile()));
			try {
				parser.parse(in, restorer);
			} finally {
				in.close();
			}

			// A cancel or a failed batch during parsing has already set result.
			if (result == null) {
				result = new ActionResultBuilder(context)
						.setResultCode(ResultCode.FINISHED)
						.setMessage(context.getString(R.string.contacts_restore_result,
								restorer.getProcessedCount(), restorer.getSkippedCount()))
						.build();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = new ActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.restore_action_failed)
					.setMessageRes(R.string.data_corruption).build();
		} finally {
			SystemUtils.deleteRecursively(photoDir);
		}
		return result;
	}

	/**
	 * The contacts now on the device, compacted, as the set of contacts restored before. Null
	 * when the contacts provider cannot be read.
	 */
	Set<ContactEntry> loadRestoredContacts(Context context) {
		final Set<ContactEntry> contacts = new HashSet<ContactEntry>();
		EntryHandler collector = new EntryHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onEntryCreated(ContactEntry entry) {
				entry.compact();
				contacts.add(entry);
			}

			@Override
			public void onEnd() {
			}
		};
		VCardExporter exporter = new VCardExporter(context, 0xC0000001);
		try {
			if (!exporter.init()) {
				return null;
			}
			VCardParser reader = new VCardParser();
			while (!exporter.isAfterLast()) {
				reader.parse(new ByteArrayInputStream(exporter.nextEntry().getBytes("UTF-8")),
						collector);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			exporter.terminate();
		}
		return contacts;
	}

	/**
	 * Unzips the archive ContactsBackupAction made (a "photo" folder of files named by photo file
	 * id) under dir and maps each file name to its file.
	 */
	private Map<String, File> unzipPhotos(File zipFile, File dir) {
		SystemUtils.deleteRecursively(dir);
		dir.mkdirs();
		File top = FileUtils.copyInto(zipFile, dir);
		if (top == null) {
			return null;
		}
		File[] files = top.listFiles();
		if (files == null) {
			return null;
		}
		Map<String, File> photos = new HashMap<String, File>();
		for (File file : files) {
			photos.put(file.getName(), file);
		}
		return photos;
	}

	/**
	 * The number of vCards in the file, the maximum of the progress.
	 */
	private int countEntries(File file) throws IOException {
		int count = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				EncodedStreams.decodeStream(new FileInputStream(file)), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().equalsIgnoreCase("BEGIN:VCARD")) {
					count++;
				}
			}
		} finally {
			reader.close();
		}
		return count;
	}
}
