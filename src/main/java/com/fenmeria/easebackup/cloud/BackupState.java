/*
 * Backup states an app can be in relative to its cloud copy, each tied to the string resource that
 * labels it on screen.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;

import com.fenmeria.easebackup.R;

public enum BackupState {
    NOT_BACKUPED(R.string.not_backuped),
    BACKUPED(R.string.backed_up),
    LOCAL_NEWER(R.string.local_app_newer),
    CLOUD_NEWER(R.string.cloud_app_newer);

    private int labelResId;

    private BackupState(int resId) {
        this.labelResId = resId;
    }

    /**
     * The label is looked up through the given context on each call rather than stored as text.
     */
    public String getLabel(Context context) {
        return context.getString(labelResId);
    }
}
