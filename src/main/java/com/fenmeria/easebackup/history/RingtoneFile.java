package com.fenmeria.easebackup.history;

import android.os.Parcel;

import java.io.File;

/**
 * A backed-up sound, with the kind of sound it was set as.
 */
public class RingtoneFile extends BackupFile {

	private SoundType soundType;

	public RingtoneFile(File file, SoundType soundType) {
		super(file);
		this.soundType = soundType;
	}

	RingtoneFile(Parcel source) {
		super(source);
		soundType = SoundType.fromValue(source.readString());
	}

	public SoundType getSoundType() {
		return soundType;
	}

	/**
	 * Writes the tag 2 that BackupFileInfoCreator reads first, then the fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(2);
		writeFields(dest);
		dest.writeString(soundType == null ? null : soundType.toString());
	}

}
