/*
 * A raw Parcelable.Creator that rebuilds CloudBackupAction objects from a parcel; createFromParcel
 * and newArray just forward to the typed newAction and newActionArray.
 */
package com.fenmeria.easebackup.action;

import android.os.Parcel;
import android.os.Parcelable;

final class CloudBackupActionCreator implements Parcelable.Creator {
	public CloudBackupAction newAction(Parcel parcel){
		return new CloudBackupAction(parcel);
	}
	
	public CloudBackupAction[] newActionArray(int size){
		return new CloudBackupAction[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return newAction(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newActionArray(size);
	}
}
