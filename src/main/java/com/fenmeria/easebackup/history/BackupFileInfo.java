package com.fenmeria.easebackup.history;

import android.os.Parcelable;

import java.io.File;

/**
 * One file of a backup. Every implementation is also XmlConvertible, and equal files must be
 * equal objects, since records keep their files in sets.
 */
public interface BackupFileInfo extends Parcelable {

	/**
	 * Reads a BackupFile or a RingtoneFile, picked by the tag their writeToParcel writes first.
	 */
	public static final Parcelable.Creator CREATOR = new BackupFileInfoCreator();

	public File getFile();

	/**
	 * Bare file name, without the folder.
	 */
	public String getFileName();

	/**
	 * The file is there.
	 */
	public boolean isValid();

	public long getSize();

	public boolean delete();

	/**
	 * MD5 of the file as lowercase hex.
	 */
	public String getDigest();

}
