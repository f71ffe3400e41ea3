/*
 * Recreates BackupFileInfo objects from a Parcel. A leading int tag selects the concrete class: 1
 * for BackupFile and 2 for RingtoneFile. The writing side must put that tag before the object's
 * own fields.
 */
package com.fenmeria.easebackup.history;

import android.os.Parcel;
import android.os.Parcelable;

final class BackupFileInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return readFileInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newFileArray(size);
	}

	public BackupFileInfo readFileInfo(Parcel source) {
		BackupFileInfo info;
		int fileType = source.readInt();
		switch (fileType) {
		case 1:
			info = new BackupFile(source);
			break;
		case 2:
			info = new RingtoneFile(source);
			break;
		// Any other tag throws, which stops unparceling instead of misreading the fields that
		// follow.
		default:
			throw new IllegalArgumentException("unknown file type");
		}
		return info;
	}

	public BackupFileInfo[] newFileArray(int size) {
		return new BackupFileInfo[size];
	}
}
