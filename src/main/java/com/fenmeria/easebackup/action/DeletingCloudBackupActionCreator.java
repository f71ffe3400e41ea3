/*
 * Parcelable creator for DeletingCloudBackupAction; createFromParcel hands the whole parcel to the
 * action's Parcel constructor, and newArray allocates an empty typed array.
 */
package com.fenmeria.easebackup.action;

import android.os.Parcel;
import android.os.Parcelable;

final class DeletingCloudBackupActionCreator implements
        Parcelable.Creator<DeletingCloudBackupAction> {

    @Override
    public DeletingCloudBackupAction createFromParcel(Parcel in) {
        return createAction(in);
    }

    @Override
    public DeletingCloudBackupAction[] newArray(int size) {
        return createActionArray(size);
    }

    public DeletingCloudBackupAction createAction(Parcel in) {
        return new DeletingCloudBackupAction(in);
    }

    public DeletingCloudBackupAction[] createActionArray(int size) {
        return new DeletingCloudBackupAction[size];
    }
}
