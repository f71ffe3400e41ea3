/*
 * Remembers which row asked for an icon and, once the icon has loaded, asks the adapter to update
 * that position.
 */
package com.fenmeria.easebackup;

import android.graphics.drawable.Drawable;

import com.fenmeria.easebackup.storage.IconLoadListener;

class IconLoadCallback implements IconLoadListener {
    final BackupAppAdapter adapter;
    private int position;

    public IconLoadCallback(BackupAppAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onIconLoaded(Drawable icon) {
        adapter.updateItem(position);
    }
}
