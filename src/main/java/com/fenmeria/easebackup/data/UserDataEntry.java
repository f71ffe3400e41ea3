/*
 * Backs up one kind of user data. Each DataType maps to its backup task, and the entry's identity
 * is its type alone. Only the type name goes into a Parcel. CREATOR rebuilds the entry through
 * BackupableEntryFactory.create with a null context, so an unparcelled entry has no context.
 */
package com.fenmeria.easebackup.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.BookmarkBackupAction;
import com.fenmeria.easebackup.action.CallLogBackupAction;
import com.fenmeria.easebackup.action.ContactsBackupAction;
import com.fenmeria.easebackup.action.WidgetBackupAction;
import com.fenmeria.easebackup.action.WifiBackupAction;

/**
 * A BackupableEntry for one DataType. Two entries of the same type are equal. Only the type is
 * parcelled; the entry read back from a Parcel has no context.
 */
public class UserDataEntry implements BackupableEntry {

	public static final Parcelable.Creator<UserDataEntry> CREATOR = new Parcelable.Creator<UserDataEntry>() {

		@Override
		public UserDataEntry createFromParcel(Parcel source) {
			String name = source.readString();
			// A null name gives a null type. The cast expects the factory to return a
			// UserDataEntry for these types.
			return (UserDataEntry) BackupableEntryFactory.create(null, name != null ? DataType.valueOf(name) : null);
		}

		@Override
		public UserDataEntry[] newArray(int size) {
			return new UserDataEntry[size];
		}
	};

	/**
	 * Package-private so that CountableUserDataEntry can query content providers through it; null
	 * in an entry made by CREATOR.
	 */
	final Context context;

	private final DataType type;

	UserDataEntry(Context context, DataType type) {
		this.context = context;
		this.type = type;
	}

	@Override
	public DataType getEntryType() {
		return type;
	}

	@Override
	public ActionTask buildBackupAction() {
		// Five types have a backup task; any other type, such as SMS or APP, throws.
		switch (type) {
		case CONTACTS:
			return new ContactsBackupAction();
		case CALL_LOG:
			return new CallLogBackupAction();
		case BOOKMARK:
			return new BookmarkBackupAction();
		case WIFI:
			return new WifiBackupAction();
		case LAUNCHER:
			return new WidgetBackupAction();
		default:
			throw new UnsupportedOperationException("no backup action for " + type);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null type is written as a null string, which CREATOR turns back into a null type.
		dest.writeString(type != null ? type.name() : null);
	}

	@Override
	public boolean equals(Object o) {
		// The context and the runtime subclass are ignored, so a UserDataEntry and a
		// CountableUserDataEntry of the same type are equal.
		return o instanceof UserDataEntry && ((UserDataEntry) o).type == type;
	}

	@Override
	public int hashCode() {
		// This hashes only the type, which keeps it consistent with equals.
		return type != null ? type.hashCode() : 0;
	}
}
