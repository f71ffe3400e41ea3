/*
 * Base for one backup record: its date, the device info it was made on, and a set of backup files,
 * serialized into an XML element named by getRecordName. The constructor stamps the current time
 * and device, and readers later overwrite both through setBackupDate and setExtraInfo. Files sit
 * in a HashSet that is created lazily, so files equal by equals are stored once and order is not
 * kept. getFiles returns a copy of that set, or null when it is empty. The size and corruption
 * checks walk that copy.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 备份记录
 *
 */
public abstract class BackupRecord implements HistoryRecord {
	private Date backupDate;
	/**
	 * Stays null until the first addFile, and clearFiles sets it back to null.
	 */
	private Set<BackupFileInfo> backupFiles;
	private DeviceInfo extraInfo;
	private Context context;

	public BackupRecord(Context context) {
		this.context = context;
		extraInfo = new DeviceInfo(context);
		backupDate = new Date();
	}
	
	public Context getContext() {
		return context;
	}

	/*
	 * @see com.fenmeria.easebackup.history.HistoryRecord#toElement()
	 */
	@Override
	public Element toElement() {
		Element rootElem = DocumentHelper.createElement(getRecordName());
		if (extraInfo != null) {
			extraInfo.writeAttributes(rootElem);
		}
		rootElem.addAttribute("date", Long.toString(backupDate.getTime()));
		List<BackupFileInfo> files = getFiles();
		if (!SystemUtils.isCollectionEmpty(files)) {
			for (BackupFileInfo file : files) {
				// Each file must implement XmlConvertible, or this cast throws ClassCastException.
				rootElem.add(((XmlConvertible) file).toElement());
			}
		}

		return rootElem;
	}

	/*
	 * @see com.fenmeria.easebackup.history.HistoryRecord#getRecordName()
	 */
	@Override
	public String getRecordName() {
		return "Record";
	}

	@Override
	public Date getDate() {
		return backupDate;
	}

	@Override
	public List<BackupFileInfo> getFiles() {
		// Returns null rather than an empty list when there are no files, which is why callers
		// test the result with isCollectionEmpty.
		List<BackupFileInfo> files = null;
		if (!SystemUtils.isCollectionEmpty(backupFiles)) {
			files = new ArrayList<BackupFileInfo>(backupFiles);
		}
		return files;
	}
	
	/**
	 * wraps the file in a BackupFile and adds it to this record.
	 */
	public void addBackupFile(File file) {
		addFile(new BackupFile(file));
	}
	
	@Override
	public List<BackupFileInfo> loadFiles(Element element, File historyFileParent) {
		// Only direct ExtFile children are read, and each one is given the history file's
		// directory as its parent.
		List<?> fileElems = element.selectNodes("child::ExtFile");
		if (SystemUtils.isCollectionEmpty(fileElems)) {
			// Returns null rather than an empty list when there are no ExtFile children.
			return null;
		}
		List<BackupFileInfo> files = new ArrayList<BackupFileInfo>();
		for (Element elem : (List<Element>) fileElems) {
			BackupFile file = new BackupFile(elem);
			file.setParentDir(historyFileParent);
			files.add(file);
		}
		return files;
	}

	@Override
	public void addFile(BackupFileInfo file) {
		// Null files are ignored.
		if (file != null) {
			if (backupFiles == null) {
				backupFiles = new HashSet<BackupFileInfo>();
			}
			backupFiles.add(file);
		}
	}

	public void clearFiles() {
		if (!SystemUtils.isCollectionEmpty(backupFiles)) {
			backupFiles.clear();
			backupFiles = null;
		}
	}

	/**
	 * delete all backup files which associated with current record
	 */
	public void deleteFiles() {
		if (!SystemUtils.isCollectionEmpty(backupFiles)) {
			for (BackupFileInfo file : backupFiles) {
				// Deletes every file first, then clearFiles drops the set.
				file.delete();
			}
			clearFiles();
		}
	}

	public void setBackupDate(Date backupDate) {
		this.backupDate = backupDate;
	}

	public void setExtraInfo(DeviceInfo extraInfo) {
		this.extraInfo = extraInfo;
	}

	@Override
	public String formatLabel(boolean showErrorLabel) {
		String label = "";
		// Passing false skips walking the files altogether.
		if (showErrorLabel && hasCorruptedFile()) {
			label = context.getString(R.string.data_corruption);
		}
		return label;
	}

	public boolean hasCorruptedFile() {
		List<BackupFileInfo> files = getFiles();
		if (!SystemUtils.isCollectionEmpty(files)) {
			for (BackupFileInfo file : files) {
				if (!file.isValid()) {
					return true;
				}
			}
		}
		return false;
	}

	public long getTotalSize(boolean onlyValid) {
		long totalSize = 0;
		List<BackupFileInfo> files = getFiles();
		if (!SystemUtils.isCollectionEmpty(files)) {
			for (BackupFileInfo file : files) {
				// With onlyValid set, invalid files are skipped. For example, files of 10 and 5
				// bytes where the 5-byte file is invalid give 15 without the flag and 10 with it.
				if (onlyValid && !file.isValid()) {
					continue;
				}
				totalSize += file.getSize();
			}
		}
		return totalSize;
	}
}
