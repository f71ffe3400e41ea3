/*
 * Rebuilds a DeletingBackupStrategy from a Parcel by reading a leading int tag and handing the
 * rest of the parcel to the matching subclass constructor; newArray only allocates an empty typed
 * array.
 */
package com.fenmeria.easebackup.action;

import android.os.Parcel;
import android.os.Parcelable;

final class DeletingBackupStrategyCreator implements Parcelable.Creator<DeletingBackupStrategy> {

    @Override
    public DeletingBackupStrategy createFromParcel(Parcel in) {
        return createStrategy(in);
    }

    @Override
    public DeletingBackupStrategy[] newArray(int size) {
        return createStrategyArray(size);
    }

    public DeletingBackupStrategy createStrategy(Parcel in) {
        DeletingBackupStrategy strategy = null;
        // The writing side must put this tag first: 1 is a single app, 2 a single entry, 3 a batch
        // of apps and 4 a batch of entries. Any other value throws IllegalArgumentException
        // instead of returning null.
        int type = in.readInt();
        switch (type) {
            case 1:
                strategy = new DeletingBackupStrategy.DeletingAppBackupStragegy(in);
                break;

            case 2:
                strategy = new DeletingBackupStrategy.DeletingEntryBackupStragegy(in);
                break;

            case 3:
                strategy = new DeletingBackupStrategy.BatchDeletingAppBackupStragegy(in);
                break;

            case 4:
                strategy = new DeletingBackupStrategy.BatchDeletingEntryBackupStragegy(in);
                break;

            default:
                throw new IllegalArgumentException("unknown stragegy type");
        }
        return strategy;
    }

    public DeletingBackupStrategy[] createStrategyArray(int size) {
        return new DeletingBackupStrategy[size];
    }
}
