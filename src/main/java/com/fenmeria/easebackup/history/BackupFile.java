package com.fenmeria.easebackup.history;

import android.os.Parcel;

import com.fenmeria.easebackup.util.FileChecksums;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A backup file, stored in history XML as an ExtFile element that holds its bare name and its size.
 * The folder is not stored: readers set it to the folder of the history file (setParentDir).
 */
public class BackupFile implements BackupFileInfo, XmlConvertible {

	private File parentDir;

	private String fileName;

	/**
	 * Null until read from the XML or computed from the file.
	 */
	private String digest;

	/**
	 * Name and folder of the file this one is a copy of, for files that go back to a fixed place
	 * on restore (e.g. the launcher's widget file). Null for other files.
	 */
	private String originalName;

	private String originalDir;

	/**
	 * The size the XML or parcel gave; the size where the file is not on this device (a record
	 * read from a cloud provider's history).
	 */
	private long size;

	public BackupFile(File file) {
		parentDir = file.getParentFile();
		fileName = file.getName();
	}

	public BackupFile(Element element) {
		fileName = element.attributeValue("name");
		digest = element.attributeValue("md5");
		originalName = element.attributeValue("originalName");
		originalDir = element.attributeValue("originalDir");
		String length = element.attributeValue("size");
		size = length == null ? 0 : Long.parseLong(length);
	}

	/**
	 * Reads the fields written by writeFields; the type tag ahead of them has already been read by
	 * BackupFileInfoCreator.
	 */
	BackupFile(Parcel source) {
		String dir = source.readString();
		parentDir = dir == null ? null : new File(dir);
		fileName = source.readString();
		digest = source.readString();
		originalName = source.readString();
		originalDir = source.readString();
		size = source.readLong();
	}

	public void setParentDir(File parentDir) {
		this.parentDir = parentDir;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public void setOriginalDir(String originalDir) {
		this.originalDir = originalDir;
	}

	public String getOriginalName() {
		return originalName;
	}

	public String getOriginalDir() {
		return originalDir;
	}

	@Override
	public File getFile() {
		return new File(parentDir, fileName);
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	public boolean exists() {
		return getFile().exists();
	}

	@Override
	public boolean isValid() {
		return getFile().isFile();
	}

	@Override
	public long getSize() {
		return isValid() ? getFile().length() : size;
	}

	@Override
	public boolean delete() {
		return getFile().delete();
	}

	/**
	 * Computed from the file on first use when the XML had none; null when neither has it.
	 */
	@Override
	public String getDigest() {
		if (digest == null && isValid()) {
			digest = FileChecksums.fileChecksum(getFile());
		}
		return digest;
	}

	@Override
	public Element toElement() {
		// dom4j skips attributes whose value is null.
		Element element = DocumentHelper.createElement(getRecordName());
		element.addAttribute("name", fileName);
		element.addAttribute("md5", getDigest());
		element.addAttribute("originalName", originalName);
		element.addAttribute("originalDir", originalDir);
		element.addAttribute("size", Long.toString(getSize()));
		return element;
	}

	@Override
	public String getRecordName() {
		return "ExtFile";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the tag 1 that BackupFileInfoCreator reads first, then the fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(1);
		writeFields(dest);
	}

	protected void writeFields(Parcel dest) {
		dest.writeString(parentDir == null ? null : parentDir.getPath());
		dest.writeString(fileName);
		dest.writeString(digest);
		dest.writeString(originalName);
		dest.writeString(originalDir);
		dest.writeLong(getSize());
	}

	/**
	 * Files are equal when they name the same path.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof BackupFile && getFile().equals(((BackupFile) o).getFile());
	}

	@Override
	public int hashCode() {
		return getFile().hashCode();
	}

}
