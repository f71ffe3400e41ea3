package com.fenmeria.easebackup.storage;

import android.graphics.drawable.Drawable;

/**
 * Told on the main thread when an icon loaded in the background is ready.
 */
public interface IconLoadListener {

    void onIconLoaded(Drawable icon);

}
